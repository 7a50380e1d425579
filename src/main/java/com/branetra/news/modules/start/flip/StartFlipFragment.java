/*
 * Shows the start screen as a FlipView of pages of ressort tiles, with the top teasers and
 * breaking news on the first page. Start data is requested through fetchPages, which enqueues a
 * StartDataFetcherJob. The result comes back as an OnStartDataFetchedEvent on the main thread
 * while the fragment is registered between onStart and onStop, and createPages turns it into pages
 * that go to a new StartFlipAdapter. fetchPages returns early while mIsRefreshing is set. The JSON
 * of the last result and the ressort configuration are saved, so a restore can rebuild pages
 * without a download. A connectivity receiver, onResume and the refresh menu item can each start a
 * new fetch.
 */
package com.branetra.news.modules.start.flip;

import android.app.Activity;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.MainActivity;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.DragContainer;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.model.StartData;
import com.branetra.news.model.StartPage;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.start.event.OnChangeToListEvent;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.modules.tutorial.TutorialSettings;
import com.branetra.news.utils.DisplayUtils;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.StartDataFetcherJob;
import com.branetra.news.utils.network.NetworkBroadcastReceiver;
import com.branetra.news.utils.network.NetworkUtils;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

import se.emilsjolander.flipview.FlipView;
import se.emilsjolander.flipview.OverFlipMode;

/**
 * Start screen as flip box element. The overview contains a FlipView,
 * displaying pages of ressort tiles and the top teasers.
 */
public class StartFlipFragment extends WebFragment implements FlipView.OnFlipListener, FlipView.OnOverFlipListener {

    private static final String TAG = StartFlipFragment.class.getSimpleName();

    /**
     * Bundle keys for the last start data JSON and the ressort configuration, written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_JSON   = "STATE_JSON";
    private static final String STATE_CONFIG = "STATE_CONFIG";

    /**
     * Argument key for the navigation drawer section number, set by newInstance and read in
     * onAttach.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    private FlipView                    mFlipView;
    private StartFlipAdapter            mPagesAdapter;
    private JobManager                  mJobManager;
    private LoadingBroadcastReceiver    mNetworkBroadcastReceiver;

    /**
     * Copy of the user's ressort configuration; createPages walks it in order to choose and sort
     * the tiles, so it must be set before createPages runs.
     */
    private ArrayList<Ressort>          mConfiguration;
    private ArrayList<StartPage>        mStartPages;
    private StartData                   mStartData;

    /**
     * Titles of the top teaser articles, rebuilt by createPages when top teasers exist and passed
     * to each new StartFlipAdapter.
     */
    private List<String>                mUsedArticleTitles = new ArrayList<String>();
    /**
     * JSON of the last fetched StartData; it is null while a fetch is pending, which makes a
     * restore from saved state trigger a new fetch.
     */
    private String                      mStartJson;
    /**
     * Position of the page now shown, updated in onFlippedToPage and used by the drag edge handler
     * to pick the neighbour page.
     */
    private int                         mCurrentPage = 0;

    private DragContainer               dragContainer;

    /**
     * Set while a start data job is pending; the result handler and onResume clear it.
     */
    private AtomicBoolean               mIsRefreshing = new AtomicBoolean(false);

    /**
     * Create a new fragment.
     * 
     * @param sectionNumber
     *            Navigation drawer section number
     * @return A new fragment with the given arguments set.
     */
    public static StartFlipFragment newInstance(int sectionNumber) {
        
        StartFlipFragment fragment = new StartFlipFragment();
        
        // The section number travels in the arguments so it is still there when the fragment is
        // recreated.
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        
        return fragment;
    }

