/*
 * Robolectric tests that drive the ressort, search, category, topic, font and reporter screens
 * against a stub server started fresh for each test, after the event bus and the app's singletons
 * are reset. Most tests let the app queue the screen's intent and then call start(), which builds
 * the activity from that intent while the job queue is held. It also records the controller so
 * tearDown can destroy it. Tests then wait on the views, or on the last script run in a WebView,
 * to see the outcome. Private helpers dispatch synthetic touch events and gather the texts of view
 * trees.
 */
package com.branetra.news.modules;

import static com.branetra.news.TestSupport.freshEventBus;
import static com.branetra.news.TestSupport.awaitTrue;
import static com.branetra.news.TestSupport.destroy;
import static com.branetra.news.TestSupport.idle;
import static com.branetra.news.TestSupport.pause;
import static com.branetra.news.TestSupport.reset;
import static com.branetra.news.TestSupport.runStartedSettingsService;
import static com.branetra.news.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branetra.auth.utils.MeteredPaywall;
import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.categories.CategoriesActivity;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.categories.MyTopicSettings;
import com.branetra.news.modules.categories.topics.MyTopicsActivity;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.modules.font.FontActivity;
import com.branetra.news.modules.reporter.ReporterActivity;
import com.branetra.news.modules.ressort.flip.RessortFlipActivity;
import com.branetra.news.modules.ressort.list.RessortListActivity;
import com.branetra.news.modules.ressort.list.RessortWebInterface;
import com.branetra.news.modules.search.SearchActivity;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.network.NewsCloudRESTClient;
import com.branetra.stubs.StubServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.path.android.jobqueue.JobManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import se.emilsjolander.flipview.FlipView;

