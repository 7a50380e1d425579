/*
 * Shows the start page as a local HTML template in a WebView and feeds it the downloaded start
 * data. Each refresh queues background fetch jobs, and the list result comes back as an EventBus
 * event on the main thread, where the data and its local JSON path are stored. The page reports
 * through the "Start" JavaScript bridge when its template is ready. Only after both the template
 * and the data are in does handleTemplateState push the JSON path, or a failure notice, into the
 * page. A connectivity receiver registered from onResume to onPause retries when no data is held,
 * and onResume also refreshes once the last update is older than the allowed age.
 */
package com.branetra.news.modules.start.list;

import android.app.Activity;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.MainActivity;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.Ressort;
import com.branetra.news.model.Section;
import com.branetra.news.model.StartData;
import com.branetra.news.modules.start.event.OnChangeToFlipEvent;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.SettingsService;
import com.branetra.news.utils.cache.StartDataFetcherJob;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkBroadcastReceiver;
import com.branetra.news.utils.network.NetworkUtils;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

public class StartListFragment extends WebFragment {
    private static final String TAG = "StartListFragment";
    private static final String EXTRA_POSITION = "EXTRA_POSITION";
    private JobManager mJobManager;
    /**
     * Last list data received; null until the first successful fetch, and read by getTopTeasers
     * and by the connectivity receiver's condition.
     */
    private StartData mStartData;
    /**
     * Device path of the downloaded JSON, which handleTemplateState passes to the page and the
     * bridge can read through the callback.
     */
    private String mLocalPathToJSON;
    /**
     * Set from the page through the bridge once the template can accept JSON; together with
     * mActivityLoaded it gates handleTemplateState.
     */
    private boolean mTemplateLoaded = false;
    /**
     * Becomes true on the first successful list fetch and is never reset, so later failures can
     * still reach the page.
     */
    private boolean mActivityLoaded = false;
    /**
     * Chooses between the failure call and the JSON call in handleTemplateState; each successful
     * fetch clears it.
     */
    private boolean mLoadingFailed = false;
    /**
     * Starts true, so neither the refresh menu item nor the connectivity receiver starts a fetch
     * before the first result; refresh sets it and each list result clears it.
     */
    private AtomicBoolean mIsRefreshing = new AtomicBoolean(true);
    /**
     * Exists only between onResume and onPause and is null otherwise.
     */
    private LoadingBroadcastReceiver mNetworkBroadcastReceiver;