    /**
     * Register action bar at {@link MainActivity}.
     * @param activity
     *            The calling activity instance
     */
    @Override
    public void onAttach(Activity activity) {
    
        super.onAttach(activity);
        
        // When the start list is enabled in GlobalSettings, an OnChangeToListEvent is posted
        // before the section is reported to MainActivity.
        if (GlobalSettings.getInstance(getActivity()).isStartListEnabled()) {
            EventBus.getDefault().post(new OnChangeToListEvent());
        } 
        
        ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    /**
     * Add options menu, retain instance and check for saved instance.
     * @param savedInstanceState
     *            The saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    
        super.onCreate(savedInstanceState);
        
        setHasOptionsMenu(true);
        // The instance is retained across configuration changes, so fields such as the pages and
        // the refresh flag survive while the view is recreated.
        setRetainInstance(true);

        mJobManager = CustomApplication.getInstance().getJobManager();

        // On restore, pages are rebuilt from the saved JSON, and splitToPages falls back to a
        // high-priority fetch when that JSON parses to null. On first creation mFlipView is still
        // null here, so setupPagesAdapter returns early and onViewCreated sets the adapter later.
        if (savedInstanceState != null) {
            mStartJson = savedInstanceState.getString(STATE_JSON);
            mConfiguration = savedInstanceState.getParcelableArrayList(STATE_CONFIG);
            splitToPages(mStartJson);
        } else {
            fetchPages(true);
        }
    }

    /**
     * Inflate fragment layout.
     * @param inflater Layout inflater instance
     * @param container Parent container
     * @param savedInstanceState Saved instance state
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
        View view = inflater.inflate(R.layout.fragment_start_flip, container, false);
        initFlipView(view);
        // The inflated root must be a DragContainer; it routes missed drops and edge drags to the
        // handlers below.
        dragContainer = (DragContainer) view;
        dragContainer.setDropMissListener(new DragContainer.DropMissListener() {
            @Override
            public void onDropMiss(View view) {
                // Drops that land outside any target are forwarded only when both an adapter and
                // its listener exist.
                if(mPagesAdapter != null && mPagesAdapter.dropMissListener != null){
                    mPagesAdapter.dropMissListener.onDropMiss(view);
                }
            }
        });
        dragContainer.setDragOverEdgeListener(new DragContainer.DragOverEdgeListener() {
            @Override
            public boolean onDragOverEdge(View view, int edge) {
                // While a drag-triggered flip is in progress, edge events are consumed without
                // flipping again; onFlippedToPage releases the lock 500 ms after the flip lands.
                if(lockDragFlip){
                    return true;
                }
                // The top edge flips to the previous page, the bottom edge to the next one
                if(edge == DragContainer.EDGE_TOP){
                    if(mCurrentPage > 0){
                        lockDragFlip = true;
                        mFlipView.smoothFlipTo(mCurrentPage-1);
                    }
                    return true;
                }else if(edge == DragContainer.EDGE_BOTTOM){
                    // Example: with 3 pages and mCurrentPage 2, the bottom edge does not flip
                    // because 2 is not below 3 - 1, yet the edge is still reported as handled.
                    if(mCurrentPage < mFlipView.getPageCount()-1){
                        lockDragFlip = true;
                        mFlipView.smoothFlipTo(mCurrentPage+1);
                    }
                    return true;
                }
                // Edges other than top and bottom are left unhandled.
                return false;
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaches an adapter once the view exists, using pages loaded earlier if there are any.
        setupPagesAdapter();
    }
    
    /**
     * Register event bus.
     */
    @Override
    public void onStart() {
    
        super.onStart();
        // Registration lasts from onStart to onStop, so start data results posted while the
        // fragment is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    /**
     * Unregister event bus.
     */
    @Override
    public void onStop() {
    
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
    
        super.onResume();
        // A new receiver is registered on each resume and unregistered in onPause, so connectivity
        // changes only trigger loads while the fragment is resumed.
        mNetworkBroadcastReceiver = new LoadingBroadcastReceiver();
        getActivity().registerReceiver(mNetworkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        CustomApplication application = ((CustomApplication) getActivity().getApplication());
        
        // The refresh flag is cleared here, so the checks below and the receiver can start a fetch
        // even if one was marked pending before the pause.
        mIsRefreshing.set(false);
        
        // A reload runs when the configuration-changed flag is set or the last successful load is
        // more than MAX_AGE_BEFORE_AUTO_REFRESH_IN_MINUTES old; it is high priority only when the
        // flag is set.
        if (application.mConfigurationChanged.get() || new DateTime(application.mStartPageLastUpdated).plusMinutes(MainActivity.MAX_AGE_BEFORE_AUTO_REFRESH_IN_MINUTES).isBeforeNow()) {
            ((DialogActionBarActivity) getActivity()).showLoadingOverlay(R.string.info, R.string.sync_data_message);
            fetchPages(application.mConfigurationChanged.get());
        }
        TrackingUtils.getTracker(getActivity()).trackView(R.string.tracking_view_startFlip);
    }

    private void initFlipView(View view) {
    
        mFlipView = (FlipView) view.findViewById(R.id.flip_view);
        mFlipView.setOnFlipListener(this);
        mFlipView.peakNext(false);
        mFlipView.setOverFlipMode(OverFlipMode.GLOW);
        mFlipView.setOnOverFlipListener(this);
        // The progress indicator is shown while the FlipView has no adapter or no pages.
        mFlipView.setEmptyView(view.findViewById(R.id.progressIndicator));
    }

    /**
     * Update the background action bar drawable.
     * @param savedInstanceState
     *            Saved instance state
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    
        super.onActivityCreated(savedInstanceState);
        ((DialogActionBarActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.cab_background_top_newscope));
    }

    /**
     * Add menu layout to existing menu actions.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    
        inflater.inflate(R.menu.start_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Open refresh dialog or load data from server if user wants a refresh.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    
        int id = item.getItemId();
        if (id == R.id.menu_item_refresh) {

            // Refresh hands over to the list screen when that mode is enabled; otherwise, if no
            // fetch is pending, it shows the offline dialog or starts a high-priority fetch.
            if (GlobalSettings.getInstance(getActivity()).isStartListEnabled()) {
                System.gc();
                EventBus.getDefault().post(new OnChangeToListEvent());
            } else if (!mIsRefreshing.get()) {
                if (!NetworkUtils.getInstance(getActivity()).isOnline()) {
                    ((DialogActionBarActivity) getActivity()).openOfflineDialog(R.string.device_is_offline_complete, true);
                } else {
                    ((DialogActionBarActivity) getActivity()).showLoadingOverlay(R.string.info, R.string.sync_data_message);
                    fetchPages(true);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cache last shown page.
     */
    @Override
    public void onFlippedToPage(FlipView v, int position, long id) {
    
        // The drag lock is released after 500 ms, so a drag still held at an edge does not flip
        // again straight away.
        mCurrentPage = position;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lockDragFlip = false;
            }
        },500);
    }
    