/**
 * The ressort screens (flip pages and web list), search, category and topic settings, font size
 * and the reader reporter, each started as the app starts it, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class RessortScreensTest {

    /**
     * Started in each setUp and stopped in tearDown; tests edit files under its dataDir to change
     * what it serves, and read from it what a report sent.
     */
    private StubServer server;
    private CustomApplication app;
    /**
     * Every screen a test starts, in start order, so tests can reach the first one as get(0);
     * tearDown destroys whatever is still listed.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        freshEventBus();
        app = (CustomApplication) RuntimeEnvironment.getApplication();
        // the app's singletons outlive a test (with the files of its application): each test starts afresh
        reset("INSTANCE", Cache.class, CachePreferences.class, FileUtils.class, ImageLab.class);
        // These classes keep their singleton in a field named "instance" rather than "INSTANCE",
        // hence the second call.
        reset("instance", GlobalSettings.class, MiscUtils.class, CategoriesSettings.class,
                MyTopicSettings.class, MeteredPaywall.class);
    }

    @After
    public void tearDown() {
        // Screens are destroyed before the stub server goes away.
        destroy(controllers);
        server.stop();
    }

    @Test
    public void ressortFlipPagesLoadTheNextPageRefreshAndOpenAnArticle() throws Exception {
        // article 100001 was read before its last update: its row gets the "updated" mark
        CachePreferences.getInstance(app).markAsRead(NewsCloudRESTClient.BASE_URL + "/articles/article_100001.json", 1000L);
        // The intent this queues is the one start() takes up through getNextStartedActivity.
        RessortFlipActivity.openRessort("politik").withActionBarTitle("Politik").now(app);
        Activity activity = start(RessortFlipActivity.class, false);
        FlipView flip = activity.findViewById(R.id.flip_view);

        // the first page (3 articles) is the last one, so politik_2.json is fetched at once
        awaitTrue(() -> flip.getPageCount() == 2);
        // The page shown is read as child 0 of the flip view, here and after each swipe.
        View page = flip.getChildAt(0);
        assertEquals("1", text(page, R.id.currentPageCounter));
        assertEquals("2", text(page, R.id.currentPageCount));
        // The first row holds article 100001, marked read above, and the second row does not get
        // the mark.
        assertTrue(updatedShown(page.findViewById(R.id.first_ressort_item)));
        assertFalse(updatedShown(page.findViewById(R.id.second_ressort_item)));
        assertEquals(View.GONE, activity.findViewById(R.id.progressIndicator).getVisibility());

        // Swiping up drags from y 400 to y 100 and moves on to the next page.
        swipe(flip, true);
        page = flip.getChildAt(0);
        assertEquals("2", text(page, R.id.currentPageCounter));
        // The first page holds 3 articles, so the second page begins with the fourth article, at
        // zero-based position 3.
        assertEquals(3, app.getStateInRessortFlipFragment().getArticlePosition());
        // The ressort has 4 articles in all (3 + 1), so the second page fills only its first row.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.second_ressort_item).getVisibility());

        // refresh fetches both loaded pages again, skipping the cache
        File politik = new File(server.dataDir(), "s3/ressorts/politik.json");
        // Only the first page's file on the server is rewritten, so the new title can only come
        // from a fresh fetch.
        Files.write(politik.toPath(), new String(Files.readAllBytes(politik.toPath()), StandardCharsets.UTF_8)
                .replace("Hochwasser an der Leine", "Hochwasser sinkt").getBytes(StandardCharsets.UTF_8));
        // The page view is kept so the wait below sees when the refresh has replaced it.
        View before = flip.getChildAt(0);
        shadowOf(activity).clickMenuItem(R.id.menu_item_refresh);
        awaitTrue(() -> flip.getChildAt(0) != before);
        assertEquals(2, flip.getPageCount());
        // After the refresh the flip view stays on the page it showed, page 2.
        assertEquals("2", text(flip.getChildAt(0), R.id.currentPageCounter));
        swipe(flip, false);
        page = flip.getChildAt(0);
        assertEquals("1", text(page, R.id.currentPageCounter));
        assertTrue(Arrays.asList(texts(page)).contains("Hochwasser sinkt"));

        // The second row of page 1 is article 100002, so the pager gets position 1, and the app
        // records that node id as the one being read.
        page.findViewById(R.id.second_ressort_item).performClick();
        Intent article = shadowOf(app).getNextStartedActivity();
        assertEquals(ArticlePagerActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(1, article.getIntExtra("EXTRA_POSITION", -1));
        assertEquals("Politik", article.getStringExtra("EXTRA_ACTIONBAR_TITLE"));
        // The ressort passed on carries the articles of both pages, 3 + 1 = 4, with the title as
        // refreshed.
        Ressort ressort = article.getParcelableExtra("EXTRA_RESSORT");
        assertEquals(4, ressort.getArticles().size());
        assertEquals("Hochwasser sinkt", ressort.getArticles().get(0).getTitle());
        assertEquals("100004", ressort.getArticles().get(3).getArticleNodeId());
        assertEquals("100002", app.mTmpReadArticleNodeId);
    }

    @Test
    public void aRefreshMissingAPageOrLeftMidwayStillRebuildsTheRessort() throws Exception {
        RessortFlipActivity.openRessort("politik").withActionBarTitle("Politik").now(app);
        Activity activity = start(RessortFlipActivity.class, false);
        FlipView flip = activity.findViewById(R.id.flip_view);
        awaitTrue(() -> flip.getPageCount() == 2);

        // the second page can be had neither from the server nor from the cache: the first is shown
        File second = new File(server.dataDir(), "s3/ressorts/politik_2.json");
        // Its bytes are kept so the file can be put back for the second refresh.
        byte[] secondJson = Files.readAllBytes(second.toPath());
        Files.delete(second.toPath());
        // Deleting the cached copy as well leaves the refresh no fallback for the second page.
        Cache.getInstance(app).getFileFromCache(NewsCloudRESTClient.BASE_URL + "/ressorts/politik_2.json").delete();
        View before = flip.getChildAt(0);
        shadowOf(activity).clickMenuItem(R.id.menu_item_refresh);
        awaitTrue(() -> flip.getChildAt(0) != before);
        // With the second page missing, only the first page is rebuilt.
        assertEquals(1, flip.getPageCount());
        assertTrue(Arrays.asList(texts(flip.getChildAt(0))).contains("Hochwasser an der Leine"));

        // the screen is left while the next refresh fetches; back again, it shows both pages
        Files.write(second.toPath(), secondJson);
        // Holding the queue makes the refresh job wait until the screen has been paused.
        JobManager jobs = CustomApplication.getInstance().getJobManager();
        jobs.stop();
        View shown = flip.getChildAt(0);
        shadowOf(activity).clickMenuItem(R.id.menu_item_refresh);
        // The only screen this test started is paused while its refresh is still queued.
        controllers.get(0).pause();
        jobs.start();
        // The fetch runs and finishes while the screen is paused.
        awaitTrue(() -> jobs.count() == 0);
        // An extra wait lets whatever the finished job posts arrive before the screen resumes.
        pause(300);
        controllers.get(0).resume();
        // The rebuild shows only after resuming, with both pages again.
        awaitTrue(() -> flip.getChildAt(0) != shown && flip.getPageCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.noResultsText).getVisibility());
    }

    @Test
    public void ressortListFeedsTheTemplateAppendsTheNextPageAndOpensAnArticle() {
        RessortListActivity.openRessort("politik").withActionBarTitle("Politik").now(app);
        Activity activity = start(RessortListActivity.class, false);
        WebView webView = activity.findViewById(R.id.webview);
        // The list screen renders the ressort in a WebView from the packaged template.
        assertEquals("file:///android_asset/ressort.html", shadowOf(webView).getLastLoadedUrl());
        // The path is relative to the module directory the tests run in.
        assertTrue(new File("src/main/assets/ressort.html").isFile());

        // The page reaches the app through the JavaScript interface named "Ressort"; the test
        // calls its methods as the page would.
        RessortWebInterface bridge = (RessortWebInterface) shadowOf(webView).getJavascriptInterface("Ressort");
        bridge.templateReadyToLoadJSON();
        // The app answers through script: the first ressort JSON is handed over inline with
        // setJson(...).
        awaitTrue(() -> script(webView).startsWith("setJson("));
        assertTrue(script(webView).contains("Hochwasser an der Leine"));

        // A later page is asked for by its file name, and the app hands it back as a local file
        // path.
        bridge.loadNext("politik_2.json");
        awaitTrue(() -> script(webView).startsWith("addDownloadedJsonWithPath("));
        // The regex keeps the quoted argument, so "addDownloadedJsonWithPath('/a/b.json');"
        // becomes "/a/b.json".
        String path = script(webView).replaceAll(".*\\('(.*)'\\).*", "$1");
        assertTrue(new File(path).isFile());

        // Position 3 is the fourth article, which comes from the second page loaded just before.
        bridge.loadArticle(3);
        Intent article = shadowOf(app).getNextStartedActivity();
        assertEquals(ArticlePagerActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(3, article.getIntExtra("EXTRA_POSITION", -1));
        assertEquals("Politik", article.getStringExtra("EXTRA_ACTIONBAR_TITLE"));
        Ressort ressort = article.getParcelableExtra("EXTRA_RESSORT");
        assertEquals("Bürgerbüro öffnet länger", ressort.getArticles().get(3).getTitle());
    }

    @Test
    public void aFailedListRefreshCanBeRepeated() throws Exception {
        GlobalSettings.getInstance(app).setStartListEnabled(true);
        RessortListActivity.openRessort("politik").withActionBarTitle("Politik").now(app);
        Activity activity = start(RessortListActivity.class, false);
        WebView webView = activity.findViewById(R.id.webview);
        ((RessortWebInterface) shadowOf(webView).getJavascriptInterface("Ressort")).templateReadyToLoadJSON();
        awaitTrue(() -> script(webView).startsWith("setJson("));

        // the ressort can be had neither from the server nor from the cache, then again
        File politik = new File(server.dataDir(), "s3/ressorts/politik.json");
        // The content is kept so it can be served again, with a changed title, for the second
        // refresh.
        String json = new String(Files.readAllBytes(politik.toPath()), StandardCharsets.UTF_8);
        Files.delete(politik.toPath());
        // The cache entry for the list is keyed by the URL without ".json".
        Cache.getInstance(app).getFileFromCache(NewsCloudRESTClient.BASE_URL + "/ressorts/politik").delete();
        shadowOf(activity).clickMenuItem(R.id.menu_item_refresh);
        // A failed fetch is reported to the page as the single call downloadNotSuccessful().
        awaitTrue(() -> "downloadNotSuccessful();".equals(script(webView)));
        Files.write(politik.toPath(), json.replace("Hochwasser an der Leine", "Hochwasser sinkt").getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).clickMenuItem(R.id.menu_item_refresh);
        // The second refresh succeeds, and the changed title shows it came from the server rather
        // than an older copy.
        awaitTrue(() -> script(webView).startsWith("setJson(") && script(webView).contains("Hochwasser sinkt"));
    }

    @Test
    public void aRessortThatCannotBeHadIsReportedInBothForms() {
        // The expected text is formatted from the same resources as the app's message, with an
        // empty third argument.
        String message = app.getString(R.string.downloadFailed, app.getString(R.string.message_ressort), "");
        // The stub server has no ressort under this path.
        RessortFlipActivity.openRessort("nowhere").now(app);
        Activity flip = start(RessortFlipActivity.class, false);
        awaitTrue(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(message, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // With no ressort, the flip view gets no pages.
        assertEquals(0, ((FlipView) flip.findViewById(R.id.flip_view)).getPageCount());
        // Clearing the dialog lets the wait below see only the one the list screen shows.
        ShadowAlertDialog.reset();

        RessortListActivity.openRessort("nowhere").now(app);
        Activity list = start(RessortListActivity.class, false);
        WebView webView = list.findViewById(R.id.webview);
        ((RessortWebInterface) shadowOf(webView).getJavascriptInterface("Ressort")).templateReadyToLoadJSON();
        awaitTrue(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(message, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The list form also tells the page that the download failed.
        assertEquals("downloadNotSuccessful();", script(webView));
    }

    @Test
    public void searchShowsHitsOpensOneAndReportsNoHits() {
        // Resolving a search intent for the app's package proves the manifest routes searches to
        // SearchActivity.
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName());
        assertEquals(SearchActivity.class.getName(),
                app.getPackageManager().resolveActivity(search, 0).activityInfo.name);
        // The screen is built directly with the query extra, the way the system delivers a search,
        // not through start().
        controllers.add(Robolectric.buildActivity(SearchActivity.class,
                search.setClass(app, SearchActivity.class).putExtra(SearchManager.QUERY, "Hochwasser")).setup());
        Activity activity = (Activity) controllers.get(0).get();
        ListView list = activity.findViewById(android.R.id.list);
        TextView result = activity.findViewById(R.id.resultText);

        awaitTrue(() -> result.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        assertEquals("Treffer zu „Hochwasser“", result.getText().toString());
        // the header row comes first
        assertTrue(list.getAdapter().getCount() > 1);
        // Position 1 is the first hit, because position 0 is the header row.
        Article hit = (Article) list.getAdapter().getItem(1);
        assertTrue(hit.getTitle().contains("Hochwasser"));
        // Clicking list position 1 opens the article at position 0: the header's offset is taken
        // off.
        list.performItemClick(null, 1, 1);
        Intent article = shadowOf(app).getNextStartedActivity();
        assertEquals(ArticlePagerActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(0, article.getIntExtra("EXTRA_POSITION", -1));
        // The query becomes the title of the article screen.
        assertEquals("Hochwasser", article.getStringExtra("EXTRA_ACTIONBAR_TITLE"));

        EditText field = activity.findViewById(R.id.search_bar_text);
        field.setText("Zyxwv");
        // The keyboard's search action runs a new query with the field's text.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitTrue(() -> result.getText().toString().startsWith("Keine Treffer"));
        assertEquals("Keine Treffer zu „Zyxwv“ gefunden", result.getText().toString());
        // With no hits, only the header row is left.
        assertEquals(1, list.getAdapter().getCount());

        // the query can become a topic
        activity.findViewById(R.id.addTopicIcon).performClick();
        Intent topics = shadowOf(app).getNextStartedActivity();
        assertEquals(MyTopicsActivity.class.getName(), topics.getComponent().getClassName());
        assertEquals("Zyxwv", topics.getStringExtra(MyTopicsActivity.EXTRA_ADD_TOPIC));
    }

    @Test
    public void categoriesAreTickedReorderedAndTheOrderIsSavedAndKept() throws Exception {
        // The screen is made visible so its rows are laid out and touch coordinates land on them.
        Activity activity = start(CategoriesActivity.class, true);
        ListView list = activity.findViewById(R.id.categoriesList);
        // Child 0 is the header, so more than 3 children means the first three ressort rows are
        // there.
        awaitTrue(() -> list.getAdapter() != null && list.getChildCount() > 3);
        assertEquals(Arrays.asList("Politik", "Sport", "Kultur"), rowTitles(list).subList(0, 3));
        // Child 3 is the third row, Kultur, not yet ticked.
        assertFalse(((CheckBox) list.getChildAt(3).findViewById(R.id.active)).isChecked());

        ((CheckBox) list.getChildAt(3).findViewById(R.id.active)).performClick();
        // Sport is dragged at its handle above Politik
        View handle = list.getChildAt(2).findViewById(R.id.edit);
        // The events go to the list, so the points are taken in the list's coordinates.
        int[] at = center(list, handle);
        // The drag ends at the centre of child 1, the Politik row.
        int targetY = center(list, list.getChildAt(1))[1];
        touch(list, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // A move halfway between start and target comes before the move onto the target.
        touch(list, MotionEvent.ACTION_MOVE, at[0], (at[1] + targetY) / 2);
        touch(list, MotionEvent.ACTION_MOVE, at[0], targetY);
        touch(list, MotionEvent.ACTION_UP, at[0], targetY);
        idle();
        assertEquals(Arrays.asList("Sport", "Politik", "Kultur"), rowTitles(list).subList(0, 3));
        // The reorder marks the app's configuration as changed.
        assertTrue(app.mConfigurationChanged.get());

        // Running the settings service that the change started is what saves the new order and the
        // tick.
        assertTrue(runStartedSettingsService() > 0);
        List<Ressort> saved = CategoriesSettings.getInstance(app).getConfiguration();
        assertEquals("Sport", saved.get(0).getRessortTitle());
        assertEquals("Politik", saved.get(1).getRessortTitle());
        assertEquals("Kultur", saved.get(2).getRessortTitle());
        // The row ticked above, Kultur, is saved as active.
        assertTrue(saved.get(2).isActiveRessort());
        // the "Lesereporter" tile opens the reporter screen
        Ressort tile = saved.stream().filter(r -> "Lesereporter".equals(r.getRessortTitle())).findFirst().get();
        // The tile stores its intent as a URI string, which must resolve to the reporter screen.
        Intent reporter = Intent.parseUri(tile.getIntentToCast(), 0);
        assertEquals(ReporterActivity.class.getName(), app.getPackageManager().resolveActivity(reporter, 0).activityInfo.name);

        // opened again, the list merges the server's ressorts into the saved order
        controllers.remove(0).pause().stop().destroy();
        Activity again = start(CategoriesActivity.class, true);
        ListView list2 = again.findViewById(R.id.categoriesList);
        awaitTrue(() -> list2.getAdapter() != null && list2.getChildCount() > 3);
        assertEquals(Arrays.asList("Sport", "Politik", "Kultur"), rowTitles(list2).subList(0, 3));
        // Child 3 is Kultur again, which keeps its saved tick.
        assertTrue(((CheckBox) list2.getChildAt(3).findViewById(R.id.active)).isChecked());
    }

    @Test
    public void aTopicIsAddedToTheTopicsAndTheStartConfiguration() {
        Activity activity = start(MyTopicsActivity.class, true);
        ListView list = activity.findViewById(android.R.id.list);
        awaitTrue(() -> list.getAdapter() != null);

        EditText field = activity.findViewById(R.id.search_bar);
        // Entered in lower case, the topic is stored capitalised, as checked below.
        field.setText("hochwasser");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The field is cleared as soon as the topic is taken.
        assertEquals("", field.getText().toString());
        // The topic is saved in the background, so the test waits for it.
        awaitTrue(() -> !MyTopicSettings.getInstance(app).getTopics().isEmpty());
        // Lets the list take up the saved topic before it is read.
        idle();

        Ressort topic = MyTopicSettings.getInstance(app).getTopics().get(0);
        assertEquals("Hochwasser", topic.getSearchItem());
        // A topic's path is "Themen" and the search term joined by "|||".
        assertEquals("Themen|||Hochwasser", topic.getRessortPath());
        assertTrue(topic.isTopic() && topic.isShowTopic() && topic.isActiveRessort());
        // An added topic also becomes part of the category configuration.
        assertTrue(CategoriesSettings.getInstance(app).getConfiguration().contains(topic));
        assertEquals(1, list.getAdapter().getCount());
        // The row view is built straight from the adapter, so no layout is needed.
        assertEquals("Hochwasser", text(list.getAdapter().getView(0, null, list), R.id.categoryTitle));
    }

    @Test
    public void pausingTheTopicsScreenStopsNeitherItsLoadNorItsSave() {
        Ressort politik = new Ressort();
        politik.setRessortPath("politik");
        politik.setActive(true);
        // A saved configuration with one active ressort gives the topics screen something to load.
        CategoriesSettings.getInstance(app).saveConfiguration(new ArrayList<>(Arrays.asList(politik)));
        // paused before its topics are loaded, the screen still gets them
        List<Runnable> held = new ArrayList<>();
        // AsyncTasks are collected instead of run, so the screen's load is held back.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<MyTopicsActivity> controller = Robolectric.buildActivity(MyTopicsActivity.class).setup();
        controllers.add(controller);
        // The screen is paused before any held task has run.
        controller.pause();
        // Resetting restores the normal executor before the held tasks run.
        ShadowPausedAsyncTask.reset();
        // The held load runs while the screen is paused.
        held.forEach(Runnable::run);
        controller.resume();
        Activity activity = controller.get();
        ListView list = activity.findViewById(android.R.id.list);
        awaitTrue(() -> list.getAdapter() != null);

        // paused once the added topic is written but before the save reports: back tells of no
        // save in progress
        EditText field = activity.findViewById(R.id.search_bar);
        field.setText("hochwasser");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Polls every 20 ms, for at most 500 rounds (about 10 s), until the topic is written.
        for (int i = 0; i < 500 && MyTopicSettings.getInstance(app).getTopics().isEmpty(); i++) {
            pause(20);
        }
        // A short wait so the pause below falls after the write but before the save reports back.
        pause(100);
        // Pausing and resuming at this point must not leave a save marked as running.
        controller.pause().resume();
        idle();
        activity.onBackPressed();
        idle();
        // No dialog appears, so back found no save in progress.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theChosenFontSizeIsStoredAndShownAgain() throws Exception {
        Activity activity = start(FontActivity.class, false);
        CheckBox small = activity.findViewById(R.id.smallContainer).findViewById(R.id.active);
        CheckBox medium = activity.findViewById(R.id.mediumContainer).findViewById(R.id.active);
        CheckBox large = activity.findViewById(R.id.largeContainer).findViewById(R.id.active);
        // Medium is ticked when no size has been chosen.
        assertTrue(medium.isChecked());

        large.performClick();
        assertTrue(large.isChecked());
        assertFalse(small.isChecked() || medium.isChecked());
        assertTrue(runStartedSettingsService() > 0);
        // The large size is stored as zoom "22".
        assertEquals("22", GlobalSettings.getInstance(app).getCurrentZoom());

        // unticking the chosen size keeps it chosen
        large.performClick();
        assertTrue(large.isChecked());
        // The second click changes nothing, so no service is left started.
        assertNull(shadowOf(app).getNextStartedService());

        // A new screen reads the stored size back.
        Activity again = start(FontActivity.class, false);
        assertTrue(((CheckBox) again.findViewById(R.id.largeContainer).findViewById(R.id.active)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.mediumContainer).findViewById(R.id.active)).isChecked());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aReportWithAPhotoFromTheGalleryReachesTheServer() throws Exception {
        Activity activity = start(ReporterActivity.class, false);
        ((EditText) activity.findViewById(R.id.reporterMessage)).setText("Baum auf der Straße");
        ((EditText) activity.findViewById(R.id.reporterPhone)).setText("0511 123456");
        ((EditText) activity.findViewById(R.id.reporterEmail)).setText("leser@example.org");

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40 by 30 image compressed as JPEG at quality 90 stands for the picked photo.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Reading the picked URI from the content resolver yields these JPEG bytes.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        activity.findViewById(R.id.reporterGallery).performClick();
        // The gallery button asks for a photo through ACTION_GET_CONTENT and waits for a result.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The app copies the picked photo into a file and keeps that path on the application.
        String photoPath = app.currentPhotoPath;
        assertNotNull(photoPath);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reporterPhoto).getVisibility());
        // the preview is the photo decoded from its file at a quarter of its size
        BitmapDrawable preview = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.reporterPhoto)).getDrawable();
        // Decoded at a quarter of its size, the 40-pixel-wide photo gives a 10-pixel-wide preview.
        assertEquals(10, preview.getBitmap().getWidth());

        activity.findViewById(R.id.reporterSend).performClick();
        // The stub server stores each message it receives as a JSON file; this is the first one.
        File stored = new File(server.dataDir(), "mail/message_1.json");
        awaitTrue(() -> stored.isFile());
        JsonObject mail = JsonParser.parseString(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("Baum auf der Straße", mail.get("body").getAsString());
        assertEquals("0511 123456", mail.get("telefon").getAsString());
        assertEquals("leser@example.org", mail.get("email").getAsString());
        // The image field names the stored attachment, and its bytes must equal the picked JPEG.
        assertTrue(Arrays.equals(jpeg.toByteArray(),
                Files.readAllBytes(new File(server.dataDir(), "mail/" + mail.get("image").getAsString()).toPath())));

        // the loading dialog gives way to the thanks
        awaitTrue(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.reporter_sent)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // After a successful send, the photo path is cleared and its file is deleted.
        assertNull(app.currentPhotoPath);
        assertFalse(new File(photoPath).exists());
        assertEquals("", ((EditText) activity.findViewById(R.id.reporterMessage)).getText().toString());
    }

    @Test
    public void aReportWithoutMessageIsNotSent() {
        Activity activity = start(ReporterActivity.class, false);
        activity.findViewById(R.id.reporterSend).performClick();
        // An empty message sets an error on the message field.
        assertNotNull(((EditText) activity.findViewById(R.id.reporterMessage)).getError());
        // The wait gives any request time to reach the server before checking.
        pause(300);
        // No message reached the server, so it never created its mail folder.
        assertFalse(new File(server.dataDir(), "mail").exists());
    }

    /*------------------------------------------------------------------------------------------*/

    private Activity start(Class<? extends Activity> type, boolean visible) {
        // Takes the intent the app started last, which is consumed; a missing or different one is
        // replaced by a plain intent for the given screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            intent = new Intent(app, type);
        }
        // The screens take their fetch's event from onResume on; the queue waits for that, as a
        // network fetch outlasts the start of a screen.
        JobManager jobs = CustomApplication.getInstance().getJobManager();
        jobs.stop();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (visible) {
            // Only visible screens are attached to a window, so their views are laid out and can
            // take touches.
            controller.visible();
        }
        controllers.add(controller);
        // Restarted only after setup, so the fetch jobs queued during setup run once the screen
        // has resumed.
        jobs.start();
        // Runs the main looper's pending work so the screen's first views are in place.
        idle();
        return controller.get();
    }

    /** The script last run in the page. */
    private static String script(WebView webView) {
        // String.valueOf turns no script into "null", so callers can use startsWith and equals
        // without a null check.
        return String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
    }

    private static void swipe(View view, boolean up) {
        // Swiping up drags from y 400 to y 100 and swiping down drags from 100 to 400, always at x
        // 100, with a step at 250 between.
        int from = up ? 400 : 100;
        int to = up ? 100 : 400;
        touch(view, MotionEvent.ACTION_DOWN, 100, from);
        touch(view, MotionEvent.ACTION_MOVE, 100, (from + to) / 2);
        touch(view, MotionEvent.ACTION_MOVE, 100, to);
        touch(view, MotionEvent.ACTION_UP, 100, to);
        // Lets the flip view settle on its new page before the caller reads it.
        idle();
    }

    private static void touch(View view, int action, int x, int y) {
        // Down time and event time are the same instant; each event gets a new one.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is handed back to the pool once dispatched.
        event.recycle();
    }

    /** The centre of a descendant, in the coordinates of the view holding it. */
    private static int[] center(View parent, View child) {
        int[] p = new int[2];
        int[] c = new int[2];
        parent.getLocationInWindow(p);
        child.getLocationInWindow(c);
        // A parent at window (0, 100) and a 40 by 20 child at (20, 160) give (20 + 20, 60 + 10) =
        // (40, 70).
        return new int[]{c[0] - p[0] + child.getWidth() / 2, c[1] - p[1] + child.getHeight() / 2};
    }

    private static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Starts at child 1 so the header row in child 0 is left out.
        for (int i = 1; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.categoryTitle));
        }
        return titles;
    }

    /** The texts shown in a view tree. */
    private static String[] texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden views count here; only updatedShown limits itself to what is visible.
        collect(view, texts, false);
        return texts.toArray(new String[0]);
    }

    private static boolean updatedShown(View row) {
        List<String> texts = new ArrayList<>();
        collect(row, texts, true);
        // The mark counts only when the "Aktualisiert" label and every group holding it are
        // visible.
        return texts.contains("Aktualisiert");
    }

    private static void collect(View view, List<String> texts, boolean visibleOnly) {
        // A hidden group hides all its descendants, so the whole subtree is skipped.
        if (visibleOnly && view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Any TextView counts, including subclasses such as CheckBox.
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, visibleOnly);
            }
        }
    }
}
