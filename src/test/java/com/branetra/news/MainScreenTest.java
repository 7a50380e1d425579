/*
 * Drives MainActivity end to end under Robolectric against a StubServer started for each test.
 * Tests edit the server's data directory, deleting, creating or writing files, to shape its
 * answers. setUp clears the app's singletons by reflection and marks the first start done;
 * tearDown destroys every controller recorded in controllers and then stops the server. start
 * builds the activity and polls with waitFor until the flip page has pages and the top-teaser
 * pager exists. Helpers then find tiles by walking the view tree, read launched intents from the
 * application shadow, and click drawer rows by title.
 */
package com.branetra.news;

import static com.branetra.news.TestSupport.freshEventBus;
import static com.branetra.news.TestSupport.destroy;
import static com.branetra.news.TestSupport.firstStartDone;
import static com.branetra.news.TestSupport.idle;
import static com.branetra.news.TestSupport.reset;
import static com.branetra.news.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.branetra.auth.activity.AuthActivity;
import com.branetra.news.basic.views.CustomLoopViewPager;
import com.branetra.news.basic.views.DragContainer;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.categories.CategoriesActivity;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.download.DownloadsActivity;
import com.branetra.news.modules.favourites.FavouritesActivity;
import com.branetra.news.modules.font.FontActivity;
import com.branetra.news.modules.push.GCMActivity;
import com.branetra.news.modules.reporter.ReporterActivity;
import com.branetra.news.modules.ressort.flip.RessortFlipActivity;
import com.branetra.news.modules.start.list.StartListFragment;
import com.branetra.news.modules.start.list.StartWebInterface;
import com.branetra.news.modules.tutorial.TutorialActivity;
import com.branetra.news.modules.weather.WeatherActivity;
import com.branetra.news.utils.MiscUtils;
import com.branetra.stubs.StubServer;
import com.path.android.jobqueue.JobManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.flipview.FlipView;