    @Override
    public void onPause() {
    
        // Pairs with the registration in onResume; the field is nulled and a new receiver is made
        // on the next resume.
        getActivity().unregisterReceiver(mNetworkBroadcastReceiver);
        mNetworkBroadcastReceiver = null;
        // Any edit mode in the adapter is ended before the fragment pauses.
        exitEditMode();
        super.onPause();
    }

    public boolean exitEditMode() {
        // Returns false when no adapter exists, otherwise whatever the adapter reports.
        return mPagesAdapter != null && mPagesAdapter.exitEditMode();
    }

    /**
     * Save all necessary data for restoring the fragment.
     * @param outState
     *            Outstate bundle instance
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    
        // mStartJson is null while a fetch is pending, and in that case the restore path fetches
        // again.
        outState.putString(STATE_JSON, mStartJson);
        outState.putParcelableArrayList(STATE_CONFIG, mConfiguration);
        super.onSaveInstanceState(outState);
    }

    /**
     * Create {@link StartPage}s from JSON string.
     * @param json
     *            The previously loaded start data
     */
    private void splitToPages(String json) {

        Gson gson = new Gson();
        // Gson returns null for a null JSON string, which sends that case into the fetch branch.
        StartData startData = gson.fromJson(json, StartData.class);

        if (startData == null) {
            ((DialogActionBarActivity) getActivity()).showLoadingOverlay();
            fetchPages(true);
        } else {
            mStartPages = createPages(startData);
            setupPagesAdapter();
        }
    }

    /**
     * Fetch start data (JSON) from the server.
     * @param isPriority If the job is a priority job
     */
    private void fetchPages(boolean isPriority) {
        
        // No second job is queued until the result handler or onResume clears the flag.
        if(mIsRefreshing.get()){
            return;
        }
        
        mIsRefreshing.set(true);
        // With the JSON cleared, a state save during the fetch stores no old data.
        mStartJson = null;
        EventBus.clearCaches();
        // The job runs in the background and reports through OnStartDataFetchedEvent, handled in
        // onEventMainThread; a forced load uses high priority, otherwise medium.
        mJobManager.addJobInBackground(new StartDataFetcherJob(StartDataFetcherJob.FLIP_DATA, isPriority ? Priority.HIGH : Priority.MID, getActivity()));
    }

