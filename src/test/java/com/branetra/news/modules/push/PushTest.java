/*
 * Runs the push module against a local StubServer under Robolectric. It compares the settings
 * screen's channel list with the channels the server reports for the device token, runs the
 * default-channel action through GCMIntentService's work handler, and follows a broadcast push
 * message to its notification and the article the tap opens. Each test starts with reset
 * singletons, a fresh EventBus, an empty JobIntentService queue and a REST client whose callbacks
 * are posted to the main looper, so toasts and list updates happen when idle() runs. Queued work
 * is never run by a scheduler: the tests check the pending job and then call onHandleWork
 * themselves. After each test, tearDown destroys every screen in controllers and then stops the
 * server.
 */
package com.branetra.news.modules.push;

import static com.branetra.news.TestSupport.freshEventBus;
import static com.branetra.news.TestSupport.await;
import static com.branetra.news.TestSupport.awaitHeader;
import static com.branetra.news.TestSupport.destroy;
import static com.branetra.news.TestSupport.field;
import static com.branetra.news.TestSupport.firstStartDone;
import static com.branetra.news.TestSupport.idle;
import static com.branetra.news.TestSupport.reset;
import static com.branetra.news.TestSupport.runStartedSettingsService;
import static com.branetra.news.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.branetra.news.GlobalSettings;
import com.branetra.news.MainActivity;
import com.branetra.news.R;
import com.branetra.news.model.PushCategory;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.network.NewsNC2RESTClient;
import com.branetra.stubs.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Push: the channel settings against the stub server's registrations, the one-time registration of
 * the default channels and a push message from the receiver to its notification and article.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Set to null by tests that stop the server early, so tearDown does not stop it a second time.
     */
    private StubServer server;
    private Application app;
    /**
     * Holds the screens opened through openSettings and start(...) so tearDown can destroy them.
     * The screen built inline in aChannelSyncAnsweredAfterTheScreenIsLeftIsDropped is destroyed by
     * its own chain and is not added here.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        freshEventBus();
        app = RuntimeEnvironment.getApplication();
        // the app's singletons outlive a test: each test starts from a first start
        reset("instance", GlobalSettings.class, GCMUtils.class, GCMChannelClient.class, MiscUtils.class);
        // JobIntentService keeps the job queue of the first application it saw
        ((java.util.Map<?, ?>) field(JobIntentService.class, "sClassWorkEnqueuer").get(null)).clear();
        // on Android Retrofit answers on the main thread (it knows Android by the VM's name); the
        // test's JVM would answer on OkHttp's threads, where the screen's toasts cannot be shown
        Handler main = new Handler(Looper.getMainLooper());
        // The client singleton is swapped by reflection for one with the same base URL and the
        // main-looper executor. It is set before any screen opens, so every call the tests trigger
        // goes through it.
        field(NewsNC2RESTClient.class, "INSTANCE").set(null, new Retrofit.Builder().baseUrl(NewsNC2RESTClient.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create()).callbackExecutor(main::post)
                .build().create(NewsNC2RESTClient.News.class));
    }

    @After
    public void tearDown() {
        // The screens are destroyed first, while the server still answers.
        destroy(controllers);
        // The server is null here when aChannelThatCannotBeSetIsUntickedAgain has already stopped
        // it.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void channelsTickedAndUntickedAreSetOnTheServerAndTheListFollowsIt() throws Exception {
        ListView list = openSettings();
        // the device registers with the Play services stand-in
        String token = awaitToken();
        // Idles the main looper for 200 ms in 20 ms steps, so the server's channel list can arrive
        // and be drawn after the token is known.
        idleFor(200);
        // below the header the channels of pushRessorts, only the default one ticked
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(Arrays.asList("Eilmeldungen", "Lokales", "Sport"), labels(list));
        assertEquals(Arrays.asList(true, false, false), ticks(list));

        // Position 3 is the third channel row, 'Sport'. The server then lists it under the name
        // 'sport'.
        check(list, 3).performClick();
        // await polls until the lambda returns non-null. The ternary maps a false condition to
        // null so that polling goes on.
        await(() -> registered(token).contains("sport") ? true : null);
        await(() -> app.getString(R.string.category_added).equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertTrue(enabled("sport"));

        check(list, 3).performClick();
        // The server now holds no channel for this token, yet the first row stays ticked. The
        // server list and the ticks are checked separately.
        await(() -> registered(token).isEmpty() ? true : null);
        await(() -> app.getString(R.string.category_removed).equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertEquals(Arrays.asList(true, false, false), ticks(list));

        // the server's list wins when the screen opens again
        assertEquals("true", NewsNC2RESTClient.getInstance().addDeviceToPushChannel("local", token, "gcm", null).execute().body());
        // A second settings screen opens. The first stays in controllers until tearDown.
        ListView again = openSettings();
        // The local ticks give way to the server's set, which now holds only 'local', so only the
        // second row is ticked.
        await(() -> ticks(again).equals(Arrays.asList(false, true, false)) ? true : null);
        assertTrue(enabled("local"));
    }

    @Test
    public void aChannelThatCannotBeSetIsUntickedAgain() throws Exception {
        ListView list = openSettings();
        awaitToken();
        idleFor(200);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be put back after the offline step.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // offline: nothing is sent
        shadowOf(connectivity).setActiveNetworkInfo(null);
        check(list, 3).performClick();
        // The offline check answers at once on click, so this toast is asserted without await.
        assertEquals(app.getString(R.string.noNetworkDialogMessage), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(true, false, false), ticks(list));

        // online, but the server cannot be reached: the tick is taken back
        shadowOf(connectivity).setActiveNetworkInfo(network);
        server.stop();
        // Stopping the server makes the request fail at the connection. Setting the field to null
        // keeps tearDown from stopping the server again.
        server = null;
        check(list, 3).performClick();
        // The failure reaches the screen through the main-looper callback, so the toast is
        // awaited.
        await(() -> app.getString(R.string.push_settings_could_not_saved).equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertEquals(Arrays.asList(true, false, false), ticks(list));
        // The stored push setting stays off as well, not only the checkbox.
        assertFalse(enabled("sport"));
    }

    @Test
    public void aChannelSyncAnsweredAfterTheScreenIsLeftIsDropped() throws Exception {
        openSettings();
        awaitToken();
        idleFor(200);
        // the next sync's connection is closed without an answer, once the screen is gone
        CountDownLatch answer = new CountDownLatch(1);
        server.handle("/nc2/pushNotification/pushCategories", exchange -> {
            try {
                // The 15-second bound keeps the server thread from blocking for good if countDown
                // is never reached.
                answer.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The count of toasts before the screen goes away. Any toast from the late failure would
        // raise it.
        int toasts = ShadowToast.shownToastCount();
        // A separate settings screen is created and fully destroyed while its sync request is held
        // in the handler above.
        Robolectric.buildActivity(GCMActivity.class).create().start().resume().pause().stop().destroy();
        // Releases the held request only now, so its failure arrives after the screen is
        // destroyed.
        answer.countDown();
        // One second of idling gives the failed call time to post its callback to the main looper.
        idleFor(1000);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void defaultChannelsAreRegisteredOnceAtTheStart() throws Exception {
        // This call only queues the work. assertQueued checks the pending job and cancels it, and
        // runWork then runs the handler directly.
        GCMIntentService.startActionActivateDefaultChannels(app);
        assertQueued();
        runWork(new Intent(GCMIntentService.ACTION_ACTIVATE_DEFAULT_CHANNELS));
        // The token appears once the work has registered the device.
        String token = awaitToken();
        await(() -> registered(token).equals(Arrays.asList("breaking")) ? true : null);
        // SettingsService stores the channels and that the defaults are registered
        int[] handled = {0};
        // runStartedSettingsService returns how many started SettingsService intents it ran. The
        // array cell adds up the counts across polls until at least two are handled.
        await(() -> (handled[0] += runStartedSettingsService()) >= 2 ? true : null);
        // only the default channel was sent, so only it is enabled
        assertTrue(enabled("breaking"));
        assertFalse(enabled("sport"));

        // taken off on the server: a later start does not register it again
        NewsNC2RESTClient.getInstance().removeDeviceFromPushChannel("breaking", token, "gcm").execute();
        runWork(new Intent(GCMIntentService.ACTION_ACTIVATE_DEFAULT_CHANNELS));
        idleFor(1000);
        // The list is compared with an empty list, so the check also fails if any other channel
        // was registered.
        assertEquals(new ArrayList<String>(), registered(token));
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensItsArticle() throws Exception {
        // Built like a GCM delivery: the RECEIVE action for the app's package, with the link,
        // title, body, message type and utm extras that the assertions below read back.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName())
                .putExtra("message_type", "gcm")
                .putExtra("link", "/article_100001.json")
                .putExtra("title", "Hochwasser")
                .putExtra("gcm.notification.body", "Die Leine steigt weiter")
                .putExtra("utm", "utm_source=push");
        // Exactly one receiver in the manifest answers this action.
        assertEquals(1, shadowOf(app).getReceiversForIntent(message).size());
        // as GCM sends it: Robolectric's sender is the app, so the app holds GCM's permission
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendBroadcast(message);
        idle();
        assertQueued();
        // The scheduler keeps only the job, so the same intent is passed to the work handler by
        // hand.
        runWork(message);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Hochwasser", shadowOf(notification).getContentTitle().toString());
        assertEquals("Die Leine steigt weiter", shadowOf(notification).getContentText().toString());
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        assertEquals(GCMIntentService.CHANNEL_ID, notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // In the tap intent's extra, the link has lost its leading slash.
        assertEquals("article_100001.json", tap.getStringExtra("EXTRA_ARTICLE_URL"));

        // the tap: the main screen opens the article once its start page is there
        firstStartDone(app);
        start(controllers, MainActivity.class, tap);
        Intent article = await(() -> {
            // Drains the started activities and skips any other screen the main screen starts.
            // Returning null when the pager has not appeared yet keeps await polling.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (ArticlePagerActivity.class.getName().equals(i.getComponent().getClassName())) return i;
            }
            return null;
        });
        assertEquals("article_100001.json", article.getStringExtra("EXTRA_ARTICLE_URL"));
        assertEquals("utm_source=push", article.getStringExtra("EXTRA_UTM"));
        // Starts the pager with that intent and waits for its header to show the title the server
        // gives for the article.
        awaitHeader(start(controllers, ArticlePagerActivity.class, article), "Hochwasser an der Leine");
    }

    @Test
    public void onlyMessagesNotifyAndOnlyArticleLinksOpenAnArticle() throws Exception {
        // Builds the service directly, so no queue is involved and each onHandleWork call runs at
        // once.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message_type of "deleted_messages" produces no notification.
        service.onHandleWork(new Intent().putExtra("message_type", "deleted_messages").putExtra("title", "Gelöscht"));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // An intent with no message_type still produces a notification.
        service.onHandleWork(new Intent().putExtra("link", "https://www.example.org/").putExtra("title", "Hinweis"));
        // A short pause between the two posts. The check below expects both to be kept as separate
        // notifications.
        Thread.sleep(5);
        service.onHandleWork(new Intent().putExtra("link", "article_7.json").putExtra("title", "Artikel"));
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        // The external URL gives a tap intent without EXTRA_ARTICLE_URL, while "article_7.json" is
        // passed on unchanged.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            boolean article = "Artikel".equals(shadowOf(n).getContentTitle().toString());
            assertEquals(article ? "article_7.json" : null, tap.getStringExtra("EXTRA_ARTICLE_URL"));
        }
    }

    // * helpers * //

    /** The push settings as the drawer opens them; the list of their fragment. */
    private ListView openSettings() {
        // Creates, starts and resumes the settings screen, records it for tearDown, and idles so
        // that the fragment's list exists.
        ActivityController<GCMActivity> controller = Robolectric.buildActivity(GCMActivity.class).create().start().resume();
        controllers.add(controller);
        idle();
        return controller.get().findViewById(android.R.id.list);
    }

    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        // Starts at 1 to skip the header row at position 0.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.label)).getText().toString());
        }
        return labels;
    }

    private static List<Boolean> ticks(ListView list) {
        List<Boolean> ticks = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 1; i < adapter.getCount(); i++) {
            // Like labels, this skips the header and makes a fresh row view for each position.
            ticks.add(((CheckBox) adapter.getView(i, null, list).findViewById(R.id.check)).isChecked());
        }
        return ticks;
    }

    private static CheckBox check(ListView list, int position) {
        // Each call makes a new row view, because convertView is null. A click on its checkbox
        // goes through the adapter's row for that position.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.check);
    }

    private boolean enabled(String channel) {
        // Reads the stored push settings, not the screen. An unknown channel name fails the test
        // instead of counting as false.
        for (PushCategory category : GlobalSettings.getInstance(app).getPushSettings()) {
            if (channel.equals(category.getName())) return category.isEnabled();
        }
        throw new AssertionError("no channel " + channel);
    }

    private String awaitToken() {
        return await(() -> {
            String token = GlobalSettings.getInstance(app).getPushRegistrationId();
            // An empty token means registration has not finished yet, and null keeps await
            // polling.
            return token.isEmpty() ? null : token;
        });
    }

    /** The channels the server holds for the device token. */
    private static List<String> registered(String token) {
        try {
            // Reads the "categories" array from the server's JSON answer. Any failure, including a
            // null body, becomes an AssertionError.
            JSONArray names = new JSONObject(NewsNC2RESTClient.getInstance().getPushChannelsRegisteredFor(token)
                    .execute().body().string()).getJSONArray("categories");
            List<String> result = new ArrayList<>();
            for (int i = 0; i < names.length(); i++) result.add(names.getString(i));
            return result;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** GCMIntentService's work was queued (Robolectric's JobScheduler keeps the job, not its intent). */
    private void assertQueued() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(GCMIntentService.JOB_ID);
        assertNotNull(job);
        assertEquals(GCMIntentService.class.getName(), job.getService().getClassName());
        // Cancelling clears the job so that the next assertQueued starts from an empty scheduler.
        scheduler.cancelAll();
    }

    /** Does the queued work as the job would. */
    private static void runWork(Intent work) {
        // Uses a new service instance for each run. idle() then runs whatever the work posted to
        // the main looper.
        Robolectric.buildService(GCMIntentService.class).create().get().onHandleWork(work);
        idle();
    }

    private static void idleFor(long millis) throws InterruptedException {
        // A wall-clock loop that idles the main looper about every 20 ms until millis have passed.
        // This lets the HTTP threads deliver their callbacks in between.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }
}
