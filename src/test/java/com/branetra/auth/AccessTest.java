/*
 * Robolectric tests of the access flow. They cover Authenticator.checkSection with the metered
 * paywall and the "Mein Abo" screen of AuthActivity. That screen's WebView loads pages from the
 * StubServer, and the tests feed its links to the WebViewClient by hand. Each test starts a new
 * server and event bus, and tearDown destroys the screen kept in controller. openMyAbo waits until
 * the billing helper finishes setup and its inventory lookup, so later steps see a settled screen.
 */
package com.branetra.auth;

import static com.branetra.news.TestSupport.freshEventBus;
import static com.branetra.news.TestSupport.await;
import static com.branetra.news.TestSupport.field;
import static com.branetra.news.TestSupport.idle;
import static com.branetra.news.TestSupport.reset;
import static com.branetra.news.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.android.vending.billing.PurchaseActivity;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.auth.activity.BillingFragment;
import com.branetra.auth.activity.WKLoginFragment;
import com.branetra.auth.utils.MeteredPaywall;
import com.branetra.auth.utils.billing.IabHelper;
import com.branetra.auth.wksso.WKSSORESTClient;
import com.branetra.auth.wksso.WKShop;
import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.Constants;
import com.branetra.news.NavigationItems;
import com.branetra.news.R;
import com.branetra.stubs.StubServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Access: the section check and "Mein Abo" with its purchase, against the stub server and the
 * store's billing stand-in (setup succeeds, nothing owned, purchases end unpaid).
 */
@RunWith(RobolectricTestRunner.class)
public class AccessTest {

    private StubServer server;
    /**
     * Holds the last screen opened by openMyAbo. A test that opens it twice destroys the first one
     * itself, because this field is overwritten.
     */
    private ActivityController<AuthActivity> controller;
    private final List<String> callbacks = new ArrayList<>();

    /**
     * Records each answer in order, so tests can count answers and look for a refusal.
     */
    private final Authenticator.OnAuthenticationFinished callback = new Authenticator.OnAuthenticationFinished() {
        @Override
        public void onNotAllowed() {
            callbacks.add("notAllowed");
        }

        @Override
        public void onAllowed(Context context) {
            callbacks.add("allowed");
        }
    };

    /**
     * Hosts WKShop alone, for the test that only checks its WebView is built.
     */
    public static class ShopHost extends SingleFragmentActionBarActivity {
        @Override
        public Fragment createFragment() {
            return WKShop.newInstance(this);
        }
    }

    /**
     * Hosts WKLoginFragment alone, so its login form can be filled in and then left.
     */
    public static class LoginHost extends SingleFragmentActionBarActivity {
        @Override
        public Fragment createFragment() {
            return WKLoginFragment.newInstance();
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        freshEventBus();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void sectionsAndArticlesPassTheCheckAndThePaywallFollowsConstants() {
        Context context = RuntimeEnvironment.getApplication();
        Authenticator authenticator = Authenticator.getInstance(context);
        authenticator.checkSection(NavigationItems.SECTION_E_PAPER, callback);
        // One answer per call. With a limit of 3 this makes 5 distinct articles, and with the
        // e-paper check and the repeated node0 the list holds 7 entries.
        int articles = Constants.PAYWALL_MAX_ALLOWED_ARTICLES + 2;
        for (int i = 0; i < articles; i++) {
            authenticator.checkSection(-1, callback, "node" + i);
        }
        // An article checked before is asked about again and must also get an answer.
        authenticator.checkSection(-1, callback, "node0");

        assertEquals(articles + 2, callbacks.size());
        assertFalse(callbacks.contains("notAllowed"));
        // With the metered paywall on, the store ends holding exactly the limit although more
        // distinct articles were checked. With it off, nothing is stored.
        assertEquals(Constants.METERED_PAYWALL_ACTIVE ? Constants.PAYWALL_MAX_ALLOWED_ARTICLES : 0,
                MeteredPaywall.getInstance(context).size());
    }

    @Test
    public void myAboOpensThePageAndRestoresNothingWhenNothingIsOwned() throws Exception {
        AuthActivity activity = openMyAbo();

        String url = shadowOf(webView(activity)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url("erasmo/gui/myabo?")));
        assertTrue(fetch(url).contains("erasmo://myabo/selected?productkey="));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A progress dialog may remain from setup, but no other alert may be shown.
        assertTrue(dialog == null || dialog instanceof ProgressDialog);
        assertFalse(activity.isFinishing());
        // Nothing is owned, so nothing is restored into the settings.
        assertNull(ErasmoSettings.getInstance(activity).getPurchaseData());
    }