    /**
     * Setup the pages adapter for the flip view.
     */
    private void setupPagesAdapter() {

        // Called from onViewCreated and after new pages arrive; before the view exists or after
        // detach it does nothing, and a later call sets the adapter.
        if (getActivity() == null || mFlipView == null) {
            return;
        }

        if (mStartPages == null) {
            // Without pages, no adapter is set.
            mFlipView.setAdapter(null);
        } else {
            // A new adapter is built on each call, with the current pages and used titles.
            mPagesAdapter = new StartFlipAdapter(this, mStartPages, mUsedArticleTitles);
            mFlipView.setAdapter(mPagesAdapter);
            // The home tutorial is opened 1500 ms later, and only until it has been shown once.
            if(!TutorialSettings.getInstance(getActivity()).didShowTutorial(MiscUtils.TUTORIAL_HOME)) {
                MiscUtils.getInstance(getActivity()).openTutorialScreen(MiscUtils.TUTORIAL_HOME, new Handler(), 1500);
            }
        }
    }

    /**
     * Create all {@link StartPage}s from the start data.
     * @param startData
     *            Data for all teasers and top teasers
     * @return Array list of all elements for paging
     */
    private ArrayList<StartPage> createPages(StartData startData) {

        List<Ressort> allRessorts = startData.getRessorts();
        List<Ressort> topics = startData.getTopics();

        /* Fill and sort ressorts */
        List<Ressort> ressorts = new ArrayList<Ressort>();
        // Tiles follow the order of mConfiguration, and only active entries are used. Action tiles
        // are taken as configured. A topic is replaced by the fetched topic equal to it and marked
        // as topic, or kept as configured if none matches. Other ressorts are taken from the
        // fetched list and dropped when absent there. Matching goes through indexOf, so it uses
        // Ressort.equals.
        for (Ressort ressort : mConfiguration) {
            if (ressort.isActiveRessort()) {
                if (ressort.isActionTile()) {
                    ressorts.add(ressort);
                } else {
                    if (ressort.isTopic()) {
                        int index = topics.indexOf(ressort);
                        if (index != -1) {
                            Ressort top = topics.get(index);
                            top.setTopic(true);
                            ressorts.add(top);
                        } else {
                            ressorts.add(ressort);
                        }
                    } else {
                        int index = allRessorts.indexOf(ressort);
                        if (index != -1) {
                            ressorts.add(allRessorts.get(index));
                        }
                    }
                }
            }
        }

        // An add-more tile always ends the tile list, so there is at least one tile.
        Ressort addMoreTile = new Ressort();
        addMoreTile.setActive(true);
        addMoreTile.setAddMoreTile(true);
        ressorts.add(addMoreTile);
        
        // Each page holds two tiles per flip row; with 3 rows, pageSize is 6.
        int pageSize = DisplayUtils.getFlipRowCount(getActivity()) * 2;

        Ressort top = startData.getTopTeasers();

        // The titles of the top teaser articles are collected for the adapter.
        if (top != null) {
            mUsedArticleTitles = new ArrayList<String>();
            for (Article article : top.getArticles()) {
                mUsedArticleTitles.add(article.getTitle());
            }
        }

        // The top teasers take half of the first page
        int firstPageSize = top != null ? pageSize / 2 : pageSize;
        
        List<Ressort> pageRessorts = new ArrayList<Ressort>();

        // Example: with pageSize 6, top teasers present and 10 tiles, the first page gets 3 tiles
        // and the rest make pages of 6 and 1, giving 3 pages.
        for (int i = 0; i < firstPageSize && !ressorts.isEmpty(); i++) {
            pageRessorts.add(ressorts.remove(0));
        }

        ArrayList<StartPage> pages = new ArrayList<StartPage>();
        // The first page is always created and carries the top teasers and breaking news, even
        // when it gets no tiles.
        pages.add(new StartPage(pageRessorts, top, startData.getBreakingNews()));
        
        // The remaining tiles fill full pages in order; the last page may be partial.
        while (!ressorts.isEmpty()) {
            pageRessorts.clear();
            for (int i = 0; i < pageSize && !ressorts.isEmpty(); i++) {
                pageRessorts.add(ressorts.remove(0));
            }
            StartPage page = new StartPage(pageRessorts);
            pages.add(page);
        }
        return pages;
    }
    
