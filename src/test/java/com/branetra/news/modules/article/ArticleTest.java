/*
 * Drives the article screens end to end under Robolectric against a local stub server. Each test
 * opens the pager through the openArticle() builder, starts the activity the app queued, and waits
 * for a page whose header shows an expected headline. It then calls the web views' JavaScript
 * bridges, menu items, list clicks or broadcasts, and checks views, stored settings and the
 * intents that were started. setUp gives every test a running server, a fresh EventBus and reset
 * singletons. Every started controller is collected so tearDown can destroy the screens before the
 * server stops. The helpers find pages by the position argument in the pager fragment's child
 * manager and poll conditions that return null until they hold.
 */
package com.branetra.news.modules.article;

import static com.branetra.news.TestSupport.freshEventBus;
import static com.branetra.news.TestSupport.assertPage;
import static com.branetra.news.TestSupport.await;
import static com.branetra.news.TestSupport.destroy;
import static com.branetra.news.TestSupport.hold;
import static com.branetra.news.TestSupport.field;
import static com.branetra.news.TestSupport.idle;
import static com.branetra.news.TestSupport.pause;
import static com.branetra.news.TestSupport.reset;
import static com.branetra.news.TestSupport.start;
import static com.branetra.news.TestSupport.startNext;
import static com.branetra.news.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.Article;
import com.branetra.news.model.Video;
import com.branetra.news.modules.article.media.gallery.ImagePagerFragment;
import com.branetra.news.modules.article.media.list.MediaListFragment;
import com.branetra.news.modules.article.media.video.HTML5VideoActivity;
import com.branetra.news.modules.article.media.video.VideoActivity;
import com.branetra.news.modules.article.plista.PlistaFragment;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.modules.gallery.FullscreenGalleryActivity;
import com.branetra.news.modules.media.VideoWebInterface;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.stubs.StubServer;
import com.brightcove.player.view.BrightcoveVideoView;
import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import org.robolectric.shadows.ShadowWebView;