    /**
     * Stores the drawer position in the arguments so that onAttach can report it to the host.
     */
    public static Fragment newInstance(int position) {
        StartListFragment fragment = new StartListFragment();
        Bundle args = new Bundle();

        args.putInt(EXTRA_POSITION, position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // When the start list is turned off, asks for the flip view instead; the host is still
        // cast to MainActivity and told the position afterwards, so the host must be a
        // MainActivity.
        if (!GlobalSettings.getInstance(getActivity()).isStartListEnabled()) {
            EventBus.getDefault().post(new OnChangeToFlipEvent());
        }

        ((MainActivity) activity).onSectionAttached(getArguments().getInt(EXTRA_POSITION));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mJobManager = CustomApplication.getInstance().getJobManager();

        setHasOptionsMenu(true);
        // Keeps this instance across configuration changes, so the fetched data, path and flags
        // survive a rotation.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.start_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two calls must stay matched.
        getActivity().unregisterReceiver(mNetworkBroadcastReceiver);
        mNetworkBroadcastReceiver = null;

        FragmentActivity activity = getActivity();

        ((DialogActionBarActivity) activity).hideLoadingOverlay();

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_refresh) {
            FragmentActivity activity = getActivity();

            // The flip switch is checked before the offline notice, so only an enabled list on an
            // online device can refresh.
            if (!GlobalSettings.getInstance(activity).isStartListEnabled()) {
                EventBus.getDefault().post(new OnChangeToFlipEvent());
            } else if (!NetworkUtils.getInstance(activity).isOnline()) {
                ((DialogActionBarActivity) activity)
                        .openAlertDialog(R.string.title_info, R.string.device_is_offline_complete);
            } else {
                // While a fetch is running the tap is ignored, so repeated taps do not queue
                // duplicate jobs.
                if (mIsRefreshing.get()) {
                    return super.onOptionsItemSelected(item);
                }

                refresh();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * This method is called on the main thread.
     */
    private void refresh() {
        FragmentActivity activity = getActivity();
        // Set before queueing, so the menu and the receiver see the refresh as running at once.
        mIsRefreshing.set(true);

        ((DialogActionBarActivity) activity).showLoadingOverlay(
                R.string.info,
                R.string.sync_data_message);

        // Two jobs are queued. The list data at high priority feeds this list, while the flip
        // data at low priority produces the flip result that onEventMainThread skips.
        mJobManager.addJobInBackground(
                new StartDataFetcherJob(StartDataFetcherJob.LIST_DATA, Priority.HIGH, getActivity()));

        mJobManager.addJobInBackground(
                new StartDataFetcherJob(StartDataFetcherJob.FLIP_DATA, Priority.LOW, getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.webview,
                container,
                false);

        mWebView = (CustomWebView) rootView.findViewById(R.id.webview);
        // initWebView must run before loadUrl so the "Start" bridge is in place when the
        // template's script calls it.
        initWebView();

        mWebView.loadUrl(getString(R.string.start_template));

        return rootView;
    }

    @Override
    protected void initWebView() {
        super.initWebView();

        mWebView.addJavascriptInterface(new StartWebInterface(getActivity(), templateCallback), "Start");
    }

    @Override
    public void onDestroy() {
        // Runs only when the fragment is really destroyed; with a retained instance this does not
        // happen on rotation.
        mWebView.clearCache(true);

        EventBus.clearCaches();

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Subscribes before refreshing so the fetch result cannot arrive while unsubscribed; every
        // start triggers a fetch.
        EventBus.getDefault().register(this);
        refresh();
    }

    @Override
    public void onStop() {
        // Events posted after this point are not delivered here, so a fetch finishing while
        // stopped leaves the fields unchanged.
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        mNetworkBroadcastReceiver = new LoadingBroadcastReceiver();

        FragmentActivity startListFragmentActivity = Objects.requireNonNull(getActivity());
        startListFragmentActivity.registerReceiver(mNetworkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Time of the last successful fetch in epoch milliseconds, kept on the application so it
        // outlives this fragment.
        DateTime startPageLastUpdated = new DateTime(((CustomApplication) startListFragmentActivity.getApplicationContext()).mStartPageLastUpdated);

        // Example: with a last update at 10:00 and a maximum age of 30 minutes, a resume at 10:31
        // while online refreshes; a resume at 10:20, or one while offline, does not.
        if (startPageLastUpdated.plusMinutes(MainActivity.MAX_AGE_BEFORE_AUTO_REFRESH_IN_MINUTES).isBeforeNow() &&
                NetworkUtils.getInstance(startListFragmentActivity).isOnline()) {
            refresh();
        }

        TrackingUtils.getTracker(startListFragmentActivity).trackView(R.string.tracking_view_startFlip);
    }

    /**
     * Bridge-facing view of this fragment, handed to StartWebInterface; each method forwards to
     * the fragment's own state or methods.
     */
    StartWebInterface.Callback templateCallback = new StartWebInterface.Callback() {
        @Override
        public void loadUrl(String url) {
            StartListFragment.this.loadUrl(url);
        }

        @Override
        public void setTemplateLoaded(boolean templateLoaded) {
            StartListFragment.this.setTemplateLoaded(templateLoaded);
        }

        @Override
        public void handleTemplateState() {
            StartListFragment.this.handleTemplateState();
        }

        @Override
        public String getLocalPathToJSON() {
            return StartListFragment.this.mLocalPathToJSON;
        }

        @Override
        public void jsonLoaded() {
            Log.d(TAG, "json loaded");
        }

        // Takes the first ressort of the first section as the top teasers, so it needs mStartData
        // fetched with at least one section holding at least one ressort.
        @Override
        public Ressort getTopTeasers() {
            // TODO: Besserer Weg zur Identifizierung des Ressorts
            return mStartData.getSections().get(0).getRessorts().get(0);
        }
    };

    @Override
    public void setTemplateLoaded(boolean templateLoaded) {
        mTemplateLoaded = templateLoaded;
    }

    @Override
    public void handleTemplateState() {
        Log.d(TAG, "temp state: " + mTemplateLoaded + ", act state: " + mActivityLoaded);

        FragmentActivity activity = getActivity();

        // Both the bridge and the fetch handler call this method, and only the call that finds
        // both flags set updates the page, whichever arrives second.
        if (!mTemplateLoaded || !mActivityLoaded) {
            return;
        }

        // A detached fragment has no page to update.
        if (activity == null) {
            return;
        }

        DialogActionBarActivity dialog = (DialogActionBarActivity) activity;
        dialog.hideLoadingOverlay();

        // A failure only reaches the page after an earlier successful fetch has set
        // mActivityLoaded; both branches clear the application-wide loading flag.
        if (mLoadingFailed) {
            loadUrl("javascript:downloadNotSuccessful();");
            ((CustomApplication) activity.getApplication()).currentlyLoading.set(false);

            return;
        }

        // Hands the local JSON path to the page's script function as a quoted string argument.
        loadUrl("javascript:addDownloadedJsonWithPath('" + mLocalPathToJSON + "');");
        ((CustomApplication) activity.getApplication()).currentlyLoading.set(false);
    }

    /**
     * This method is called on the main thread (!).
     *
     * @param event StartDataFetchedEvent
     */
    public void onEventMainThread(StartDataFetcherJob.OnStartDataFetchedEvent event) {
        FragmentActivity activity = getActivity();

        // Events can arrive while the fragment is detached, and then nothing is updated.
        if (activity == null) {
            return;
        }

        // Flip results are also posted as this event type but do not affect this fragment.
        if (event.isFlip()) {
            return;
        }

        DialogActionBarActivity dialogActionBarActivity = (DialogActionBarActivity) activity;

        dialogActionBarActivity.hideLoadingOverlay();

        boolean online = NetworkUtils.getInstance(activity).isOnline();

        // A null payload marks a failed fetch: the refresh flag is cleared, the failure goes to
        // the page if possible, and the dialog's last line adds the offline notice only when the
        // device is offline.
        if (event.getStartData() == null) {
            mIsRefreshing.set(false);
            mLoadingFailed = true;

            handleTemplateState();

            dialogActionBarActivity.openAlertDialog(
                    R.string.title_info,
                    R.string.downloadFailed,
                    R.string.message_startpage,
                    online ? R.string.empty : R.string.device_is_offline);

            return;
        }

        // Data is still shown while offline, together with a notice.
        if (!online) {
            dialogActionBarActivity.openAlertDialog(R.string.title_info, R.string.device_is_offline_complete);
        }

        mStartData = event.getStartData();

        // Image caching is started only while the device is online.
        if (NetworkUtils.getInstance(activity).isOnline()) {
            SettingsService.startActionCacheStartDataImages(
                    activity.getApplicationContext(),
                    mStartData);
        }

        // The path and flags are set before handleTemplateState so that it sends this fetch's path
        // rather than an older one.
        mLocalPathToJSON = mStartData.getLocalPath();
        mActivityLoaded = true;
        mLoadingFailed = false;

        handleTemplateState();

        // The refresh flag is cleared and the update time stamped only after a successful fetch,
        // which restarts the age check in onResume.
        mIsRefreshing.set(false);

        ((CustomApplication) activity.getApplication()).mStartPageLastUpdated = DateTime.now().getMillis();

        // Only a MainActivity host opens a pending pushed article, and only once the start data is
        // in place.
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.openPushedArticle();
        }
    }

    /**
     * condition() holds when no data or no ressorts are loaded and no fetch is running;
     * loadContent() starts a refresh.
     */
    private class LoadingBroadcastReceiver extends NetworkBroadcastReceiver {

        @Override
        protected boolean condition() {
            return (mStartData == null || mStartData.getRessorts().isEmpty()) && !mIsRefreshing.get();
        }

        @Override
        protected void loadContent() {
            refresh();
        }
    }
}