    /**
     * Remove all event cache objects.
     */
    @Override
    public void onDestroy() {
    
        EventBus.clearCaches();
        super.onDestroy();
    }

    /**
     * Retrieve start data from job result.
     * @param event Result of the start data job
     */
    public void onEventMainThread(StartDataFetcherJob.OnStartDataFetchedEvent event) {

        final FragmentActivity activity = getActivity();

        // Only flip data results are handled; results for other screens and results that arrive
        // after detach are ignored.
        if (activity != null && event.isFlip()) {
            // Check if online
            CustomApplication application = (CustomApplication) activity.getApplication();
            boolean isOnline = NetworkUtils.getInstance(activity).isOnline();
            // The configuration-changed flag is set while offline, so the next resume or
            // connectivity event retries the load.
            application.mConfigurationChanged.set(!isOnline);

            // Create copy of ressorts
            mConfiguration = new ArrayList<Ressort>();
            // The configuration is copied when the result arrives, so createPages uses the user's
            // current ressort selection.
            mConfiguration.addAll(CategoriesSettings.getInstance(activity).getConfiguration());

            // The flag is cleared before the outcome is known, so a failed load can be retried.
            mIsRefreshing.set(false);
            
            // A null result means the job failed: the overlay is closed and an alert is shown,
            // with an offline note when the device is offline.
            if (event.getStartData() == null) {
                // failure
                DialogActionBarActivity dialogActivity = (DialogActionBarActivity) activity;
                dialogActivity.hideLoadingOverlay();
                dialogActivity.openAlertDialog(R.string.title_info, 
                                               R.string.downloadFailed, 
                                               R.string.message_startpage, 
                                               !isOnline ? R.string.device_is_offline : R.string.empty);
            } else {
                mStartData = event.getStartData();
                // Kept for onSaveInstanceState, so a restore rebuilds the pages without a download.
                mStartJson = new Gson().toJson(mStartData);
                ArrayList<StartPage> pages = createPages(mStartData);
                if (pages.isEmpty()) {
                    DialogActionBarActivity dialogActivity = (DialogActionBarActivity) activity;
                    dialogActivity.hideLoadingOverlay();
                    dialogActivity.openAlertDialog(R.string.title_info, 
                                                   R.string.downloadFailed, 
                                                   R.string.message_startpage, 
                                                   R.string.empty);
                } else {
                    mStartPages = pages;
                    // The event is already delivered on the main thread, so runOnUiThread runs
                    // this block at once.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            
                            setupPagesAdapter();

                            ((DialogActionBarActivity) activity).hideLoadingOverlay();
                        }
                    });

                    // The success time feeds the age check in onResume.
                    application.mStartPageLastUpdated = DateTime.now().getMillis();
                    // MainActivity is asked to open a pushed article after the pages are set.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).openPushedArticle();
                    }
                }
            }
        }
    }
    
    public void startDrag(View dragView){
        // dragContainer is set in onCreateView, so this needs the view to exist.
        dragContainer.startDrag(dragView);
    }
    
    @Override
    public void onOverFlip(FlipView v, OverFlipMode mode, boolean overFlippingPrevious, float overFlipDistance, float flipDistancePerPage) {
    }

    /**
     * Set when a drag at an edge starts a flip and cleared 500 ms after the flip finishes.
     */
    private boolean lockDragFlip = false;
    
    /**
     * Load start data again if connection was established again.
     */
    private class LoadingBroadcastReceiver extends NetworkBroadcastReceiver {

        @Override
        protected boolean condition() {
            
            // A load is wanted when there is no start data, its ressort list is empty, or the
            // configuration-changed flag is set, and no fetch is pending.
            return (mStartData == null || mStartData.getRessorts().isEmpty() || ((CustomApplication) getActivity().getApplication()).mConfigurationChanged.get()) && !mIsRefreshing.get();
        }

        @Override
        protected void loadContent() {
            // Loads started by a connectivity change always use high priority.
            fetchPages(true);
        }
    }
}