/**
 * The article screens as the app opens them: ArticlePagerActivity.openArticle()...now(ctx) on the
 * stub server's articles, with the page's bridges called as the templates call them.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    /**
     * Started anew for each test and serves the JSON files of its data directory; tests rewrite
     * those files, hold answers back or install their own handlers.
     */
    private StubServer server;
    private CustomApplication app;
    /**
     * Filled by start/startNext with every activity a test brings up, so tearDown reaches them
     * all; the node-id test relies on the first started screen being at index 0.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Started before any screen is opened, so the pager's requests for ressorts, articles and
        // galleries have a server to reach.
        server = StubServer.start();
        freshEventBus();
        app = (CustomApplication) RuntimeEnvironment.getApplication();
        // the app's singletons outlive a test (with the files of its application): each test starts afresh
        reset("INSTANCE", Cache.class, CachePreferences.class, FileUtils.class, ImageLab.class);
        // These two classes keep their singleton in a field named "instance" rather than
        // "INSTANCE", so they are reset by that name.
        reset("instance", GlobalSettings.class, MiscUtils.class);
    }

    @After
    public void tearDown() {
        // destroyed screens leave the EventBus, so later tests don't feed them
        destroy(controllers);
        // Stopped only after the screens are destroyed, so no live screen is left sending requests
        // to a closed server.
        server.stop();
    }

    @Test
    public void pagerOpensAtThePositionSwipesAndLoadsTheNextPageOfTheRessort() {
        // Position 1 asks the pager to open on the ressort's second article rather than the first.
        ArticlePagerActivity.openArticle().fromRessort("politik").atPosition(1).now(app);
        FragmentActivity activity = startNext(controllers, ArticlePagerActivity.class);

        ViewPager pager = activity.findViewById(R.id.pager);
        // The lambda returns null until the adapter exists, so the current item is read only once
        // the pager is filled.
        assertEquals(1, await(() -> pager.getAdapter() != null ? pager : null).getCurrentItem());
        awaitHeader(activity, 1, "Rat beschließt neuen Haushalt");

        // politik has 3 articles and a next page (politik_2.json with 1 more), fetched near the end
        await(() -> pager.getAdapter().getCount() == 4 ? true : null);
        pager.setCurrentItem(2);
        awaitHeader(activity, 2, "Landtag debattiert über Windkraft");
        pager.setCurrentItem(3);
        awaitHeader(activity, 3, "Bürgerbüro öffnet länger");
        // the next page was appended once
        assertEquals(4, pager.getAdapter().getCount());
    }

    @Test
    public void headerShowsTheArticleAndTheTemplateIsFedItsCachedJson() throws Exception {
        ArticlePagerActivity.openArticle().fromRessort("politik").now(app);
        FragmentActivity activity = startNext(controllers, ArticlePagerActivity.class);
        ArticleFragment page = awaitHeader(activity, 0, "Hochwasser an der Leine");

        View view = page.getView();
        assertEquals("Pegel steigt weiter", text(view, R.id.subTitle));
        assertEquals("Von Redaktion", text(view, R.id.author));
        assertEquals("Die Stadt Hannover bereitet sich auf steigende Pegelstände vor.", text(view, R.id.teaserText));
        assertEquals(View.VISIBLE, view.findViewById(R.id.date).getVisibility());
        // the first gallery takes the top, with the leading image as its first picture
        assertEquals(View.VISIBLE, view.findViewById(R.id.galleryContainer).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.leadingImage).getVisibility());
        // The top gallery's tag is "gallery_" followed by the article's node id, 100001.
        ImagePagerFragment gallery = (ImagePagerFragment) page.getChildFragmentManager().findFragmentByTag("gallery_100001");
        // Four pictures even though the leading image view is hidden, because the leading image is
        // counted as the gallery's first picture.
        assertEquals(4, ((ViewPager) gallery.getView()).getAdapter().getCount());

        CustomWebView webView = view.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        assertPage(web, "file:///android_asset/article_template.html", "Article.templateReadyToLoadJSON()");
        // The bridge is registered under the name the template calls, "Article"; "Log" and
        // "NMImage" must be registered alongside it.
        ArticleWebInterface bridge = (ArticleWebInterface) web.getJavascriptInterface("Article");
        assertNotNull(web.getJavascriptInterface("Log"));
        assertNotNull(web.getJavascriptInterface("NMImage"));

        // the page is ready: the app hands it the article's cached JSON
        bridge.templateReadyToLoadJSON();
        idle();
        String script = web.getLastEvaluatedJavascript();
        String path = page.getArticleObject().getLocalPath();
        // The page is handed only a local file path, so the lines below read that file to prove it
        // holds this article's JSON.
        assertEquals("addDownloadedJsonWithPath('" + path + "');", script);
        Article cached = new Gson().fromJson(FileUtils.getInstance(app).read(path).asString(), Article.class);
        assertEquals("Hochwasser an der Leine", cached.getFirstHeadline());
        assertTrue(cached.getContent().contains("Sandsäcke"));

        // font zoom: the stored size is handed back, a new one is stored
        bridge.initCurrentZoom("18");
        idle();
        assertEquals("initFontSize(" + GlobalSettings.getInstance(app).getCurrentZoom() + ");",
                web.getLastEvaluatedJavascript());
        // Storing a zoom takes effect at once, without idling, and is then what GlobalSettings
        // returns.
        bridge.storeCurrentZoom("22");
        assertEquals("22", GlobalSettings.getInstance(app).getCurrentZoom());

        // a related article's link opens it in a new pager
        bridge.loadArticle("article_100003.json", false);
        FragmentActivity related = startNext(controllers, ArticlePagerActivity.class);
        awaitHeader(related, 0, "Landtag debattiert über Windkraft");
    }

    @Test
    public void menuRefreshesFavouritesAndSharesTheArticle() throws Exception {
        ArticlePagerActivity.openArticle().fromRessort("politik").now(app);
        FragmentActivity activity = startNext(controllers, ArticlePagerActivity.class);
        ArticleFragment page = awaitHeader(activity, 0, "Hochwasser an der Leine");
        // Favourites are keyed by the article's complete JSON URL.
        String key = page.getArticleObject().getCompleteURLToJSON();
        CachePreferences preferences = CachePreferences.getInstance(app);
        assertFalse(preferences.isFavourite(key));

        // Each click of the favourite item flips the state, so two clicks bring it back to not
        // favourite.
        shadowOf(activity).clickMenuItem(R.id.menu_item_favourite);
        assertTrue(preferences.isFavourite(key));
        shadowOf(activity).clickMenuItem(R.id.menu_item_favourite);
        assertFalse(preferences.isFavourite(key));

        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        // Sharing wraps an ACTION_SEND intent in a chooser, with the headline as subject and the
        // share URL as text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Hochwasser an der Leine", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(page.getArticleObject().getShareUrl(), send.getStringExtra(Intent.EXTRA_TEXT));

        // the server has a new version: refresh shows it
        File file = new File(server.dataDir(), "s3/articles/article_100001.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), json.replace("\"firstHeadline\": \"Hochwasser an der Leine\"",
                "\"firstHeadline\": \"Hochwasser: Pegel sinkt\"").getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).clickMenuItem(R.id.menu_item_refresh);
        awaitHeader(activity, 0, "Hochwasser: Pegel sinkt");
    }

    @Test
    public void galleryOpensFullScreenFromTheArticleTopAndFromThePage() {
        ArticlePagerActivity.openArticle().fromRessort("politik").now(app);
        FragmentActivity activity = startNext(controllers, ArticlePagerActivity.class);
        ArticleFragment page = awaitHeader(activity, 0, "Hochwasser an der Leine");

        // a tap on the second picture of the gallery at the top
        ViewPager top = (ViewPager) page.getChildFragmentManager().findFragmentByTag("gallery_100001").getView();
        top.setCurrentItem(1);
        idle();
        // ViewPager keeps neighbouring pages as children in no fixed order, so the child to tap is
        // found by its position label, not by index.
        for (int i = 0; i < top.getChildCount(); i++) {
            if ("2".equals(text(top.getChildAt(i), R.id.imagePosition))) {
                top.getChildAt(i).performClick();
            }
        }
        // The full-screen gallery opens on the tapped picture: index 1 of the same 4.
        FragmentActivity full = startNext(controllers, FullscreenGalleryActivity.class);
        ViewPager pager = full.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // currentPage returns null until the fragment for the current item has a view, so await
        // waits for it.
        View shown = await(() -> currentPage(pager));
        assertEquals("2", text(shown, R.id.imagePosition));
        assertEquals("4", text(shown, R.id.imageCount));
        assertEquals("Die Leine am Morgen", text(shown, R.id.caption));
        // a tap hides the texts of every page
        shown.performClick();
        idle();
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.textBottom).getVisibility());

        // the page opens a gallery by its node id: fetched from the server
        ArticleWebInterface bridge = (ArticleWebInterface) shadowOf((CustomWebView) page.getView()
                .findViewById(R.id.webview)).getJavascriptInterface("Article");
        // Node id 700002 is not part of the article, so the gallery has to come from the server;
        // its 2 pictures arrive after the activity starts.
        bridge.openGalleryWithNodeId("700002");
        FragmentActivity fetched = startNext(controllers, FullscreenGalleryActivity.class);
        ViewPager fetchedPager = fetched.findViewById(R.id.pager);
        await(() -> fetchedPager.getAdapter() != null ? true : null);
        assertEquals(2, fetchedPager.getAdapter().getCount());
        assertEquals("Das Riesenrad", text(await(() -> currentPage(fetchedPager)), R.id.caption));
    }

    @Test
    public void videoOfTheMediaListPlaysInTheHtml5PlayerAndABrightcoveIdInThePlayer() {
        ArticlePagerActivity.openArticle().fromRessort("politik").now(app);
        FragmentActivity activity = startNext(controllers, ArticlePagerActivity.class);
        ArticleFragment page = awaitHeader(activity, 0, "Hochwasser an der Leine");

        // a video in the body goes full screen over the article, and comes back
        WebChromeClient chrome = shadowOf((CustomWebView) page.getView().findViewById(R.id.webview)).getWebChromeClient();
        // A full-screen video hides the article's scroll view and puts the custom view into
        // contentVideoContainer; hiding it makes the scroll view visible again.
        View fullScreen = new View(activity);
        chrome.onShowCustomView(fullScreen, () -> { });
        assertEquals(View.GONE, page.getView().findViewById(R.id.scrollView).getVisibility());
        assertEquals(fullScreen, ((ViewGroup) page.getView().findViewById(R.id.contentVideoContainer)).getChildAt(0));
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.scrollView).getVisibility());

        // The media list and the recommendations are filled only after the page reports its JSON
        // as loaded.
        jsonLoaded(page);

        // more media: the second gallery and the video, by position
        View moreContent = page.getView().findViewById(R.id.moreContent);
        assertEquals(View.VISIBLE, moreContent.getVisibility());
        MediaListFragment media = (MediaListFragment) page.getChildFragmentManager().findFragmentById(R.id.galleries);
        ListView list = media.getListView();
        // Two entries come after the top gallery: the article's second gallery and its video, with
        // the video at position 0.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Pegelstand im Zeitraffer", ((Video) list.getAdapter().getItem(0)).getName());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();

        // no Brightcove account set: the HTML5 player's template gets the video
        FragmentActivity player = startNext(controllers, HTML5VideoActivity.class);
        CustomWebView webView = player.findViewById(R.id.videoWebView);
        ShadowWebView web = shadowOf(webView);
        assertEquals("file:///android_asset/video_template.html", web.getLastLoadedUrl());
        VideoWebInterface bridge = (VideoWebInterface) web.getJavascriptInterface("Video");
        bridge.templateReadyToLoadJSON();
        idle();
        String script = web.getLastEvaluatedJavascript();
        // The script is passed as the failure message so a mismatch shows what was evaluated; the
        // JSON must carry videoId 800001.
        assertTrue(script, script.startsWith("playVideo( {") && script.contains("\"videoId\":\"800001\""));
        assertFalse(script.contains("issueSourceCreated"));
        // The template's stop call finishes the player activity once the looper has run.
        bridge.stop();
        idle();
        assertTrue(player.isFinishing());

        // with a Brightcove account the player of VideoActivity plays the id it is given
        Intent intent = new Intent(app, VideoActivity.class).putExtra("VIDEOID", "800001");
        FragmentActivity brightcove = start(controllers, VideoActivity.class, intent);
        BrightcoveVideoView view = brightcove.findViewById(R.id.brightcoveVideoFrame);
        assertTrue(await(() -> view.isPlaying() ? true : null));
        assertEquals("800001", view.getCurrentVideo().getId());
    }

    @Test
    public void recommendationsAreListedAndOneOpensInANewPager() {
        ArticlePagerActivity.openArticle().fromRessort("politik").now(app);
        FragmentActivity activity = startNext(controllers, ArticlePagerActivity.class);
        ArticleFragment page = awaitHeader(activity, 0, "Hochwasser an der Leine");
        jsonLoaded(page);

        PlistaFragment plista = (PlistaFragment) page.getChildFragmentManager().findFragmentById(R.id.recommendations);
        // Polls until the Plista fragment has an adapter, since recommendations load
        // asynchronously after jsonLoaded.
        ListView list = await(() -> plista.getListAdapter() != null ? plista.getListView() : null);
        // All four stubbed recommendations are listed, and the first row shows the headline as
        // text and the kicker as title.
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Rat beschließt neuen Haushalt", text(row, R.id.itemText));
        assertEquals("Politik", text(row, R.id.itemTitle));
        assertEquals(View.GONE, page.getView().findViewById(R.id.plistaSpinner).getVisibility());

        list.performItemClick(row, 0, 0);
        // The recommendation's screen is started on the application context, so the intent is
        // taken from the application's shadow.
        Intent intent = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(ArticlePagerActivity.class.getName(), intent.getComponent().getClassName());
        FragmentActivity recommended = start(controllers, ArticlePagerActivity.class, intent);
        awaitHeader(recommended, 0, "Rat beschließt neuen Haushalt");
    }

    @Test
    public void aTrackingLinkInThePageOpensTheSimpleConsentDialog() {
        ArticlePagerActivity.openArticle().fromRessort("politik").now(app);
        FragmentActivity activity = startNext(controllers, ArticlePagerActivity.class);
        ArticleFragment page = awaitHeader(activity, 0, "Hochwasser an der Leine");

        CustomWebView webView = page.getView().findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The app's own URL scheme is handled in the app: true means the web view does not load
        // the link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "newscopenewsapp://TrackCommand.toggleTracking"));
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's web view must have been loaded with the simple tracking text resource.
        assertEquals(app.getString(R.string.tracking_dialog_simple_text),
                shadowOf((android.webkit.WebView) dialog.findViewById(R.id.trackingContent)).getLastLoadedUrl());
    }

    @Test
    public void aRessortThatCannotBeHadIsReportedAndTheLoadingViewStays() {
        // No "nowhere" ressort exists on the stub server, so loading fails.
        ArticlePagerActivity.openArticle().fromRessort("nowhere").now(app);
        FragmentActivity activity = startNext(controllers, ArticlePagerActivity.class);
        await(() -> ShadowAlertDialog.getLatestAlertDialog());
        // The expected message ends in a space, and that space is part of the text the app shows.
        assertEquals("Das Ressort konnte nicht geladen werden. ",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
    }

    @Test
    public void aPageBuiltAgainOnTheSameArticleShowsItsLeadingImageOnce() {
        // the ressort's next page is answered once the first article is shown
        CountDownLatch nextPage = hold(server, "/s3/ressorts/politik_2", true);
        ArticlePagerActivity.openArticle().fromRessort("politik").now(app);
        FragmentActivity activity = startNext(controllers, ArticlePagerActivity.class);
        ArticleFragment page = awaitHeader(activity, 0, "Hochwasser an der Leine");
        jsonLoaded(page);

        // the next page rebuilds the pages on the same article: the leading image is in its gallery once
        nextPage.countDown();
        ImagePagerFragment gallery = await(() -> {
            ArticleFragment again = page(activity, 0);
            // The same instance as before means the rebuild has not happened yet, so the lambda
            // keeps returning null.
            Fragment top = again == null || again == page ? null
                    : again.getChildFragmentManager().findFragmentByTag("gallery_100001");
            return top != null && top.getView() != null ? (ImagePagerFragment) top : null;
        });
        // Still 4 pictures after the rebuild, the same as on the first build, so the leading image
        // is not added to the gallery again.
        assertEquals(4, ((ViewPager) gallery.getView()).getAdapter().getCount());
    }

    @Test
    public void aPagerOpenedAtANodeIdKeepsTheTurnedPageAndLetsItsListGoOnClose() throws Exception {
        // The node id, not a position, picks the start page: article 100002 sits at index 1 of the
        // ressort.
        ArticlePagerActivity.openArticle().fromRessort("politik").withNodeId("100002").now(app);
        FragmentActivity activity = startNext(controllers, ArticlePagerActivity.class);
        awaitHeader(activity, 1, "Rat beschließt neuen Haushalt");
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        // false turns the page without smooth scrolling, so the pager's current item changes at
        // once.
        pager.setCurrentItem(2, false);
        awaitHeader(activity, 2, "Landtag debattiert über Windkraft");

        // the user leaves the app and comes back to the page turned to
        Map<?, ?> saved = (Map<?, ?>) field(BaseArticlePagerFragment.class, "articleCache").get(null);
        ActivityController<?> controller = controllers.get(0);
        // Leaving and coming back, with state saved into an empty bundle, must keep the page the
        // user turned to.
        controller.pause().stop().saveInstanceState(new Bundle()).start().resume();
        idle();
        assertEquals(2, pager.getCurrentItem());

        // closed: the list kept for a restore is let go
        int kept = saved.size();
        activity.finish();
        controller.pause().stop().destroy();
        assertEquals(kept - 1, saved.size());
    }

    @Test
    public void aConnectivityChangeOverAnEmptyRessortStartsNoRefresh() throws Exception {
        // An empty articles array makes a ressort that loads but has nothing to show.
        Files.write(new File(server.dataDir(), "s3/ressorts/leer.json").toPath(),
                "{\"articles\": []}".getBytes(StandardCharsets.UTF_8));
        ArticlePagerActivity.openArticle().fromRessort("leer").now(app);
        FragmentActivity activity = startNext(controllers, ArticlePagerActivity.class);
        // The empty ressort is reported in a dialog.
        AlertDialog empty = await(() -> ShadowAlertDialog.getLatestAlertDialog());

        // A connectivity change must not start a refresh: the latest dialog is still the same one,
        // and the pager stays hidden.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(empty, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
    }

    @Test
    public void adsAmongTheRecommendationsAreShownAndMarkedOnlyOnTheirOwnRows() {
        // Plista answers a full batch: for the first article one article and three ads, else ads only
        server.handle("/plista/recommendation/", exchange -> {
            boolean first = exchange.getRequestURI().getQuery().contains("objectid=100001");
            StringBuilder batch = new StringBuilder("[");
            // Four entries each time: for the first article, entry 0 is an article and entries 1
            // to 3 are ads; for any other article all four are ads.
            for (int i = 0; i < 4; i++) {
                batch.append(i > 0 ? "," : "").append(first && i == 0
                        ? "{\"type\":\"article\",\"title\":\"Rat beschließt neuen Haushalt\",\"kicker\":\"Politik\","
                                + "\"url\":\"" + server.url("s3/articles/article_100002.json") + "\",\"objectid\":\"pu1ar100002\"}"
                        : "{\"type\":\"pet\",\"text\":\"Anzeige " + i + "\",\"url\":\"https://ads.example/\"}");
            }
            StubServer.send(exchange, 200, "application/json; charset=utf-8", batch.append("]").toString());
        });
        ArticlePagerActivity.openArticle().fromRessort("politik").now(app);
        FragmentActivity activity = startNext(controllers, ArticlePagerActivity.class);

        // the ad follows the article; a row that showed the ad shows the article without its mark
        ListView list = recommendations(awaitHeader(activity, 0, "Hochwasser an der Leine"));
        // 2 rows out of 4 entries: the article plus a single ad, so the other ads are dropped.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Anzeige 1", text(row, R.id.itemText));
        assertEquals(View.VISIBLE, row.findViewById(R.id.advertise).getVisibility());
        // The ad's row is reused as the convertView for position 0, and the article row must hide
        // the advertise mark the ad left visible.
        row = list.getAdapter().getView(0, row, list);
        assertEquals("Rat beschließt neuen Haushalt", text(row, R.id.itemText));
        assertEquals(View.GONE, row.findViewById(R.id.advertise).getVisibility());

        // ads only: one of them is shown
        ListView ads = recommendations(awaitHeader(activity, 1, "Rat beschließt neuen Haushalt"));
        // A batch of ads only yields one row, the first ad.
        assertEquals(1, ads.getAdapter().getCount());
        assertEquals("Anzeige 0", text(ads.getAdapter().getView(0, null, ads), R.id.itemText));
    }

    @Test
    public void aGalleryFetchedByNameOutlivesARecreateAndIsDroppedOnceTheScreenIsLeft() {
        // the gallery is answered after the screen was turned
        CountDownLatch answer = hold(server, "/s3/galleries/", true);
        FullscreenGalleryActivity.open(app, "700002");
        ActivityController<FullscreenGalleryActivity> turned = Robolectric.buildActivity(
                FullscreenGalleryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        controllers.add(turned);
        // After recreate, turned.get() is the new instance, and the late answer must still fill
        // its pager with 2 pictures.
        turned.recreate();
        answer.countDown();
        ViewPager pager = turned.get().findViewById(R.id.pager);
        assertEquals(2, await(() -> pager.getAdapter()).getCount());

        // a gallery the server lacks is answered after the screen was left: nothing is shown
        CountDownLatch missing = hold(server, "/s3/galleries/gallery_700009", true);
        FullscreenGalleryActivity.open(app, "700009");
        Robolectric.buildActivity(FullscreenGalleryActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().pause().stop().destroy();
        missing.countDown();
        // The pause lets the released answer come in before the looper runs and the check for
        // dialogs.
        pause(1000);
        idle();
        // A failed fetch answered after the screen is gone shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aVideoTheCatalogueCannotFindIsReported() {
        // a video without its Brightcove id
        FragmentActivity player = start(controllers, VideoActivity.class, new Intent(app, VideoActivity.class));
        idle();
        // The missing video is reported with the web view video error text, and nothing plays.
        assertEquals(app.getString(R.string.webview_error_video),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(((BrightcoveVideoView) player.findViewById(R.id.brightcoveVideoFrame)).isPlaying());
    }

    // * helpers * //

    /** The list of the page's recommendations once they are shown. */
    private ListView recommendations(ArticleFragment page) {
        // The recommendations fragment fills its list only after the page's bridge calls, so those
        // calls come first.
        jsonLoaded(page);
        PlistaFragment plista = (PlistaFragment) page.getChildFragmentManager().findFragmentById(R.id.recommendations);
        return await(() -> plista.getListAdapter() != null ? plista.getListView() : null);
    }


    /** The page's bridge call once its JSON is shown: adds the media list and recommendations. */
    private void jsonLoaded(ArticleFragment page) {
        CustomWebView webView = page.getView().findViewById(R.id.webview);
        ArticleWebInterface bridge = (ArticleWebInterface) shadowOf(webView).getJavascriptInterface("Article");
        // Called in the template's order: the JSON is requested first and then reported as shown.
        bridge.templateReadyToLoadJSON();
        bridge.jsonLoaded();
        idle();
    }

    /** The article page at the pager position once its header shows the given headline. */
    private ArticleFragment awaitHeader(FragmentActivity activity, int position, String headline) {
        // The lambda returns null until the page exists, has a view and shows the headline, so
        // await returns only a page that is ready.
        return await(() -> {
            ArticleFragment page = page(activity, position);
            return page != null && page.getView() != null
                    && headline.equals(text(page.getView(), R.id.title)) ? page : null;
        });
    }

    private static ArticleFragment page(FragmentActivity activity, int position) {
        // Pages are children of the fragment in fragmentContainer, not of the activity's own
        // fragment manager.
        Fragment pager = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            // isAdded skips pages the adapter has already removed, and the ARG_POSITION argument
            // ties each page to its pager index.
            if (f instanceof ArticleFragment && f.isAdded()
                    && f.getArguments().getInt(ArticleFragment.ARG_POSITION) == position) {
                return (ArticleFragment) f;
            }
        }
        // Null when no added page has that position yet, so the callers' await keeps polling.
        return null;
    }

    private static View currentPage(ViewPager pager) {
        // The pager's context is the activity it was inflated in, whose container fragment holds
        // the gallery pages.
        Activity activity = (Activity) pager.getContext();
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer).getChildFragmentManager().getFragments()) {
            // These pages store a one-based position under "ARG_POSITION", so pager item 1 is
            // matched by the page whose position is 2.
            if (f.getView() != null && f.getArguments().getInt("ARG_POSITION") == pager.getCurrentItem() + 1) {
                return f.getView();
            }
        }
        return null;
    }
}
