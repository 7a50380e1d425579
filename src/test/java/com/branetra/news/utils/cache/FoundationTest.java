/*
 * Exercises the fetch jobs and the stores behind them. Jobs are added to the application's job
 * manager, their results come back as EventBus events gathered in Events, and the tests then read
 * the same data through Cache, CachePreferences, FileUtils and SettingsService. Each test gets a
 * fresh EventBus and StubServer. Events is registered before any job is added and unregistered
 * afterwards. Further tests cover the tutorial screens, which are shown once each, and the
 * tracker's consent switch.
 */
package com.branetra.news.utils.cache;

import static com.branetra.news.TestSupport.freshEventBus;
import static com.branetra.news.TestSupport.await;
import static com.branetra.news.TestSupport.idle;
import static com.branetra.news.TestSupport.reset;
import static com.branetra.news.TestSupport.runStartedSettingsService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.modules.tracking.NewscloudTracker;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.modules.tutorial.TutorialActivity;
import com.branetra.news.modules.tutorial.TutorialSettings;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.network.NewsCloudRESTClient;
import com.branetra.stubs.StubServer;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The data layer against the stub server: fetch jobs run on the application's job queue and
 * report through EventBus, as the screens use them.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    private StubServer server;
    private CustomApplication app;
    /**
     * The lists grow in arrival order, so awaitArticle(n) means the n-th article event of the
     * current test.
     */
    private final Events events = new Events();

    /** Collects the events the fetch jobs post. */
    public static class Events {
        final List<ArticleFetcherJob.OnArticleFetchedEvent> articles = new ArrayList<>();
        final List<RessortFetcherJob.OnRessortFetchedEvent> ressorts = new ArrayList<>();

        public void onEventMainThread(ArticleFetcherJob.OnArticleFetchedEvent event) {
            articles.add(event);
        }

        public void onEventMainThread(RessortFetcherJob.OnRessortFetchedEvent event) {
            ressorts.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        freshEventBus();
        app = (CustomApplication) RuntimeEnvironment.getApplication();
        // Registered before any job is added, so no event is posted before the collector listens.
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        // Unregistered so that later tests' events do not land in this collector.
        EventBus.getDefault().unregister(events);
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void articleIsFetchedParsedAndCachedUnderItsCompleteUrl() {
        // 7 is the id handed back in the event, which lets the test match the answer to its
        // request.
        app.getJobManager().addJobInBackground(new ArticleFetcherJob("article_100001.json", Priority.HIGH, 7, app));
        ArticleFetcherJob.OnArticleFetchedEvent event = awaitArticle(0);

        assertEquals(7, event.getId());
        Article article = event.getArticle();
        assertEquals("Hochwasser an der Leine", article.getTitle());
        assertEquals("Redaktion", article.getAuthor());
        // the cache, favourites and read marks all meet under this key
        String key = article.getCompleteURLToJSON();
        // The relative name becomes BASE_URL + "/articles/" + name.
        assertEquals(NewsCloudRESTClient.BASE_URL + "/articles/article_100001.json", key);
        File cached = Cache.getInstance(app).getFileFromCache(key);
        assertNotNull(cached);
        // The article's local path points at the cache file for that same key.
        assertEquals(cached.getAbsolutePath(), article.getLocalPath());
        Article reread = new Gson().fromJson(Cache.getInstance(app).readData(key), Article.class);
        assertEquals(article.getTitle(), reread.getTitle());
    }

    @Test
    public void ressortAndItsNextPageAreFetchedAndCached() throws Exception {
        app.getJobManager().addJobInBackground(new RessortFetcherJob("politik", Priority.HIGH, 0, app));
        Ressort first = awaitRessort(0).getRessort();
        assertEquals(3, first.getArticles().size());
        assertEquals("politik_2.json", first.getNextResultURL());
        // The ressort "politik" is cached under BASE_URL + "/ressorts/politik".
        assertEquals(first.getLocalPath(), Cache.getInstance(app)
                .getFileFromCache(NewsCloudRESTClient.BASE_URL + "/ressorts/politik").getAbsolutePath());

        // the next page, as the pager asks for it
        app.getJobManager().addJobInBackground(new RessortFetcherJob(first.getNextResultURL(), Priority.HIGH, 1, app));
        RessortFetcherJob.OnRessortFetchedEvent next = awaitRessort(1);
        assertEquals(1, next.getPosition());
        assertEquals("Bürgerbüro öffnet länger", next.getRessort().getArticles().get(0).getTitle());
        // The next page keeps its file name as its ressort path. The raw file at its local path
        // holds the one article.
        assertEquals("politik_2.json", next.getRessort().getRessortPath());
        Ressort cached = new Gson().fromJson(
                FileUtils.getInstance(app).read(next.getRessort().getLocalPath()).asString(), Ressort.class);
        assertEquals(1, cached.getArticles().size());
    }

    @Test
    public void failedFetchesPostTheirEventWithoutDataAndFallBackToTheCache() {
        // Fetching an article the server does not have still posts an event, with id 3 and no
        // article.
        app.getJobManager().addJobInBackground(new ArticleFetcherJob("article_404404.json", Priority.HIGH, 3, app));
        ArticleFetcherJob.OnArticleFetchedEvent article = awaitArticle(0);
        assertEquals(3, article.getId());
        assertNull(article.getArticle());

        app.getJobManager().addJobInBackground(new RessortFetcherJob("nowhere", Priority.HIGH, 2, app));
        RessortFetcherJob.OnRessortFetchedEvent ressort = awaitRessort(0);
        assertEquals(2, ressort.getPosition());
        assertNull(ressort.getRessort());

        // with the server gone, a cached article is still had
        app.getJobManager().addJobInBackground(new ArticleFetcherJob("article_200001.json", Priority.HIGH, 4, app));
        // This first fetch, with the server up, fills the cache.
        assertNotNull(awaitArticle(1).getArticle());
        server.stop();
        // Null keeps tearDown from stopping the stopped server again.
        server = null;
        app.getJobManager().addJobInBackground(new ArticleFetcherJob("article_200001.json", Priority.HIGH, 4, app));
        // The third article event of this test. The cached article carries the relative name as
        // its article JSON URL.
        assertEquals("article_200001.json", awaitArticle(2).getArticle().getArticleJsonURL());
    }

    @Test
    public void favouriteAndReadMarksAreKeptAndReadBack() {
        app.getJobManager().addJobInBackground(new ArticleFetcherJob("article_100002.json", Priority.HIGH, 5, app));
        Article article = awaitArticle(0).getArticle();
        String key = article.getCompleteURLToJSON();
        CachePreferences prefs = CachePreferences.getInstance(app);

        assertFalse(prefs.isFavourite(key));
        // markAsFavourite returns true when the mark is added.
        assertTrue(prefs.markAsFavourite(app, key));
        assertTrue(prefs.isFavourite(key));
        // the new list goes to SettingsService, which builds the favourites ressort
        assertTrue(runStartedSettingsService() > 0);
        Ressort favourites = new Gson().fromJson(
                Cache.getInstance(app).readData(app.getString(R.string.titleFavourites)), Ressort.class);
        assertEquals(article.getTitle(), favourites.getArticles().get(0).getTitle());

        assertTrue(prefs.removeFavouritesMark(app, key));
        assertFalse(prefs.isFavourite(key));
        // Removing a mark that is not there returns false.
        assertFalse(prefs.removeFavouritesMark(app, key));
        assertTrue(runStartedSettingsService() > 0);
        favourites = new Gson().fromJson(
                Cache.getInstance(app).readData(app.getString(R.string.titleFavourites)), Ressort.class);
        assertTrue(favourites.getArticles().isEmpty());

        // read mark: the version read, by its update time
        SettingsService.startActionMarkAsRead(app, article);
        assertTrue(runStartedSettingsService() > 0);
        // The stored read time equals the article's source update time in milliseconds.
        assertEquals(article.getSourceUpdatedDateTime().getMillis(), prefs.getTimeStampLastRead(key));
    }

    @Test
    public void eachTutorialIsShownOnce() throws Exception {
        // MiscUtils keeps the first application it was given; this test's is the one that counts
        reset("instance", MiscUtils.class);
        // The static open flag also outlives a test, so it is cleared before the first request.
        MiscUtils.IS_TUTORIAL_OPEN = false;
        Handler handler = new Handler(Looper.getMainLooper());
        // A delay of 0 posts the opening to the main handler, and idle() runs it.
        MiscUtils.getInstance(app).openTutorialScreen(MiscUtils.TUTORIAL_HOME, handler, 0);
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class, intent).setup();
        // Once the screen is set up, this tutorial counts as shown and the open flag is set.
        assertTrue(TutorialSettings.getInstance(app).didShowTutorial(MiscUtils.TUTORIAL_HOME));
        assertTrue(MiscUtils.IS_TUTORIAL_OPEN);
        controller.get().findViewById(R.id.tutorialClose).performClick();
        controller.pause().stop().destroy();
        // Closing and destroying the screen clears the open flag again.
        assertFalse(MiscUtils.IS_TUTORIAL_OPEN);

        // not again, and the next one may open
        MiscUtils.getInstance(app).openTutorialScreen(MiscUtils.TUTORIAL_HOME, handler, 0);
        idle();
        // A second request for the same tutorial starts nothing and leaves the flag down.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(MiscUtils.IS_TUTORIAL_OPEN);
        MiscUtils.getInstance(app).openTutorialScreen(MiscUtils.TUTORIAL_ARTICLE, handler, 0);
        idle();
        // A different tutorial still opens, with its id in EXTRA_TUTORIAL.
        assertEquals(MiscUtils.TUTORIAL_ARTICLE, shadowOf(app).getNextStartedActivity()
                .getIntExtra(TutorialActivity.EXTRA_TUTORIAL, -1));
    }

    @Test
    public void trackingSendsHitsOnlyWhileTheUserAgreed() {
        NewscloudTracker tracker = TrackingUtils.getTracker(app);
        tracker.toggleTracking(false);
        assertFalse(GlobalSettings.getInstance(app).isTrackingEnabled());
        ShadowLog.clear();
        tracker.trackView(R.string.gastroHints);
        // With tracking off, trackView writes nothing under the tracker's log tag.
        assertTrue(ShadowLog.getLogsForTag("NewscloudTracker").isEmpty());

        tracker.toggleTracking(true);
        assertTrue(GlobalSettings.getInstance(app).isTrackingEnabled());
        tracker.trackView(R.string.gastroHints, "gastro");
        // With tracking on, the log line joins the resource's text and the extra label with " / ".
        assertEquals("view: Gastro-Tipps / gastro", ShadowLog.getLogsForTag("NewscloudTracker").get(0).msg);
    }

    private ArticleFetcherJob.OnArticleFetchedEvent awaitArticle(int index) {
        // Returns the event at index once that many have arrived. Null keeps await polling.
        return await(() -> events.articles.size() > index ? events.articles.get(index) : null);
    }

    private RessortFetcherJob.OnRessortFetchedEvent awaitRessort(int index) {
        return await(() -> events.ressorts.size() > index ? events.ressorts.get(index) : null);
    }
}
