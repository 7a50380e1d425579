/*
 * Main screen of the news app: it hosts the navigation drawer and the start page fragment, and
 * routes each drawer choice to a fragment, another activity or a background article fetch. Startup
 * runs in two stages: onCreate shows a loading overlay and starts the Sundown check, and only the
 * check's completion event goes on to onCreateAfterSundownCheck, which restores state and sets up
 * the drawer. Drawer choices pass through the Authenticator before onSelectionAllowed acts on
 * them. Articles opened from here are fetched by ArticleFetcherJob and come back as events tagged
 * with ID, after which ArticlePagerActivity is started. A pushed article URL is held in three
 * public fields until it is opened.
 */
package com.branetra.news;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.categories.CategoriesActivity;
import com.branetra.news.modules.download.DownloadsActivity;
import com.branetra.news.modules.epaper.ExternalEpaper;
import com.branetra.news.modules.favourites.FavouritesActivity;
import com.branetra.news.modules.font.FontActivity;
import com.branetra.news.modules.media.MediaCenterActivity;
import com.branetra.news.modules.navigation.NavigationDrawerFragment;
import com.branetra.news.modules.push.GCMActivity;
import com.branetra.news.modules.push.GCMIntentService;
import com.branetra.news.modules.reporter.ReporterActivity;
import com.branetra.news.modules.ressort.flip.RessortFlipActivity;
import com.branetra.news.modules.ressort.list.RessortListActivity;
import com.branetra.news.modules.search.SearchActivity;
import com.branetra.news.modules.start.event.OnChangeToFlipEvent;
import com.branetra.news.modules.start.event.OnChangeToListEvent;
import com.branetra.news.modules.start.event.OnNextTopTeaserSelectedEvent;
import com.branetra.news.modules.start.event.OnPreviousTopTeaserSelectedEvent;
import com.branetra.news.modules.start.flip.StartFlipFragment;
import com.branetra.news.modules.start.list.StartListFragment;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.modules.weather.WeatherActivity;
import com.branetra.news.services.DeletionService;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.ArticleFetcherJob;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.RessortFetcherTask;
import com.branetra.news.utils.debug.ViewServer;
import com.branetra.news.utils.network.NetworkUtils;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MainActivity extends DialogActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, NavigationItems {

    /**
     * Tag put on every ArticleFetcherJob queued by openArticle; the fetched-article handler drops
     * events carrying any other id, so fetches started elsewhere with other ids are not opened
     * here.
     */
    public static final int ID = -2;
    /**
     * Intent extra keys; ARG_RESSORT and ARG_ACTIONBAR_TITLE carry the fetched ressort and its
     * title to RessortFlipActivity in the gastro section.
     */
    public final static String ARG_RESSORT = "ARG_RESSORT";
    public final static String ARG_RESSORT_PATH = "ARG_RESSORT_PATH";
    public final static String ARG_ACTIONBAR_TITLE = "ARG_ACTIONBAR_TITLE";

    public static final int MAX_AGE_BEFORE_AUTO_REFRESH_IN_MINUTES = 15;

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Last screen title.
     */
    private CharSequence mTitle;

    /**
     * Shared job queue taken from the application object, used by openArticle to fetch articles
     * off the main thread.
     */
    private JobManager mJobManager;

    /**
     * Key for instance state
     */
    private static final String STATE_SECTION = "STATE_SECTION";
    /**
     * Set from the intent extra or restored state, and cleared only after the pushed article has
     * been started. The URL and UTM are restored with it.
     */
    public boolean shouldOpenPushedArticle = false;
    public String pushedArticleUrl = null;
    public String pushedUtm; // UTM parameters from the push message; kept until the corresponding article is opened

    /**
     * Currently selected navigation section
     */
    private int mSection = SECTION_START;

    /**
     * Last drawer position handed to onNavigationDrawerItemSelected.
     */
    private int mPosition;
    /**
     * Kept from onCreate because the restore work runs later, once the Sundown check has answered;
     * null on a fresh start.
     */
    private Bundle onCreateSavedInstanceState;

    private String infoAbout, mInfoAGB, mInfoDataPrivacy, mInfoImpress, mInfoHelp;

    /**
     * Loaded in onCreateAfterSundownCheck, so it stays null until the Sundown check has completed
     * without Sundown being active.
     */
    private GlobalSettings mSettings;

    /**
     * The search menu item, kept so onPause can collapse its expanded view.
     */
    private MenuItem mSearchItem;

    /**
     * Shows the header logo in place of the text title; does nothing when no action bar is
     * attached.
     */
    public void restoreActionBar(){

        ActionBar actionBar = getSupportActionBar();

        if(null != actionBar){
            //do custom titlebar stuff
            actionBar.setDisplayShowTitleEnabled(false);

            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setLogo(R.drawable.header_logo);
            actionBar.setDisplayUseLogoEnabled(true);
        }
    }

    /**
     * Does only the work that needs no Sundown result: content view, job manager, drawer fragment
     * lookup and starting the check. Everything else waits for onEventMainThread(OnCompleteEvent).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mJobManager = CustomApplication.getInstance().getJobManager();

        mTitle = getTitle();

        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // check whether app should be closed for Sundown
        SundownActivity.check();

        onCreateSavedInstanceState = savedInstanceState; // For further processing after Sundown check

        // Temporarily show loading spinner until check for Sundown
        // returns.
        showLoadingOverlay();
    }

    /**
     * Second half of startup. Restored values are read first so the drawer is set up on the saved
     * section; with no saved state mSection keeps SECTION_START. Tracking consent, push channel
     * activation and the deletion alarm follow, and last the launch intent is checked for a pushed
     * article URL.
     */
    private void onCreateAfterSundownCheck()
    {
        if(onCreateSavedInstanceState != null) {
            mSection = onCreateSavedInstanceState.getInt(STATE_SECTION);
            shouldOpenPushedArticle = onCreateSavedInstanceState.getBoolean("shouldOpenPushedArticle");
            pushedArticleUrl = onCreateSavedInstanceState.getString("pushedArticleUrl");
            pushedUtm = onCreateSavedInstanceState.getString("pushedUtm");
        }

        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, findViewById(R.id.drawer_layout), mSection);

        mSettings = GlobalSettings.getInstance(this);

        infoAbout = getString(R.string.infoAbout);
        mInfoAGB = getString(R.string.infoAGB);
        mInfoDataPrivacy = getString(R.string.infoDataPrivacy);
        mInfoImpress = getString(R.string.infoImpressum);
        mInfoHelp = getString(R.string.infoHelp);

        // At the first start the tracking consent is asked for; onAfterTrackingDialog follows it.
        if (mSettings.needsToDisplayTrackingDialog()) {
            createAdvancedTrackingDialog();
        }

        ViewServer.get(this).addWindow(this);

        // Activates the default push channels and arms the deletion service alarm every time
        // startup gets this far.
        GCMIntentService.startActionActivateDefaultChannels(this);
        DeletionService.setServiceAlarm(this, true);

        // A push-article extra is read only on a fresh start. After recreation the flag, URL and
        // UTM come from the saved state instead.
        if(onCreateSavedInstanceState == null){
            String articleUrl = getIntent().getStringExtra("EXTRA_ARTICLE_URL");
            if(!TextUtils.isEmpty(articleUrl)){
                shouldOpenPushedArticle = true;
                pushedArticleUrl = articleUrl;
                pushedUtm = getIntent().getStringExtra("EXTRA_UTM");
            }
        }
    }

    /**
     * Result of the Sundown check started in onCreate. When Sundown is active the overlay is
     * removed, SundownActivity is started and this activity finishes, so onCreateAfterSundownCheck
     * does not run and the drawer is not set up.
     */
    public void onEventMainThread(SundownActivity.CheckerJob.OnCompleteEvent event) {
        if (event.isSundownActive) {
            // Show Sundown info and terminate whole application
            // cleanly if user accepts info dialog.
            hideLoadingOverlay();
            startActivity(new Intent(this, SundownActivity.class));
            finish();
        } else onCreateAfterSundownCheck(); // Continue normal application startup
    }

    /**
     * Handles an article push arriving while this activity already exists. A missing or empty URL
     * leaves the pending push state untouched; a new URL replaces any earlier one not yet opened.
     * The start page's last-update time on the application is also zeroed.
     */
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        String articleUrl = intent.getStringExtra("EXTRA_ARTICLE_URL");
        if(!TextUtils.isEmpty(articleUrl)){
            shouldOpenPushedArticle = true;
            pushedArticleUrl = articleUrl;
            pushedUtm = intent.getStringExtra("EXTRA_UTM");

            ((CustomApplication)getApplication()).mStartPageLastUpdated = 0;
        }
    }

    /**
     * Opens the pending pushed article once the article section passes the Authenticator. Nothing
     * happens unless the flag is set and a URL is present.
     */
    public void openPushedArticle(){

        if(!shouldOpenPushedArticle || pushedArticleUrl == null) return;

        Authenticator.OnAuthenticationFinished callback = new Authenticator.OnAuthenticationFinished() {
            @Override
            public void onAllowed(Context context) {
                // The URL is checked again because this callback can run later, after the login
                // screen, when the fields may already have been cleared.
                if (pushedArticleUrl != null) {
                    Intent intent = new Intent(MainActivity.this, ArticlePagerActivity.class);
                    intent.putExtra("EXTRA_ARTICLE_URL", pushedArticleUrl);
                    intent.putExtra("EXTRA_UTM", pushedUtm);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    // The pending state is cleared only after the article activity has been
                    // started, so a push whose access is refused stays pending for a later call.
                    shouldOpenPushedArticle = false;
                    pushedArticleUrl = null;
                    pushedUtm = null;
                }
            }

            @Override
            public void onNotAllowed() {
                // Hands this same callback to the universal login screen together with the article
                // section.
                AuthActivity.openUniversalScreen(MainActivity.this, NavigationItems.SECTION_ARTICLE, this);
            }
        };
        Authenticator.getInstance(this).checkSection(NavigationItems.SECTION_ARTICLE, callback);
    }

    /**
     * Callback of the latest drawer selection; kept in a field because the SECTION_ABO case passes
     * it on to the subscription screen.
     */
    private Authenticator.OnAuthenticationFinished mCallback;

    /**
     * Clears the whole fragment back stack, then opens the chosen section. SECTION_START skips the
     * Authenticator and runs onAllowed at once. For SECTION_E_PAPER the external e-paper is tried
     * first; if ExternalEpaper.open returns false, position 5 goes through checkSection like any
     * other.
     */
    @Override
    public void onNavigationDrawerItemSelected(final int position) {

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStackImmediate pops at once, so the count drops on every pass and the loop ends
        // at zero.
        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }

        // update the main content by replacing fragments
        mPosition = position;
        mCallback = new Authenticator.OnAuthenticationFinished() {
            @Override
            public void onAllowed(Context context) {
                onSelectionAllowed(position, fragmentManager);
            }

            @Override
            public void onNotAllowed() {
                // On refusal the universal login screen is opened for this position with this
                // callback.
                AuthActivity.openUniversalScreen(MainActivity.this, position, this);
            }
        };

        if(position == SECTION_START)
        {
            mCallback.onAllowed(getApplicationContext());
        }
        else if( (position == SECTION_E_PAPER) && ExternalEpaper.open(this) ) {
            // External E-paper was opened. Do nothing.
        }
        else Authenticator.getInstance(this).checkSection(position,mCallback);
    }

    /**
     * Acts on a position that passed the access check. Start reuses the fragment already
     * registered under its tag or creates a new one; help and the info pages are fetched as
     * articles; most others start an activity and log a tracking view. Positions without a case,
     * such as SECTION_E_PAPER, change nothing here.
     */
    private void onSelectionAllowed(int position, final FragmentManager fragmentManager)
    {
        switch (position) {
            case SECTION_START:
                // The start page form follows the stored setting: list when enabled, flip
                // otherwise.
                if(GlobalSettings.getInstance(this).isStartListEnabled()) {
                    Fragment listFragment = fragmentManager.findFragmentByTag("startList");
                    if( listFragment == null )
                        listFragment = StartListFragment.newInstance(position);
                    fragmentManager.beginTransaction().replace(R.id.fragmentContainer, listFragment, "startList").commit();
                }
                else {
                    Fragment flipFragment = fragmentManager.findFragmentByTag("startFlip");
                    if( flipFragment == null )
                        flipFragment = StartFlipFragment.newInstance(position);
                    fragmentManager.beginTransaction().replace(R.id.fragmentContainer, flipFragment, "startFlip").commit();
                }
                break;

            case SECTION_CATEGORIES:
                startActivity(new Intent(MainActivity.this, CategoriesActivity.class));
                break;

            case SECTION_FAVOURITES:
                startActivity(new Intent(MainActivity.this, FavouritesActivity.class));
                TrackingUtils.getTracker(MainActivity.this).trackView(R.string.favourites);
                break;

            case SECTION_HELP:
                openArticle(getString(R.string.infoHelp), getString(R.string.menuItemHelp));
                break;

            case SECTION_GASTRO:
                final String gastroJSONFile = getString(R.string.gastroJSONFile);
                final String gastroRessort = getString(R.string.gastroRessort);

                // In list mode the gastro ressort file is handed to RessortListActivity directly;
                // in flip mode it is fetched first.
                if(GlobalSettings.getInstance(this).isStartListEnabled()) {
                    RessortListActivity.openRessort(gastroJSONFile)
                            .withActionBarTitle(getString(R.string.gastroHints))
                            .now(this);
                }
                else {
                    // Only oneFetched acts. A null ressort shows the download-failed dialog, with
                    // the offline note only when the device has no network; otherwise the ressort
                    // gets the gastro file as its path and is shown in RessortFlipActivity.
                    new RessortFetcherTask(this, new RessortFetcherTask.Callback() {
                        @Override
                        public void allFetched(List<Ressort> ressorts) {
                        }

                        @Override
                        public void oneFetched(Ressort ressort) {

                            if (ressort == null) {
                                if (NetworkUtils.getInstance(MainActivity.this).isOnline()) {
                                    openAlertDialog(R.string.title_info, R.string.downloadFailed,
                                            R.string.message_gastro, R.string.empty);
                                } else {
                                    openAlertDialog(R.string.title_info, R.string.downloadFailed,
                                            R.string.message_gastro, R.string.device_is_offline);
                                }
                            } else {
                                ressort.setRessortPath(gastroJSONFile);

                                Intent intent = new Intent(MainActivity.this, RessortFlipActivity.class);
                                intent.putExtra(ARG_RESSORT, ressort);
                                intent.putExtra(ARG_ACTIONBAR_TITLE, getString(R.string.gastroHints));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                startActivity(intent);
                            }
                        }
                    }, false).execute(gastroJSONFile);
                }

                break;

            case SECTION_OFFLINE:
                startActivity(new Intent(MainActivity.this, DownloadsActivity.class));
                TrackingUtils.getTracker(MainActivity.this).trackView(R.string.menuItemDownloads);
                break;

            case SECTION_FONT:
                startActivity(new Intent(MainActivity.this, FontActivity.class));
                break;

            case SECTION_MEDIA: {
                TrackingUtils.getTracker(MainActivity.this).trackView(R.string.mediaCenter);
                startActivity(new Intent(MainActivity.this, MediaCenterActivity.class));
            }
                break;

            case SECTION_REPORTER: {
                startActivity(new Intent(MainActivity.this, ReporterActivity.class));
                TrackingUtils.getTracker(MainActivity.this).trackView(R.string.reporter);
            }
                break;

            case SECTION_PUSH:

                startActivity(new Intent(MainActivity.this, GCMActivity.class));
                TrackingUtils.getTracker(MainActivity.this).trackView(R.string.push);

                break;

            case SECTION_ABO:
            {
                // The subscription screen is opened only with a network; offline, an info dialog
                // is shown instead.
                if (NetworkUtils.getInstance(this).isOnline()) {
                    AuthActivity.openMyAboScreen(this,mCallback);
                } else {
                    openAlertDialog(R.string.info, R.string.device_is_offline);
                }
            }
            break;

            case SECTION_WEATHER:
                startActivity(new Intent(MainActivity.this, WeatherActivity.class));
                TrackingUtils.getTracker(this).trackView(R.string.weather);
                break;

            case SECTION_ABOUT:
                openArticle(getString(R.string.infoAbout), getString(R.string.menuItemAbout));
                break;

            case SECTION_AGB:
                openArticle(getString(R.string.infoAGB),getString(R.string.menuItemAGB));
                break;

            case SECTION_DATA_PRIVACY:
                openArticle(getString(R.string.infoDataPrivacy),getString(R.string.menuItemDataPrivacy));
                break;

            case SECTION_IMPRESS:
                openArticle(getString(R.string.infoImpressum),getString(R.string.menuItemImpress));
                break;

            case SECTION_LIST:
                // Switches the start page between flip and list form.
                GlobalSettings.getInstance(this).setStartListEnabled(!GlobalSettings.getInstance(this).isStartListEnabled());
                // The matching onEventMainThread handler below replaces the start fragment with
                // the newly chosen form.
                EventBus.getDefault().post(GlobalSettings.getInstance(this).isStartListEnabled() ? new OnChangeToListEvent() : new OnChangeToFlipEvent());
                break;
        }
    }

    /**
     * Records the section now shown and sets its action bar title. Sections without a case,
     * including SECTION_START, get the app name.
     */
    public void onSectionAttached(int number) {
        mSection = number;

        switch (number) {

            case SECTION_ABO:
                mTitle = getString(R.string.my_abo_title);
                break;

            case SECTION_WEATHER:
                mTitle = getString(R.string.weather);
                break;

            case SECTION_CATEGORIES:
                mTitle = getString(R.string.menuItemSettings);
                break;

            case SECTION_HELP:
                mTitle = getString(R.string.help);
                break;

            case SECTION_E_PAPER:
                mTitle = getString(R.string.menuItemEPaper);
                break;

            case SECTION_GASTRO:
                mTitle = getString(R.string.gastroHints);
                break;

            case SECTION_OFFLINE:
                mTitle = getString(R.string.menuItemDownloads);
                break;

            case SECTION_IMPRESS:
                mTitle = getString(R.string.menuItemImpress);
                break;

            case SECTION_AGB:
                mTitle = getString(R.string.menuItemAGB);
                break;

            case SECTION_DATA_PRIVACY:
                mTitle = getString(R.string.menuItemDataPrivacy);
                break;

            case SECTION_ABOUT:
                mTitle = getString(R.string.menuItemAbout);
                break;

            case SECTION_REPORTER:
                mTitle = getString(R.string.reporter);
                break;

            case SECTION_MEDIA:
                mTitle = getString(R.string.mediaCenter);
                break;

            default:
                mTitle = getString(R.string.app_name);
                break;
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) actionBar.setTitle(mTitle);

    }

    /**
     * Inflates the menu and points the search view at the searchable configuration of
     * SearchActivity, kept expanded rather than shown as an icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        mSearchItem = menu.findItem(R.id.menu_item_search);
        // The action view is cast without a check, so the menu item must use the androidx
        // SearchView as its action view.
        SearchView searchView = (SearchView)mSearchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, SearchActivity.class)));
        searchView.setIconifiedByDefault(false);

        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only restore the action bar if the drawer is not showing.
            // Otherwise, let the drawer decide what to show in the action bar.
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Rebuilding the menu on each resume runs onCreateOptionsMenu again, so the action bar logo is
     * restored after returning from another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
    }

    /**
     * In the start section back goes first to the flip fragment: if exitEditMode reports that it
     * left edit mode, the press is used up. After the normal back handling, the home button is
     * disabled once the back stack is empty.
     */
    @Override
    public void onBackPressed() {
        if (mSection == SECTION_START) {
            Fragment flipFragment = getSupportFragmentManager().findFragmentByTag("startFlip");
            if (flipFragment instanceof StartFlipFragment && ((StartFlipFragment) flipFragment).exitEditMode()) return;
        }
        super.onBackPressed();

        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            getSupportActionBar().setHomeButtonEnabled(false);
        }
    }

    /**
     * The hardware menu key toggles the drawer outside the article section; the key is still
     * passed to the base class in every case.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mSection != SECTION_ARTICLE) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                mNavigationDrawerFragment.toggle();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keys here must match those read in onCreateAfterSundownCheck, so the section and any pending
     * push survive recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_SECTION,mSection);
        outState.putBoolean("shouldOpenPushedArticle", shouldOpenPushedArticle);
        outState.putString("pushedArticleUrl", pushedArticleUrl);
        outState.putString("pushedUtm", pushedUtm);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        ViewServer.get(this).removeWindow(this);
        super.onDestroy();
    }

    /**
     * Collapses the search view before leaving; mSearchItem is null until the menu has been
     * created.
     */
    @Override
    protected void onPause() {
        if(mSearchItem != null) mSearchItem.collapseActionView();
        super.onPause();
    }

    /**
     * Click handlers in the public void name(View) form that a layout's onClick attribute needs.
     * The next and previous handlers only post events for the start page's top teaser.
     */
    public void onItemSelected(View view) {
        // do nothing
    }

    public void onNextClicked(View view) {
        EventBus.getDefault().post(new OnNextTopTeaserSelectedEvent());
    }

    public void onPreviousClicked(View view) {
        EventBus.getDefault().post(new OnPreviousTopTeaserSelectedEvent());
    }

    /**
     * Opens the breaking-news article whose URL and text sit in TextViews under the clicked view's
     * root. The teaser is hidden at once, whatever the access check decides; the texts are read
     * only when access is granted, which still works because hiding a view keeps its text. The
     * text is then stored as the last opened breaking news.
     */
    public void onBreakingNewsClicked(View view)
    {
        final View rootView = view.getRootView();
        final TextView urlText = rootView.findViewById(R.id.articleURL);
        final TextView contentText = rootView.findViewById(R.id.breakingNewsText);

        Authenticator.getInstance(this).checkSection(NavigationItems.SECTION_ARTICLE, new Authenticator.OnAuthenticationFinished() {
            @Override
            public void onAllowed(Context context) {
                CharSequence articleUrl = urlText.getText();
                CharSequence articleTitle = contentText.getText();

                openArticle(articleUrl.toString(), articleTitle.toString());
                mSettings.setLastOpenedBreakingNews(contentText.getText().toString());
            }

            @Override
            public void onNotAllowed() {
                AuthActivity.openUniversalScreen(MainActivity.this, NavigationItems.SECTION_ARTICLE, this);
            }
        });

        // Hide breaking News label and corresponding short text
        rootView.findViewById(R.id.breakingsNewsTeaser).setVisibility(View.GONE);
        rootView.findViewById(R.id.breakingNewsContent).setVisibility(View.GONE);

        // If the former breaking news content is restored upon return from
        // opened article, then it should be retrieved from local
        // database and not from server, since the latter will not deliver
        // it anymore. We set a flag so that we the breaking news fragment
        // realizes that it needs to perform the retrieval from local
        // database in response to the configuration change.
        ((CustomApplication)getApplication()).mConfigurationChanged.set(true);

    }

    /**
     * Receives fetch results; only those tagged with ID, that is queued by openArticle, are
     * handled. A null article shows the download-failed dialog, with the offline note when there
     * is no network. Otherwise the article opens under the job's title or, if none was set, its
     * formatted ressort titles joined by spaces.
     */
    public void onEventMainThread(ArticleFetcherJob.OnArticleFetchedEvent event) {
        if (event.getId() != ID) {
            return;
        }

        if (event.getArticle() == null) {
            if (!NetworkUtils.getInstance(MainActivity.this).isOnline()) {
                openAlertDialog(R.string.title_info, R.string.downloadFailed, R.string.message_article, R.string.device_is_offline);
            } else {
                openAlertDialog(R.string.title_info, R.string.downloadFailed, R.string.message_article, R.string.empty);
            }
        } else {

            Intent intent = new Intent(MainActivity.this, ArticlePagerActivity.class);
            intent.putExtra("EXTRA_ARTICLE", event.getArticle());
            intent.putExtra("EXTRA_ACTIONBAR_TITLE", event.getTitle() == null ? MiscUtils.joiner(" ", event.getArticle().getFormattedRessortTitle(false)) : event.getTitle());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        }
    }

    /**
     * Queues a mid-priority fetch tagged with ID; the result arrives in
     * onEventMainThread(OnArticleFetchedEvent). Used for help, the info pages and breaking news.
     */
    private void openArticle(String url, String title) {
        ArticleFetcherJob fetcherJob = new ArticleFetcherJob(url, Priority.MID, ID, this);
        fetcherJob.setTitle(title);
        mJobManager.addJobInBackground(fetcherJob);
    }

    /**
     * Shows the flip start page, reusing the fragment under tag startFlip when one exists; the
     * list handler below does the same with startList.
     */
    public void onEventMainThread(OnChangeToFlipEvent event) {
        Fragment flipFragment = getSupportFragmentManager().findFragmentByTag("startFlip");
        if (flipFragment == null)
            flipFragment = StartFlipFragment.newInstance(SECTION_START);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, flipFragment, "startFlip").commit();
    }

    public void onEventMainThread(OnChangeToListEvent event) {
        Fragment listFragment = getSupportFragmentManager().findFragmentByTag("startList");
        if (listFragment == null)
            listFragment = StartListFragment.newInstance(SECTION_START);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, listFragment, "startList").commit();
    }

    /**
     * After the tracking consent dialog, an offline notice is scheduled 1500 ms later.
     */
    @Override
    protected void onAfterTrackingDialog() {
        super.onAfterTrackingDialog();
        openOfflineDialogIfOffline(1500);
    }

    /**
     * Network state is checked when the task runs, not when it is posted, so a connection made
     * within the delay means no dialog is shown.
     */
    private void openOfflineDialogIfOffline(int delay) {
        Runnable offlineTask = new Runnable() {
            @Override
            public void run() {
                if (!NetworkUtils.getInstance(MainActivity.this).isOnline()) {
                    openOfflineDialog(R.string.device_is_offline_complete, false);
                }
            }
        };

        Handler offlineHandler = new Handler();
        offlineHandler.postDelayed(offlineTask, delay);
    }
}
