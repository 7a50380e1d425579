/*
 * Drives the favourites, offline-download, media center and weather screens under Robolectric,
 * each test against a freshly started stub server. Each page's JavaScript is played by calling its
 * bridge object directly, and the script the app evaluates in return is read back from the shadow
 * WebView. setUp clears the event bus and the app's static singletons so none keeps an earlier
 * test's application. tearDown ends the activities started through TestSupport and stops the
 * server unless a test already stopped it and nulled the field. Latches and replacement handlers
 * on the server fix the order in which page readiness, screen ends and data arrival happen, and
 * make requests fail or hang.
 */
package com.branetra.news.modules;

import static com.branetra.news.TestSupport.freshEventBus;
import static com.branetra.news.TestSupport.assertPage;
import static com.branetra.news.TestSupport.await;
import static com.branetra.news.TestSupport.awaitHeader;
import static com.branetra.news.TestSupport.destroy;
import static com.branetra.news.TestSupport.hold;
import static com.branetra.news.TestSupport.idle;
import static com.branetra.news.TestSupport.pause;
import static com.branetra.news.TestSupport.reset;
import static com.branetra.news.TestSupport.runStartedSettingsService;
import static com.branetra.news.TestSupport.start;
import static com.branetra.news.TestSupport.startNext;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.MediaCenter;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.article.media.video.HTML5VideoActivity;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.modules.download.DownloadFragment;
import com.branetra.news.modules.download.DownloadWebInterface;
import com.branetra.news.modules.download.DownloadsActivity;
import com.branetra.news.modules.favourites.FavouritesActivity;
import com.branetra.news.modules.favourites.FavouritesWebInterface;
import com.branetra.news.modules.gallery.FullscreenGalleryActivity;
import com.branetra.news.modules.media.MediaCenterActivity;
import com.branetra.news.modules.media.MediaCenterWebInterface;
import com.branetra.news.modules.media.VideoWebInterface;
import com.branetra.news.modules.weather.WeatherActivity;
import com.branetra.news.modules.weather.WeatherWebInterface;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.cache.CustomPicasso;
import com.branetra.stubs.StubServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/**
 * The media screens (favourites, offline download, media center, weather) as the drawer opens
 * them, on the stub server's data; each page's bridge is called as its template calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    /**
     * Tests that go offline stop the server themselves and set this to null, which tells tearDown
     * to skip its own stop.
     */
    private StubServer server;
    private CustomApplication app;
    /**
     * Filled by start and startNext. Activities built directly with Robolectric.buildActivity are
     * not in it, so such a test must end them itself.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        freshEventBus();
        app = (CustomApplication) RuntimeEnvironment.getApplication();
        // the app's singletons outlive a test, bound to the application (and files) of an earlier one
        reset("picasso", CustomPicasso.class);
        // The static field is named differently per class, so each group of classes is cleared in
        // a call with its own field name.
        reset("INSTANCE", ImageLab.class, Cache.class, CachePreferences.class);
        reset("instance", GlobalSettings.class, MiscUtils.class);
    }

    @After
    public void tearDown() {
        // destroy ignores controllers that have already ended, so a test that destroyed this list
        // itself does not fail here.
        destroy(controllers);
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void favouriteMarkedInAnArticleIsListedAndOpens() throws Exception {
        // This only asks the application to start the pager. startNext then takes that intent,
        // checks its class and builds the activity from it.
        ArticlePagerActivity.openArticle().fromRessort("politik").now(app);
        FragmentActivity article = startNext(controllers, ArticlePagerActivity.class);
        awaitHeader(article, "Hochwasser an der Leine");
        shadowOf(article).clickMenuItem(R.id.menu_item_favourite);
        // SettingsService builds the favourites list from the article's cached file
        runStartedSettingsService();
        // Runs the main-thread work queued by the click and the service before the menu icon is
        // read.
        idle();
        // the star shows the marked state
        assertEquals(R.drawable.ic_action_important_black, shadowOf(shadowOf(article).getOptionsMenu()
                .findItem(R.id.menu_item_favourite).getIcon()).getCreatedFromResId());

        FragmentActivity screen = start(controllers, FavouritesActivity.class);
        ShadowWebView web = shadowOf(webView(screen));
        // assertPage also reads src/main/assets/favourites.html and checks that it contains this
        // bridge call, so calling the bridge directly below matches what the template does.
        assertPage(web, "file:///android_asset/favourites.html", "Favourite.templateReadyToLoadJSON()");
        FavouritesWebInterface bridge = (FavouritesWebInterface) web.getJavascriptInterface("Favourite");
        // Robolectric's WebView runs no JavaScript, so the page's ready call is made here by hand.
        bridge.templateReadyToLoadJSON();
        idle();
        String script = web.getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("addDownloadedJsonWithPath('"));
        // The path is taken between the first and the last single quote. For example,
        // addDownloadedJsonWithPath('/f/fav.json'); yields /f/fav.json, a file the app wrote,
        // which is read back and parsed as a Ressort.
        String path = script.substring(script.indexOf('\'') + 1, script.lastIndexOf('\''));
        Ressort listed = new Gson().fromJson(FileUtils.getInstance(app).read(path).asString(), Ressort.class);
        // Exactly one entry: only the article marked above is in the list.
        assertEquals(1, listed.getArticles().size());
        assertEquals("Hochwasser an der Leine", listed.getArticles().get(0).getTitle());

        // a tap on it opens it in the pager
        bridge.loadArticle(0);
        idle();
        // The bridge's first answer to the tap is a script that clears the selection on the page.
        assertEquals("resetSelection();", web.getLastEvaluatedJavascript());
        FragmentActivity opened = startNext(controllers, ArticlePagerActivity.class);
        awaitHeader(opened, "Hochwasser an der Leine");
        // The action bar title shows that the pager was opened from the favourites list rather
        // than from a ressort.
        assertEquals("Favoriten", ((androidx.appcompat.app.AppCompatActivity) opened).getSupportActionBar().getTitle());
    }

    @Test
    public void favouriteWithoutImagesIsListed() throws Exception {
        // no leading image, and a first gallery without images
        File file = new File(server.dataDir(), "s3/articles/article_100001.json");
        // The stub server answers from its data directory, so editing the article file there
        // before the article opens changes what the app receives.
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        json.remove("leadingImage");
        // The first gallery stays in the article, but its image array is replaced by an empty one.
        json.getAsJsonArray("galleries").get(0).getAsJsonObject().add("images", new com.google.gson.JsonArray());
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        ArticlePagerActivity.openArticle().fromRessort("politik").now(app);
        FragmentActivity article = startNext(controllers, ArticlePagerActivity.class);
        awaitHeader(article, "Hochwasser an der Leine");
        shadowOf(article).clickMenuItem(R.id.menu_item_favourite);
        // handleIntent runs synchronously on this thread, so the cache already holds the list when
        // the next line reads it.
        runStartedSettingsService();

        // The favourites list is cached under the localised favourites title as its key.
        Ressort listed = new Gson().fromJson(Cache.getInstance(app).readData(app.getString(R.string.titleFavourites)), Ressort.class);
        assertEquals("Hochwasser an der Leine", listed.getArticles().get(0).getTitle());
        // With neither a leading image nor a gallery image, the listed article carries no
        // thumbnail URL.
        assertNull(listed.getArticles().get(0).getThumbnailURL());
    }

    @Test
    public void twoRessortsAreDownloadedAndTheirArticlesOpenWithTheNetworkGone() {
        FragmentActivity screen = start(controllers, DownloadsActivity.class);
        ShadowWebView web = shadowOf(webView(screen));
        assertPage(web, "file:///android_asset/offline.html", "Download.templateReadyToLoadJSON()");
        DownloadWebInterface bridge = (DownloadWebInterface) web.getJavascriptInterface("Download");
        bridge.templateReadyToLoadJSON();
        // the ressorts offered for offline reading (kultur is not)
        String offered = await(() -> {
            String s = web.getLastEvaluatedJavascript();
            return s != null && s.startsWith("appendFromJson(") ? s : null;
        });
        // The ids are the list positions 0 and 1.
        assertEquals("appendFromJson('{\"ressorts\":[{\"id\":0,\"url\":\"politik\",\"title\":\"Politik\"},"
                + "{\"id\":1,\"url\":\"sport\",\"title\":\"Sport\"}]}');", offered);

        // The chosen ressorts are passed as a JSON array string, in the form the page uses.
        bridge.startDownload("[\"politik\",\"sport\"]", DownloadFragment.LOAD_NO_IMAGES);
        // startDownload shows the progress dialog at once, so it is the latest dialog right after
        // the call.
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        // The wait ends at the first newer dialog that is not a ProgressDialog, which is the
        // result alert.
        AlertDialog result = await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d instanceof ProgressDialog ? null : d;
        });
        assertEquals(app.getString(R.string.downloadsSuccessful), shadowOf(result).getMessage().toString());
        assertFalse(progress.isShowing());
        // both phases ran: the 3 articles of politik's first page and the 2 of sport
        assertEquals(5, progress.getMax());

        // offline: no connection, no server
        server.stop();
        // Nulled so that tearDown does not stop the server a second time.
        server = null;
        // With no active network info, the app sees the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // atPosition(1) opens the second sport article, and its headline can only come from the
        // downloaded copy, since the server is gone.
        ArticlePagerActivity.openArticle().fromRessort("sport").atPosition(1).now(app);
        awaitHeader(startNext(controllers, ArticlePagerActivity.class), "96 verpflichtet neuen Stürmer");
    }

    @Test
    public void aFailedFirstRessortDoesNotEndTheDownloadAndACancelledOneReportsNothing() throws Exception {
        FragmentActivity screen = start(controllers, DownloadsActivity.class);
        ShadowWebView web = shadowOf(webView(screen));
        DownloadWebInterface bridge = (DownloadWebInterface) web.getJavascriptInterface("Download");
        bridge.templateReadyToLoadJSON();
        // String.valueOf turns a null script into "null", so startsWith can be called before any
        // script has been evaluated.
        await(() -> String.valueOf(web.getLastEvaluatedJavascript()).startsWith("appendFromJson(") ? true : null);

        // the first ressort to report cannot be had: the other one's articles are still downloaded
        bridge.startDownload("[\"nowhere\",\"sport\"]", DownloadFragment.LOAD_NO_IMAGES);
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        AlertDialog result = await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d instanceof ProgressDialog ? null : d;
        });
        assertEquals(app.getString(R.string.downloadsSuccessful), shadowOf(result).getMessage().toString());
        // Only sport's two articles are counted; the ressort that cannot be had contributes none.
        assertEquals(2, progress.getMax());

        // cancelled while its ressort is fetched: what the fetch brings is not downloaded or reported
        CountDownLatch answer = new CountDownLatch(1);
        // The politik body is read from the server's files before the handler below takes over
        // that path.
        String politik = server.text(server.file("/s3/ressorts/politik.json"));
        // Every politik ressort request blocks in this handler until the latch is released.
        server.handle("/s3/ressorts/politik", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            StubServer.send(exchange, 200, "application/json", politik);
        });
        bridge.startDownload("[\"politik\"]", DownloadFragment.LOAD_NO_IMAGES);
        ProgressDialog cancelled = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        // 300 ms of real time lets the request reach the server and block before the cancel.
        pause(300);
        cancelled.cancel();
        idle();
        // The answer is released only after the cancel, so the fetch completes into a download
        // that is already cancelled.
        answer.countDown();
        // Two rounds of real waiting and idling give the background fetch and its main-thread
        // callbacks time to run. A result alert would replace the latest dialog.
        pause(1500);
        idle();
        pause(1500);
        idle();
        // The same dialog is still the latest one, so no result alert was shown.
        assertSame(cancelled, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theOfflineScreenLeftBeforeItsRessortsCameEndsQuietly() {
        // the page is ready, the ressorts on offer come only after the screen has ended
        List<Runnable> held = new ArrayList<>();
        // AsyncTask runnables are collected instead of run, so the fetch of the ressorts on offer
        // starts only when the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        FragmentActivity screen = start(controllers, DownloadsActivity.class);
        ((DownloadWebInterface) shadowOf(webView(screen)).getJavascriptInterface("Download")).templateReadyToLoadJSON();
        destroy(controllers);
        // The default executor is restored before the held tasks run, so any task they submit runs
        // normally.
        ShadowPausedAsyncTask.reset();
        // The held fetch runs only now, so its result reaches a screen that has already been
        // destroyed.
        held.forEach(Runnable::run);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void mediaCenterShowsTheFirstAndNextPageAndOpensGalleriesAndVideos() throws Exception {
        FragmentActivity screen = start(controllers, MediaCenterActivity.class);
        // Portrait is required at start. startVideo lifts that requirement and stopVideo sets it
        // again, as checked below.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        ShadowWebView web = shadowOf(webView(screen));
        assertPage(web, "file:///android_asset/mediacenter.html", "Media.templateReadyToLoadJSON()");
        MediaCenterWebInterface bridge = (MediaCenterWebInterface) web.getJavascriptInterface("Media");
        bridge.templateReadyToLoadJSON();
        // awaitMedia waits on the gallery count, so 1 means the first page has been handed over
        // and 2 means both pages.
        MediaCenter first = awaitMedia(web, 1);
        assertEquals(1, first.getVideos().size());
        assertEquals("800001", first.getVideos().get(0).getVideoId());
        assertEquals("media-center_2.json", first.getNextResultURL());

        // the page asks for more: both pages together, and no further one
        bridge.loadNext("media-center_2.json");
        // The next page's gallery is appended after the first page's, and a null next URL means
        // there is no further page.
        MediaCenter both = awaitMedia(web, 2);
        assertEquals("700001", both.getGalleries().get(0).getGalleryNodeId());
        assertEquals("700002", both.getGalleries().get(1).getGalleryNodeId());
        assertNull(both.getNextResultURL());

        // a gallery opens full screen
        bridge.openGallery("gallery_700002.json");
        idle();
        assertEquals("resetSelection();", web.getLastEvaluatedJavascript());
        FragmentActivity gallery = startNext(controllers, FullscreenGalleryActivity.class);
        ViewPager pager = gallery.findViewById(R.id.pager);
        // The adapter is set only once the gallery data is in, so the test waits for a non-null
        // adapter before reading its count of 2.
        assertEquals(2, await(() -> pager.getAdapter()).getCount());

        // a video plays in the HTML5 player (no Brightcove account), turning is allowed meanwhile
        bridge.startVideo("800001");
        idle();
        // The application's flag records that a video view is open while the video plays.
        assertTrue(app.isVideoViewOpenNow.get());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
        // the player's page is handed the video with its stream, which the store serves
        FragmentActivity player = startNext(controllers, HTML5VideoActivity.class);
        ShadowWebView playerWeb = shadowOf((CustomWebView) player.findViewById(R.id.videoWebView));
        assertPage(playerWeb, "file:///android_asset/video_template.html", "Video.templateReadyToLoadJSON()");
        ((VideoWebInterface) playerWeb.getJavascriptInterface("Video")).templateReadyToLoadJSON();
        idle();
        String play = playerWeb.getLastEvaluatedJavascript();
        assertTrue(play, play.startsWith("playVideo( "));
        // "playVideo( " is 11 characters, so substring(11, lastIndexOf(')')) keeps the JSON
        // argument. Whitespace before the closing parenthesis is ignored by the parser.
        JsonObject played = JsonParser.parseString(play.substring(11, play.lastIndexOf(')'))).getAsJsonObject();
        assertEquals("800001", played.get("videoId").getAsString());
        // The video URL is fetched over real HTTP to check that the stub server serves the clip as
        // video/mp4, byte for byte.
        HttpURLConnection stream = (HttpURLConnection) new URL(played.get("videoURL").getAsString()).openConnection();
        assertEquals(200, stream.getResponseCode());
        assertEquals("video/mp4", stream.getContentType());
        assertArrayEquals(Files.readAllBytes(server.file("/s3/videos/clip.mp4").toPath()), stream.getInputStream().readAllBytes());
        bridge.stopVideo();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
    }

    @Test
    public void mediaCenterPageReadyBeforeItsDataIsHandedTheDataOnceItIsIn() {
        // the media center is served once the page has reported ready
        CountDownLatch answer = hold(server, "/s3/media-center/", true);
        FragmentActivity screen = start(controllers, MediaCenterActivity.class);
        ShadowWebView web = shadowOf(webView(screen));
        ((MediaCenterWebInterface) web.getJavascriptInterface("Media")).templateReadyToLoadJSON();
        idle();
        // Readiness alone hands the page nothing while the data is held back.
        assertNull(web.getLastEvaluatedJavascript());

        // The held request is now answered from the server's files.
        answer.countDown();
        assertEquals("800001", awaitMedia(web, 1).getVideos().get(0).getVideoId());
    }

    @Test
    public void mediaCenterAndWeatherLeftBeforeTheirDataFailsToComeDropTheAnswer() {
        // With false, the released requests are closed without an answer, so each load fails.
        CountDownLatch media = hold(server, "/s3/media-center/", false);
        // Built directly rather than through start, so this screen is not in controllers and is
        // ended here before its data is released.
        ActivityController<MediaCenterActivity> mediaScreen = Robolectric.buildActivity(MediaCenterActivity.class).setup();
        ((MediaCenterWebInterface) shadowOf(webView(mediaScreen.get())).getJavascriptInterface("Media")).templateReadyToLoadJSON();
        idle();
        mediaScreen.pause().stop().destroy();
        CountDownLatch weather = hold(server, "/s3/weather/", false);
        ActivityController<WeatherActivity> weatherScreen = Robolectric.buildActivity(WeatherActivity.class).setup();
        ((WeatherWebInterface) shadowOf(webView(weatherScreen.get())).getJavascriptInterface("Weather")).templateReadyToLoadJSON();
        idle();
        weatherScreen.pause().stop().destroy();

        // the connections are closed without an answer once both screens are gone: no alert follows
        int shown = ShadowDialog.getShownDialogs().size();
        media.countDown();
        weather.countDown();
        // One second of real time lets the failed requests return to the app before the dialog
        // count is compared.
        pause(1000);
        idle();
        // An unchanged count means that neither ended screen showed an alert.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void weatherPageIsHandedTheServedWeatherData() throws Exception {
        String served = "{\"place\":\"Celle\",\"days\":[{\"day\":\"Freitag\",\"min\":-2,\"max\":3,\"weather\":\"Schnee\"}]}";
        // The served weather data is replaced by this JSON before the screen starts.
        Files.write(new File(server.dataDir(), "s3/weather/weather.json").toPath(), served.getBytes(StandardCharsets.UTF_8));
        FragmentActivity screen = start(controllers, WeatherActivity.class);
        assertEquals("Wetter", ((androidx.appcompat.app.AppCompatActivity) screen).getSupportActionBar().getTitle());
        ShadowWebView web = shadowOf(webView(screen));
        assertPage(web, "file:///android_asset/weather.html", "Weather.templateReadyToLoadJSON()");
        ((WeatherWebInterface) web.getJavascriptInterface("Weather")).templateReadyToLoadJSON();
        String script = await(() -> web.getLastEvaluatedJavascript());
        assertTrue(script, script.startsWith("addDownloadedJsonWithPath('"));
        JsonObject handed = JsonParser.parseString(FileUtils.getInstance(app)
                .read(script.substring(script.indexOf('\'') + 1, script.lastIndexOf('\''))).asString()).getAsJsonObject();
        // The handed data carries a localPath field that the served data lacks. With it removed,
        // the rest must equal the served JSON exactly.
        handed.remove("localPath");
        // JsonElement equality compares structure and values, not the text layout.
        assertEquals(JsonParser.parseString(served), handed);
    }

    @Test
    public void withoutTheServerTheOfflineMediaAndWeatherPagesAreToldTheLoadFailed() {
        server.stop();
        server = null;
        FragmentActivity offline = start(controllers, DownloadsActivity.class);
        ShadowWebView web = shadowOf(webView(offline));
        ((DownloadWebInterface) web.getJavascriptInterface("Download")).templateReadyToLoadJSON();
        // The offline page receives an empty JSON string when the ressort list cannot be loaded.
        assertEquals("appendFromJson('');", await(() -> web.getLastEvaluatedJavascript()));

        FragmentActivity media = start(controllers, MediaCenterActivity.class);
        ShadowWebView mediaWeb = shadowOf(webView(media));
        ((MediaCenterWebInterface) mediaWeb.getJavascriptInterface("Media")).templateReadyToLoadJSON();
        // Waits until the failure script is the last one evaluated; the alert is checked only
        // after that.
        await(() -> "downloadNotSuccessful();".equals(mediaWeb.getLastEvaluatedJavascript()) ? true : null);
        assertEquals("Das Mediencenter konnte nicht geladen werden. ",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        FragmentActivity weather = start(controllers, WeatherActivity.class);
        ShadowWebView weatherWeb = shadowOf(webView(weather));
        ((WeatherWebInterface) weatherWeb.getJavascriptInterface("Weather")).templateReadyToLoadJSON();
        // The weather page gets the same failure script as the media center.
        assertEquals("downloadNotSuccessful();", await(() -> weatherWeb.getLastEvaluatedJavascript()));
    }

    // * helpers * //

    /** The media center handed to the page once it holds that many galleries. */
    private static MediaCenter awaitMedia(ShadowWebView web, int galleries) {
        return await(() -> {
            String s = web.getLastEvaluatedJavascript();
            // "addJson(" is 8 characters, so substring(8, length - 1) strips it and the final ')';
            // for example, addJson({"a":1}) yields {"a":1}.
            if (s == null || !s.startsWith("addJson(")) return null;
            MediaCenter media = new Gson().fromJson(s.substring(8, s.length() - 1), MediaCenter.class);
            List<Gallery> all = media.getGalleries();
            // Null keeps the wait going until the galleries handed over number exactly as many as
            // asked for.
            return all.size() == galleries ? media : null;
        });
    }

    private static CustomWebView webView(FragmentActivity activity) {
        // The WebView sits in the view of the fragment held by fragmentContainer. If no fragment
        // is there, getView is called on null and throws.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)
                .getView().findViewById(R.id.webview);
    }
}