    @Test
    public void aProductChosenOnThePageEndsUnpaidWithTheAppsMessage() throws Exception {
        AuthActivity activity = openMyAbo();
        WebView webView = webView(activity);
        // Group 1 is the whole product link, and group 2 is its product key, later compared with
        // the stored SKU.
        Matcher link = Pattern.compile("href=\"(erasmo:[^\"]*selected\\?productkey=([^\"]*))\"")
                .matcher(fetch(shadowOf(webView).getLastLoadedUrl()));
        assertTrue(link.find());

        // true means the screen handles the link itself instead of loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1)));

        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(buy);
        assertEquals(BillingFragment.REQUEST_CODE, buy.requestCode);
        assertEquals(link.group(2), ErasmoSettings.getInstance(activity).getSelectedSKU());
        // Runs the purchase screen with the intent the app sent, then hands its result code and
        // data back to the app. idle lets the resulting main-thread work run before the dialog is
        // checked.
        Activity store = Robolectric.buildActivity(PurchaseActivity.class, buy.intent).setup().get();
        shadowOf(activity).receiveResult(buy.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The unpaid purchase ends with the not-available message wrapped around the unknown
        // billing error.
        assertEquals(activity.getString(R.string.purchase_progress_not_available, activity.getString(R.string.error_auth_billing_unknown)),
                shadowOf(dialog).getMessage().toString());
        assertNull(ErasmoSettings.getInstance(activity).getPurchaseData());
    }

    @Test
    public void backAfterRecreationAsksTheRestoredPageToCancel() throws Exception {
        AuthActivity before = openMyAbo();
        // Kept to prove that recreation builds a new fragment rather than reusing this one.
        Fragment restoredFrom = before.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);

        controller.recreate();
        AuthActivity activity = controller.get();
        Fragment restored = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertNotNull(restored);
        assertTrue(restored != restoredFrom);
        // The restored fragment starts its own billing setup, which must settle before back is
        // pressed.
        awaitInventory(activity);

        activity.onBackPressed();

        // Back is passed to the page as a cancel action instead of closing the screen.
        assertEquals("emoGUI.action( 'universal.cancel' );", shadowOf(webView(activity)).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void afterLoggingInAndOutMyAboCanStillBeClosed() throws Exception {
        // log in with the page's form; the answer leads to the app's login link, and the synchronised
        // screen closes
        AuthActivity activity = openMyAbo();
        WebView webView = webView(activity);
        // The form is posted straight to the server. Its answer holds the app's login link, which
        // is then passed to the WebViewClient as the page would pass it.
        HttpURLConnection form = (HttpURLConnection) new URL(server.url("erasmo/gui/login")).openConnection();
        form.setDoOutput(true);
        form.getOutputStream().write("user=leserin%40example.org&password=geheim".getBytes(StandardCharsets.UTF_8));
        String login = link(new String(form.getInputStream().readAllBytes(), StandardCharsets.UTF_8), "erasmo://login/succeeded");
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, login));
        // The lambda returns null to keep waiting and true once the screen is finishing.
        await(() -> activity.isFinishing() ? true : null);
        // Destroyed here because openMyAbo below replaces controller, and tearDown would only
        // reach the second screen.
        controller.pause().stop().destroy();

        // logged in, the page offers to log out; afterwards "Schließen" still closes it
        AuthActivity again = openMyAbo();
        WebView page = webView(again);
        String url = shadowOf(page).getLastLoadedUrl();
        // The new page's URL carries the authtoken part of the login link, which shows the session
        // reached the screen.
        assertTrue(url, url.contains(login.substring(login.indexOf("authtoken="))));
        String myAbo = fetch(url);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link(myAbo, "erasmo://myabo/logout")));
        // Logging out leaves an empty token and keeps the screen open.
        assertEquals("", ErasmoSettings.getInstance(again).getToken());
        assertFalse(again.isFinishing());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link(myAbo, "erasmo://myabo/exit")));
        // The exit link closes the screen only once the queued main-thread work has run.
        idle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void theLoginServerPageOpensWithoutItsServerResource() {
        // The shop fragment must build its WebView even with no handler set up for its page.
        ActivityController<ShopHost> shop = Robolectric.buildActivity(ShopHost.class).setup();
        Fragment fragment = shop.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertNotNull(((WKShop) fragment).getWebView());
        shop.pause().stop().destroy();
    }

    @Test
    public void aLoginScreenLeftBeforeTheNetworkFailsKeepsTheAccount() throws Exception {
        // the sign-in server holds the request until the screen is gone, then drops the connection
        CountDownLatch drop = new CountDownLatch(1);
        // The handler writes nothing and returns only once drop is counted down, which happens
        // after the screen is destroyed.
        server.handle("/wksso/", exchange -> {
            try {
                drop.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Points the sign-in client at this server. Resetting the named static fields makes
        // WKSSORESTClient and WKSSOSettings be built again with the property. The finally block
        // undoes both for later tests.
        System.setProperty("news.wksso.url", server.url("wksso/"));
        reset("INSTANCE", WKSSORESTClient.class);
        reset("instance", WKSSOSettings.class);
        try {
            ActivityController<LoginHost> login = Robolectric.buildActivity(LoginHost.class).setup();
            View form = login.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
            ((EditText) form.findViewById(R.id.userName)).setText("leserin@example.org");
            ((EditText) form.findViewById(R.id.password)).setText("geheim");
            form.findViewById(R.id.logIn).performClick();
            // Order matters here: the screen is gone before the request is released, so its
            // failure arrives with no screen left.
            login.pause().stop().destroy();
            drop.countDown();
            CountDownLatch checked = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs tasks one after another, so once this task has run, the login's
            // earlier task has finished. The wait is bounded at 15 seconds.
            AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
            assertTrue(checked.await(15, TimeUnit.SECONDS));
            idle();

            ActivityController<LoginHost> again = Robolectric.buildActivity(LoginHost.class).setup();
            View page = again.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
            // A fresh login screen still shows the entered account and password, so the failure
            // did not clear them.
            assertEquals("leserin@example.org", text(page, R.id.userName));
            assertEquals("geheim", text(page, R.id.password));
            again.pause().stop().destroy();
        } finally {
            System.clearProperty("news.wksso.url");
            reset("INSTANCE", WKSSORESTClient.class);
            reset("instance", WKSSOSettings.class);
        }
    }

    /** The first link of the page that starts so. */
    private static String link(String html, String start) {
        // Pattern.quote makes characters such as "?" and "." in start match literally, and the
        // link runs up to the closing quote. The page text serves as the failure message.
        Matcher link = Pattern.compile("href=\"(" + Pattern.quote(start) + "[^\"]*)\"").matcher(html);
        assertTrue(html, link.find());
        return link.group(1);
    }

    /** Opens "Mein Abo" as the main screen does and waits until the owned purchases are looked up. */
    private AuthActivity openMyAbo() throws Exception {
        // Started from a plain activity. The captured intent is checked to target AuthActivity and
        // is then used to build it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AuthActivity.openMyAboScreen(host, callback);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(AuthActivity.class, intent).setup();
        awaitInventory(controller.get());
        return controller.get();
    }

    private static WebView webView(AuthActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        return ((AuthActivity.WebInterface) fragment).getWebView();
    }

    private static void awaitInventory(AuthActivity activity) throws Exception {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // Reads the fragment's billing helper and two of its flags by reflection.
        IabHelper helper = (IabHelper) field(BillingFragment.class, "mHelper").get(fragment);
        Field setup = field(IabHelper.class, "mSetupDone");
        Field busy = field(IabHelper.class, "mAsyncInProgress");
        idle();
        // Waits with the limit 10000 until setup is done and no asynchronous operation runs. The
        // idle calls run queued main-thread work on both sides of the wait.
        await(10000, () -> {
            try {
                return setup.getBoolean(helper) && !busy.getBoolean(helper) ? true : null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        idle();
    }

    private static String fetch(String url) throws Exception {
        // Reads the whole body as UTF-8, and try-with-resources closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