/**
 * The main screen as the launcher starts it, against the stub server: sundown check, drawer, the
 * start page in flip and list form, top teasers, breaking news, edit mode and the first-start
 * tracking consent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainScreenTest {

    private StubServer server;
    private Context app;
    /**
     * Every activity a test builds is added here, so tearDown can destroy it even when an
     * assertion fails partway through.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        freshEventBus();
        app = RuntimeEnvironment.getApplication();
        // the app's singletons outlive a test: each test starts as a first start of its own app
        reset("instance", com.branetra.news.utils.MiscUtils.class, GlobalSettings.class, CategoriesSettings.class);
        reset("INSTANCE", com.branetra.news.utils.cache.Cache.class, com.branetra.news.modules.download.CachePreferences.class);
        reset("picasso", com.branetra.news.utils.cache.CustomPicasso.class);
        firstStartDone(app);
    }

    @After
    public void tearDown() {
        destroy(controllers);
        server.stop();
    }

    /**
     * Polls for up to 20 seconds of wall-clock time. Each round advances the main looper by 20 ms
     * of simulated time, tests the condition and sleeps 10 ms of real time, so work finishing on
     * other threads can arrive. The condition is checked before the deadline, so a condition that
     * becomes true in the last round still passes. fail throws and ends the loop on timeout.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    private MainActivity start() throws InterruptedException {
        // setup() runs the whole lifecycle up to visible before the wait begins.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(controller);
        final MainActivity activity = controller.get();
        waitFor("the start page", () -> pages(activity) > 0 && activity.findViewById(R.id.viewpagerTopTeasers) != null);
        return activity;
    }

    /**
     * Returns 0 while the flip view or its adapter is missing, so it can be polled before the
     * start fragment is attached.
     */
    private static int pages(MainActivity activity) {
        FlipView flip = activity.findViewById(R.id.flip_view);
        return flip == null || flip.getAdapter() == null ? 0 : flip.getPageCount();
    }

    /**
     * A tile's root is taken to be the parent of each tileTitle view, in tree order, across all
     * children of the flip view.
     */
    private static List<View> tiles(MainActivity activity) {
        List<View> tiles = new ArrayList<>();
        collect(activity.findViewById(R.id.flip_view), R.id.tileTitle, tiles);
        List<View> result = new ArrayList<>();
        for (View title : tiles) result.add((View) title.getParent());
        return result;
    }

    private static List<String> tileTitles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (View tile : tiles(activity)) titles.add(text(tile, R.id.tileTitle));
        return titles;
    }

    /**
     * Depth-first and pre-order, so the found list follows the layout's child order.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    /**
     * Takes one intent off the application's queue of started activities; returns null once the
     * queue is empty.
     */
    private Intent nextStarted() {
        return shadowOf((android.app.Application) app).getNextStartedActivity();
    }

    /**
     * Each round drains the whole queue and keeps the last intent whose component class matches.
     * Intents for other classes are consumed and lost. The one-element array lets the lambda hand
     * the result out.
     */
    private Intent waitForStarted(final Class<?> activity) throws InterruptedException {
        final Intent[] found = new Intent[1];
        waitFor(activity.getSimpleName(), () -> {
            for (Intent intent; (intent = nextStarted()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The row title is the part of the resource entry before the first '|'; for example, "A|b"
     * gives "A". The click uses the adapter position found by matching that title, not the section
     * index, because disabled sections are missing from the list and the positions shift.
     */
    private static void clickDrawer(MainActivity activity, int section) {
        ListView list = activity.findViewById(R.id.drawerList);
        String title = activity.getResources().getStringArray(R.array.navigation_drawer_items)[section].split("\\|")[0];
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // Reached only when no adapter item equals the title.
        fail("no drawer row " + title);
    }

    private static boolean drawerShows(MainActivity activity, String title) {
        ListView list = activity.findViewById(R.id.drawerList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) return true;
        }
        return false;
    }

    @Test
    public void startPageShowsTilesInTheSettingsOrderAndTheTopTeasers() throws Exception {
        // the user has put sport before politics
        Ressort sport = new Ressort("Sport", null, null, "sport");
        sport.setActive(true);
        Ressort politik = new Ressort("Politik", null, null, "politik");
        politik.setActive(true);
        List<Ressort> config = new ArrayList<>();
        // The list order is the tile order the start page must follow.
        config.add(sport);
        config.add(politik);
        CategoriesSettings.getInstance(app).saveConfiguration(config);

        MainActivity activity = start();

        // 3 rows of 2 tiles a page; the top teasers take half of the first page
        assertEquals(2, pages(activity));
        assertEquals(List.of("SPORT", "POLITIK", app.getString(R.string.regenRadarTitle)), tileTitles(activity));
        // a tile's headline is the first one the top teasers do not show
        assertEquals("Rat beschließt neuen Haushalt", text(tiles(activity).get(1), R.id.tileHeadline));

        CustomLoopViewPager pager = activity.findViewById(R.id.viewpagerTopTeasers);
        // With 3 teasers, previous from item 0 wraps to 2, and two next taps then go 2, 0, 1,
        // which are the positions asserted below.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        activity.findViewById(R.id.switchPrevious).performClick();
        idle();
        assertEquals("previous wraps to the last", 2, pager.getCurrentItem());
        activity.findViewById(R.id.switchNext).performClick();
        activity.findViewById(R.id.switchNext).performClick();
        idle();
        assertEquals("next wraps to the first", 1, pager.getCurrentItem());

        // a tap on a teaser opens the top teasers in the article pager at that article
        List<View> teaserTitles = new ArrayList<>();
        collect(pager, R.id.topTeaserArticleTitle, teaserTitles);
        View teaser = null;
        for (View title : teaserTitles) {
            // The clickable teaser root is the title's grandparent; only the teaser with this
            // headline is kept.
            if ("Handball: Recken gewinnen knapp".equals(((TextView) title).getText().toString())) teaser = (View) title.getParent().getParent();
        }
        assertNotNull(teaser);
        teaser.performClick();
        Intent article = waitForStarted(ArticlePagerActivity.class);
        // The intent carries the tapped teaser's index among the three, and the ressort it carries
        // holds all three articles.
        assertEquals(1, article.getIntExtra("EXTRA_POSITION", -1));
        assertEquals(3, ((Ressort) article.getParcelableExtra("EXTRA_RESSORT")).getArticles().size());

        // a ressort tile opens the ressort, the last page has the action tile and the tile adding more
        tiles(activity).get(0).performClick();
        Intent ressort = waitForStarted(RessortFlipActivity.class);
        assertEquals("sport", ((Ressort) ressort.getParcelableExtra(RessortFlipActivity.ARG_RESSORT)).getRessortPath());
        // the politik tile's ressort goes on with its second page once its first is shown
        tiles(activity).get(1).performClick();
        Intent politikTile = waitForStarted(RessortFlipActivity.class);
        // Jobs are held back while the ressort screen is built and only run after setup returns.
        JobManager jobs = CustomApplication.getInstance().getJobManager();
        jobs.stop();
        ActivityController<RessortFlipActivity> ressortFlip = Robolectric.buildActivity(RessortFlipActivity.class, politikTile).setup();
        controllers.add(ressortFlip);
        jobs.start();
        FlipView ressortPages = ressortFlip.get().findViewById(R.id.flip_view);
        // The second page exists only once its loading has finished, so the wait covers that
        // fetch.
        waitFor("the second page", () -> ressortPages.getPageCount() == 2);
        ressortPages.flipTo(1);
        ViewGroup firstOfSecondPage = ressortPages.getChildAt(0).findViewById(R.id.first_ressort_item).findViewById(R.id.ressortItemView);
        // Child 2 of the item view holds the headline compared here.
        assertEquals("Bürgerbüro öffnet länger", ((TextView) firstOfSecondPage.getChildAt(2)).getText().toString());
        ((FlipView) activity.findViewById(R.id.flip_view)).flipTo(1);
        // The second page of the start page holds only the reporter tile and the add tile.
        assertEquals(List.of(app.getString(R.string.lesereporterTitle), "+"), tileTitles(activity));
        tiles(activity).get(0).performClick();
        waitForStarted(ReporterActivity.class);
        tiles(activity).get(1).performClick();
        waitForStarted(CategoriesActivity.class);
    }

    @Test
    public void aFailedCategoryRequestKeepsTheSavedTilesAndTheImagesShareOnePicasso() throws Exception {
        Ressort sport = new Ressort("Sport", null, null, "sport");
        sport.setActive(true);
        Ressort politik = new Ressort("Politik", null, null, "politik");
        politik.setActive(true);
        CategoriesSettings.getInstance(app).saveConfiguration(new ArrayList<>(List.of(sport, politik)));
        // the server answers the category list with 404
        assertTrue(new File(server.dataDir(), "s3/flip/availableFlipRessorts.json").delete());
        // Picasso dispatcher threads are counted before start, so only threads appearing during
        // this test are compared.
        long picassos = picassoThreads();

        MainActivity activity = start();
        // Despite the 404, the first two tiles and the saved configuration keep the user's order.
        assertEquals(List.of("SPORT", "POLITIK"), tileTitles(activity).subList(0, 2));
        List<Ressort> saved = CategoriesSettings.getInstance(app).getConfiguration();
        assertEquals("sport", saved.get(0).getRessortPath());
        assertEquals("politik", saved.get(1).getRessortPath());
        // the tile and teaser images are loaded by one shared Picasso
        idle();
        // A difference above one would mean several dispatchers, and so several Picasso instances,
        // were created; zero also passes.
        assertTrue(picassoThreads() - picassos <= 1);
    }

    private static long picassoThreads() {
        // Counts live threads in the whole JVM by name, whatever created them.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> "Picasso-Dispatcher".equals(t.getName())).count();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void tilePicturesAreCroppedToTheTile() throws Exception {
        // politik's picture gets a red left edge; cropped to the narrower tile, it is cut off
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(64, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Columns 0 and 1 are red and the other 62 columns are blue.
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 40; y++) picture.setRGB(x, y, x < 2 ? 0xff0000 : 0x0000ff);
        }
        javax.imageio.ImageIO.write(picture, "png", new File(server.dataDir(), "s3/images/politik.png"));

        MainActivity activity = start();
        // Politik's tile comes first in the default order.
        android.widget.ImageView image = tiles(activity).get(0).findViewById(R.id.tileImage);
        waitFor("the picture", () -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
        // Cross-multiplies so the comparison stays in integers. For example, a 150 by 100 tile
        // gives 150*40=6000 < 100*64=6400, so the tile is narrower than 64:40.
        assertTrue("the tile is narrower than the picture", image.getWidth() * 40 < image.getHeight() * 64);
        // The left-edge pixel in the middle row must carry no red, so the two red columns were
        // cropped away.
        assertEquals(0, android.graphics.Color.red(shown.getPixel(0, shown.getHeight() / 2)));
    }

    @Test
    public void disabledDrawerSectionsAreKeptOverARestart() throws Exception {
        // Media is disabled and then enabled again; only favourites stays disabled.
        GlobalSettings.getInstance(app).addDisabledNavItem(NavigationItems.SECTION_MEDIA);
        GlobalSettings.getInstance(app).addDisabledNavItem(NavigationItems.SECTION_FAVOURITES);
        GlobalSettings.getInstance(app).removeDisabledNavItem(NavigationItems.SECTION_MEDIA);
        // a restart reads the settings from their file again
        ((java.util.Map<?, ?>) TestSupport.field(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache").get(null)).clear();
        // The cached GlobalSettings instance is dropped as well, so getInstance builds it again on
        // the freshly read preferences.
        reset("instance", GlobalSettings.class);

        MainActivity activity = start();
        assertTrue(drawerShows(activity, "Mediacenter"));
        assertFalse(drawerShows(activity, "Favoriten"));
    }

    @Test
    public void sundownShowsTheNoticeAndEndsTheMainScreen() throws Exception {
        // The presence of this file in the data directory makes the server report sundown.
        assertTrue(new File(server.dataDir(), "s3/SUNDOWN").createNewFile());
        // Only create() runs here, so the lifecycle stops before start and the check has not yet
        // answered.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        controllers.add(controller);
        MainActivity activity = controller.get();

        // until the check has answered the drawer leads nowhere
        clickDrawer(activity, NavigationItems.SECTION_FAVOURITES);
        assertNull(nextStarted());

        // The remaining lifecycle steps let the sundown check finish; the test then waits for the
        // activity to finish.
        controller.start().postCreate(null).resume().visible();
        waitFor("the end", activity::isFinishing);
        assertEquals(SundownActivity.class.getName(), nextStarted().getComponent().getClassName());
        // No fragment was ever placed in the container.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));

        SundownActivity sundown = Robolectric.buildActivity(SundownActivity.class).setup().get();
        // The primary action, called with a null view, opens the store listing, which is checked
        // by target package and data suffix.
        sundown.onPrimaryAction(null);
        Intent store = nextStarted();
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(store.getDataString().endsWith("id=" + app.getString(R.string.sundown_new_app_package_name)));
    }

    @Test
    public void withoutServerTheMainScreenStillStartsAndTellsTheStartPageFailed() throws Exception {
        // The server is stopped before the activity is built, so every request at startup fails.
        server.stop();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(controller);
        MainActivity activity = controller.get();
        // Builds the expected text the same way as the notice: downloadFailed is formatted with
        // the start-page name and an empty second argument.
        String message = String.format(app.getString(R.string.downloadFailed), app.getString(R.string.message_startpage), "");
        waitFor("the failure notice", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(shadowOf((AlertDialog) dialog).getMessage().toString());
        });
        assertFalse(activity.isFinishing());
        // The start flip fragment is still attached after the failure.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("startFlip"));
        // A new server is started because tearDown stops the server again.
        server = StubServer.start();
    }

    @Test
    public void eachDrawerSectionReachesItsScreen() throws Exception {
        GlobalSettings.getInstance(app).addDisabledNavItem(NavigationItems.SECTION_MEDIA);
        // Registers a fake installed e-paper app with a launcher activity, so the e-paper section
        // can resolve a launch intent.
        ApplicationInfo epaperInfo = new ApplicationInfo();
        epaperInfo.packageName = app.getString(R.string.epaper_package_name);
        PackageInfo epaper = new PackageInfo();
        epaper.packageName = epaperInfo.packageName;
        epaper.applicationInfo = epaperInfo;
        shadowOf(app.getPackageManager()).installPackage(epaper);
        ComponentName epaperMain = new ComponentName(epaper.packageName, epaper.packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(epaperMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(epaperMain, launcher);

        MainActivity activity = start();
        assertFalse("disabled sections are left out", drawerShows(activity, "Mediacenter"));
        assertTrue(drawerShows(activity, "Favoriten"));
        while (nextStarted() != null) ;

        // Each row pairs a drawer section with the activity it must start.
        Object[][] sections = {
                {NavigationItems.SECTION_CATEGORIES, CategoriesActivity.class},
                {NavigationItems.SECTION_FAVOURITES, FavouritesActivity.class},
                {NavigationItems.SECTION_REPORTER, ReporterActivity.class},
                {NavigationItems.SECTION_OFFLINE, DownloadsActivity.class},
                {NavigationItems.SECTION_PUSH, GCMActivity.class},
                {NavigationItems.SECTION_FONT, FontActivity.class},
        };
        for (Object[] section : sections) {
            clickDrawer(activity, (Integer) section[0]);
            waitForStarted((Class<?>) section[1]);
        }

        // Each info section opens an article whose node id, wrapped as article_<id>.json, must
        // equal the matching string resource; for example, an id x gives article_x.json.
        int[] infoSections = {NavigationItems.SECTION_HELP, NavigationItems.SECTION_IMPRESS, NavigationItems.SECTION_AGB,
                NavigationItems.SECTION_DATA_PRIVACY, NavigationItems.SECTION_ABOUT};
        int[] infoIds = {R.string.infoHelp, R.string.infoImpressum, R.string.infoAGB, R.string.infoDataPrivacy, R.string.infoAbout};
        for (int i = 0; i < infoSections.length; i++) {
            clickDrawer(activity, infoSections[i]);
            Article info = waitForStarted(ArticlePagerActivity.class).getParcelableExtra("EXTRA_ARTICLE");
            assertEquals(app.getString(infoIds[i]), "article_" + info.getArticleNodeId() + ".json");
        }

        clickDrawer(activity, NavigationItems.SECTION_GASTRO);
        Intent gastro = waitForStarted(RessortFlipActivity.class);
        // Gastro in flip form opens a RessortFlipActivity with the gastro path and the gastroHints
        // title.
        assertEquals("gastro", ((Ressort) gastro.getParcelableExtra(MainActivity.ARG_RESSORT)).getRessortPath());
        assertEquals(app.getString(R.string.gastroHints), gastro.getStringExtra(MainActivity.ARG_ACTIONBAR_TITLE));

        clickDrawer(activity, NavigationItems.SECTION_E_PAPER);
        idle();
        // The launched component must be exactly the fake app's launcher activity.
        assertEquals(epaperMain, nextStarted().getComponent());

        activity.findViewById(R.id.drawerWeather).performClick();
        waitForStarted(WeatherActivity.class);
        activity.findViewById(R.id.drawerAbo).performClick();
        waitForStarted(AuthActivity.class);

        // gastro follows the start page's form: in list form it is a web list
        GlobalSettings.getInstance(app).setStartListEnabled(true);
        clickDrawer(activity, NavigationItems.SECTION_GASTRO);
        // In list form the path travels as the ARG_PATH extra.
        assertEquals("gastro", waitForStarted(com.branetra.news.modules.ressort.list.RessortListActivity.class).getStringExtra("ARG_PATH"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void firstOpeningOfTheDrawerShowsTheMenuTutorialALaterOneDoesNot() throws Exception {
        // The static flag is set to false before start, so the test begins with no tutorial marked
        // open.
        MiscUtils.IS_TUTORIAL_OPEN = false;
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        while (nextStarted() != null) ;
        // opened without the slide, which Robolectric does not draw
        drawer.openDrawer(GravityCompat.START, false);
        Intent tutorial = waitForStarted(TutorialActivity.class);
        assertEquals(MiscUtils.TUTORIAL_MENU, tutorial.getIntExtra(TutorialActivity.EXTRA_TUTORIAL, -1));
        // The tutorial is built from the captured intent and closed with its close button before
        // the drawer is opened again.
        ActivityController<TutorialActivity> shown = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup();
        shown.get().findViewById(R.id.tutorialClose).performClick();
        shown.pause().stop().destroy();

        drawer.closeDrawer(GravityCompat.START, false);
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        // The second opening starts no activity at all.
        assertNull(nextStarted());
    }

    @Test
    public void listSectionSwitchesTheStartPageToListFormAndBack() throws Exception {
        MainActivity activity = start();

        // Picking the list section stores list form and puts StartListFragment into the container.
        clickDrawer(activity, NavigationItems.SECTION_LIST);
        idle();
        assertTrue(GlobalSettings.getInstance(app).isStartListEnabled());
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(list instanceof StartListFragment);
        WebView web = activity.findViewById(R.id.webview);
        assertEquals(app.getString(R.string.start_template), shadowOf(web).getLastLoadedUrl());

        // the page reports it is ready; the start data is handed to it as a file
        StartWebInterface bridge = (StartWebInterface) shadowOf(web).getJavascriptInterface("Start");
        bridge.templateReadyToLoadJSON();
        waitFor("the start data", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("addDownloadedJsonWithPath("));
        // Extracts the quoted argument; for example, addDownloadedJsonWithPath('/tmp/a.json')
        // gives /tmp/a.json.
        String path = shadowOf(web).getLastEvaluatedJavascript().replaceAll(".*\\('(.*)'\\).*", "$1");
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8").contains("Top-Themen"));
        // The position given by the page is passed on as EXTRA_POSITION.
        bridge.loadTopTeaserArticle("200001", 1);
        assertEquals(1, waitForStarted(ArticlePagerActivity.class).getIntExtra("EXTRA_POSITION", -1));
        // a ressort's article opens at its own place in the ressort
        bridge.loadArticle("100003", "Politik", "politik", 2);
        ActivityController<ArticlePagerActivity> article = Robolectric.buildActivity(ArticlePagerActivity.class,
                waitForStarted(ArticlePagerActivity.class)).setup();
        controllers.add(article);
        ViewPager pager = article.get().findViewById(R.id.pager);
        // The pager must come to rest at the position the bridge was given, 2.
        waitFor("the tapped article", () -> pager.getAdapter() != null && pager.getCurrentItem() == 2);

        // A second pick of the same section switches back to flip form and removes the list
        // fragment.
        clickDrawer(activity, NavigationItems.SECTION_LIST);
        waitFor("the flip page", () -> pages(activity) > 0);
        assertFalse(GlobalSettings.getInstance(app).isStartListEnabled());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("startFlip"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("startList"));
    }

    @Test
    public void aSecondRefreshOfTheListFormWhileOneRunsQueuesNothing() throws Exception {
        MainActivity activity = start();
        clickDrawer(activity, NavigationItems.SECTION_LIST);
        idle();
        WebView web = activity.findViewById(R.id.webview);
        ((StartWebInterface) shadowOf(web).getJavascriptInterface("Start")).templateReadyToLoadJSON();
        waitFor("the start data", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("addDownloadedJsonWithPath("));
        JobManager jobs = CustomApplication.getInstance().getJobManager();
        // Waiting until the initial jobs drain means the count below covers only the refresh.
        waitFor("the first fetches", () -> jobs.count() == 0);

        // two quick taps: one refresh, i.e. one job for the list and one for the flip form
        jobs.stop();
        shadowOf(activity).clickMenuItem(R.id.menu_item_refresh);
        shadowOf(activity).clickMenuItem(R.id.menu_item_refresh);
        waitFor("the refresh's jobs", () -> jobs.count() >= 2);
        // The pause gives a late duplicate job time to be queued before exactly 2 is asserted.
        Thread.sleep(300);
        assertEquals(2, jobs.count());
        // Restarted so the held jobs can still run before tearDown.
        jobs.start();
    }

    private static void touch(View container, float x, float y, int action) {
        // The down time and event time are the same instant; x and y are relative to the view the
        // event is sent to.
        long now = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    /** Moves the picked-up tile over the target tile and lets it go there. */
    private static void dropOn(DragContainer container, View target) {
        int[] origin = new int[2], at = new int[2];
        container.getLocationInWindow(origin);
        target.getLocationInWindow(at);
        // Target centre in container coordinates. For example, a container at (0,100) and a 180 by
        // 120 target at (180,300) give (270,260).
        float x = at[0] - origin[0] + target.getWidth() / 2f, y = at[1] - origin[1] + target.getHeight() / 2f;
        touch(container, x, y, MotionEvent.ACTION_MOVE);
        touch(container, x, y, MotionEvent.ACTION_UP);
    }

    @Test
    public void editModeMovesATileToAnotherPlaceAndBackEndsIt() throws Exception {
        MainActivity activity = start();
        String radar = app.getString(R.string.regenRadarTitle), reporter = app.getString(R.string.lesereporterTitle);
        // Without a saved configuration the order is politik, sport, then the radar tile.
        assertEquals(List.of("POLITIK", "SPORT", radar), tileTitles(activity));
        // The drag container is the flip view's parent and receives the touch events.
        DragContainer container = (DragContainer) activity.findViewById(R.id.flip_view).getParent();

        // a long press picks sport up; dropped on politics it takes that place, and the order is kept
        assertTrue(tiles(activity).get(1).performLongClick());
        dropOn(container, tiles(activity).get(0));
        assertEquals(List.of("SPORT", "POLITIK", radar), tileTitles(activity));
        List<Ressort> saved = CategoriesSettings.getInstance(app).getConfiguration();
        assertEquals("sport", saved.get(0).getRessortPath());
        assertEquals("politik", saved.get(1).getRessortPath());

        // over the lower edge to the next page; dropped on the tile adding more, which stays last
        assertTrue(tiles(activity).get(1).performLongClick());
        // A move 2 px above the container's bottom edge turns to the next page while the tile is
        // still held.
        touch(container, container.getWidth() / 2f, container.getHeight() - 2, MotionEvent.ACTION_MOVE);
        assertEquals(List.of(reporter, "+"), tileTitles(activity));
        dropOn(container, tiles(activity).get(1));
        // The dropped tile lands before the add tile, which stays last.
        assertEquals(List.of("POLITIK", "+"), tileTitles(activity));
        ((FlipView) activity.findViewById(R.id.flip_view)).flipTo(0);
        // The reporter tile moved up to fill the first page's free place.
        assertEquals(List.of("SPORT", radar, reporter), tileTitles(activity));

        // in the edit mode a tap opens nothing; Back ends it before it would leave
        while (nextStarted() != null) ;
        tiles(activity).get(0).performClick();
        idle();
        assertNull(nextStarted());
        // In edit mode, Back ends the mode and leaves the activity running, so the next tap opens
        // the ressort again.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        tiles(activity).get(0).performClick();
        waitForStarted(RessortFlipActivity.class);
    }

    @Test
    public void breakingNewsOpensItsArticleAndIsNotShownAgain() throws Exception {
        MainActivity activity = start();
        View box = activity.findViewById(R.id.breakingNewsContent);
        // The breaking-news box shows at first start with the server's headline.
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("Hochwasser: Innenstadt teilweise gesperrt", text(box, R.id.breakingNewsText));

        // The tap opens article 100001 and hides the box at once.
        box.performClick();
        Article article = waitForStarted(ArticlePagerActivity.class).getParcelableExtra("EXTRA_ARTICLE");
        assertEquals("100001", article.getArticleNodeId());
        assertEquals(View.GONE, box.getVisibility());

        // A new main screen keeps the same breaking news hidden.
        MainActivity again = start();
        assertEquals(View.GONE, again.findViewById(R.id.breakingNewsContent).getVisibility());
    }

    @Test
    public void firstStartAsksForTrackingConsentThenTellsWhenOffline() throws Exception {
        // Resetting the displayed flag makes the consent dialog appear at start.
        GlobalSettings.getInstance(app).trackingDialogDisplayed(false);
        start();
        AlertDialog consent = null;
        // Picks the last showing dialog that holds the tracking content view, whatever other
        // dialogs opened after it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.trackingContent) != null) consent = (AlertDialog) dialog;
        }
        assertNotNull("the consent is asked for", consent);

        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(GlobalSettings.getInstance(app).isTrackingEnabled());
        assertFalse(GlobalSettings.getInstance(app).needsToDisplayTrackingDialog());
        // The latest dialog after the acceptance is taken to be the thank-you dialog.
        AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no active network, the device counts as offline from here on.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // the offline notice keeps quiet in the first two minutes after launch
        ((CustomApplication) app).mLastOfflineDialogShown = org.joda.time.DateTime.now().minusMinutes(3);
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The main looper is advanced 1600 ms before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        // The offline dialog's message must equal the device_is_offline_complete string.
        assertEquals(app.getString(R.string.device_is_offline_complete), shadowOf(offline).getMessage().toString());
    }
}
