/*
 * Renders one ressort in a web template and keeps it up to date from three possible sources. The
 * sources are a parceled Ressort, a local JSON file, or a cloud path fetched by a
 * RessortFetcherJob whose result arrives as an EventBus event. handleTemplateState is the single
 * place that pushes data into the page. It acts only once both the template (reported through the
 * JavaScript interface) and the view are ready, so every source calls it and the last one to
 * arrive triggers the push. The template calls back through templateCallback to append further
 * pages of articles and to open articles. The ressort is tracked once per resume.
 */
package com.branetra.news.modules.ressort.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.start.event.OnChangeToFlipEvent;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.CommonUriUtils;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.RessortFetcherJob;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class RessortListFragment extends WebFragment {

    private static final String TAG = "RessortListFragment";


    /**
     * Keys for intent extras and saved state, shared with RessortListActivity's builder; ARG_PATH
     * selects a cloud fetch, and ARG_LOCAL_PATH or ARG_RESSORT selects local data.
     */
    public final static String ARG_PATH = "ARG_PATH";
    public final static String ARG_LOCAL_PATH = "ARG_LOCAL_PATH";
    public final static String ARG_RESSORT = "ARG_RESSORT";
    public static final String ARG_ACTIONBAR_TITLE = "ARG_ACTIONBAR_TITLE";
    private static final String EXTRA_POSITION = "EXTRA_POSITION";

    private JobManager mJobManager;

    private int mPosition;

    private Ressort mRessort;
    private String mCloudPath;

    /**
     * Set when a refresh starts from the menu; it makes the next fetched ressort replace mRessort
     * instead of being appended, and handleTemplateState clears it, also when the fetch failed.
     */
    private AtomicBoolean mIsRefreshing = new AtomicBoolean(false);
    /**
     * track only once
     */
    AtomicBoolean mTracked = new AtomicBoolean(false);

    public static Fragment newInstance(int position) {
        RessortListFragment fragment = new RessortListFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_POSITION, position);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Checked on every attach, so a disabled list start redirects to the flip view through an
        // event.
        if (!GlobalSettings.getInstance(getActivity()).isStartListEnabled()) {
            // list start is disabled, switch to the flip view
            EventBus.getDefault().post(new OnChangeToFlipEvent());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mJobManager = CustomApplication.getInstance().getJobManager();

        if (savedInstanceState == null) {
            Intent intent = getActivity().getIntent();

            // The cloud path is kept even when a local path or ressort is also given, because the
            // menu refresh fetches from it.
            if (intent.hasExtra(ARG_PATH)) {
                mCloudPath = getActivity().getIntent().getStringExtra(ARG_PATH);
            }

            if (intent.hasExtra(ARG_LOCAL_PATH)) {
                mLocalPathToJSON = intent.getStringExtra(ARG_LOCAL_PATH);
                // Called before the view exists, so it does nothing unless both loaded flags are
                // already set; onViewCreated calls it again.
                handleTemplateState();
            } else if (intent.hasExtra(ARG_RESSORT)) {
                mRessort = intent.getParcelableExtra(ARG_RESSORT);
                // The local path is taken from the parceled ressort itself.
                mLocalPathToJSON = mRessort.getLocalPath();
                handleTemplateState();
            }
        } else {
            mLocalPathToJSON = savedInstanceState.getString(ARG_LOCAL_PATH);
            mCloudPath = savedInstanceState.getString(ARG_PATH);
            mPosition = savedInstanceState.getInt(EXTRA_POSITION);
            mRessort = savedInstanceState.getParcelable(ARG_RESSORT);
            // A restored fragment starts without the failed state, so the template gets data
            // instead of the failure call.
            mLoadingFailed = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ressort_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_refresh) {
            if (!GlobalSettings.getInstance(getActivity()).isStartListEnabled()) {
                // list start is disabled, switch to the flip view
                EventBus.getDefault().post(new OnChangeToFlipEvent());
            } else if (!mIsRefreshing.get()) {
                if (NetworkUtils.getInstance(getActivity()).isOnline()) {
                    // load data from the cloud and parse it
                    mIsRefreshing.set(true);
                    ((DialogActionBarActivity) getActivity()).showLoadingOverlay(R.string.info, R.string.sync_data_message);
                    // A refresh uses HIGH priority, while the first fetch in onViewCreated uses
                    // MID; the result comes back through onEventMainThread.
                    mJobManager.addJobInBackground(new RessortFetcherJob(mCloudPath, Priority.HIGH, getActivity()));
                } else {
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.title_info, R.string.downloadFailed, R.string.message_startpage, R.string.device_is_offline);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.webview, container, false);
        mWebView = (CustomWebView) v.findViewById(R.id.webview);

        initWebView();//Note: has to be called before loadUrl() !!!
        loadUrl(getString(R.string.ressort_template));

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Marks the view side as ready, so handleTemplateState then waits only for the template.
        mActivityLoaded = true;

        // Existing data goes straight to the template. Otherwise a cloud fetch starts, and with no
        // source at all the failure state is shown.
        if (!(mRessort == null) || !TextUtils.isEmpty(mLocalPathToJSON)) {
            ((DialogActionBarActivity) getActivity()).showLoadingOverlay(R.string.info, R.string.sync_data_message);
            handleTemplateState();
        } else {
            if (!TextUtils.isEmpty(mCloudPath)) {
                ((DialogActionBarActivity) getActivity()).showLoadingOverlay();
                mJobManager.addJobInBackground(new RessortFetcherJob(mCloudPath, Priority.MID, getActivity()));
            } else {
                mLoadingFailed = true;
                ((DialogActionBarActivity) getActivity()).showLoadingOverlay(R.string.info, R.string.sync_data_message);
                handleTemplateState();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_POSITION, mPosition);
        outState.putString(ARG_LOCAL_PATH, mLocalPathToJSON);
        outState.putString(ARG_PATH, mCloudPath);
        outState.putParcelable(ARG_RESSORT, mRessort);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initWebView() {
        super.initWebView();
        // Exposes templateCallback to page scripts under the name Ressort, which is how the
        // template reports loading and asks for articles.
        mWebView.addJavascriptInterface(new RessortWebInterface(getActivity(), templateCallback), "Ressort");
    }

    @Override
    public void onDestroy() {
        // Calls clear() on the job manager taken from the application, which is shared and not
        // created by this fragment.
        mJobManager.clear();
        super.onDestroy();
    }


    @Override
    public void setTemplateLoaded(boolean loaded) {
        mTemplateLoaded = loaded;
    }

    @Override
    public void handleTemplateState() {
        Log.d(TAG, "temp state: " + mTemplateLoaded + ", act state: " + mActivityLoaded);

        // Nothing is sent until both the template and the view are ready; whichever of the two
        // comes second triggers the push.
        if (mTemplateLoaded && mActivityLoaded) {
            ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();
            // On failure the template gets downloadNotSuccessful and the global loading flag is
            // released, but no ressort data is sent.
            if (mLoadingFailed) {
                loadUrl("javascript:downloadNotSuccessful();");
                ((CustomApplication) getActivity().getApplication()).currentlyLoading.set(false);
                // A failed refresh ends here too, so the menu can start another.
                mIsRefreshing.set(false);
            } else {
                // Only a path without a parsed ressort needs the file: the template is pointed at
                // the path first, and then the same file is parsed here.
                if (!TextUtils.isEmpty(mLocalPathToJSON) && mRessort == null) {
                    //Note: If we want to show our template immediately without waiting until we have the Ressort object,
                    // we add the addDownloadedJsonWithPath(), before we initialize the Ressort object.
                    loadUrl("javascript:addDownloadedJsonWithPath('" + mLocalPathToJSON + "');");

                    try {
                        String json = FileUtils.getInstance(getActivity()).read(mLocalPathToJSON).asString();
                        mRessort = new Gson().fromJson(json, Ressort.class);
                    } catch (IOException e) {
                        Log.w(TAG, "Error while reading json file " + mLocalPathToJSON, e);
                    }
                }

                if (mRessort != null) {
                    // The whole ressort is serialized with Gson and passed to the page as a
                    // JavaScript object literal.
                    loadUrl("javascript:setJson(" + new Gson().toJson(mRessort) + ")");
                }

                trackRessort();
                ((CustomApplication) getActivity().getApplication()).currentlyLoading.set(false);
                // Clearing the flag here ends a refresh started from the menu.
                mIsRefreshing.set(false);
            }
        }
    }

    /*******************************************************************************
     * Template callback interface
     */
    RessortWebInterface.Callback templateCallback = new RessortWebInterface.Callback() {
        @Override
        public void loadUrl(String url) {
            RessortListFragment.this.loadUrl(url);
        }

        @Override
        public void setTemplateLoaded(boolean loaded) {
            RessortListFragment.this.setTemplateLoaded(loaded);
        }

        @Override
        public void jsonLoaded() {
            // do nothing
        }

        @Override
        public void handleTemplateState() {
            RessortListFragment.this.handleTemplateState();
        }

        @Override
        public String getLocalPathToJSON() {
            return RessortListFragment.this.mLocalPathToJSON;
        }

        @Override
        public void appendNextLoadedJson(Ressort ressort) {
            // The first page becomes the ressort; later pages append their articles and replace
            // the next URL. For example, 10 plus 10 articles gives 20, with the newest page's next
            // URL.
            if (mRessort == null) {
                mRessort = ressort;
            } else {
                mRessort.addArticles(ressort.getArticles());
                mRessort.setNextResultURL(ressort.getNextResultURL());
            }
        }

        @Override
        public Ressort getRessort() {
            return mRessort;
        }

        @Override
        public void loadArticle(int position, Context context) {
            // The context argument is not used; the fragment's own activity opens the article.
            loadTheArticle(position);
        }
    };

    private void loadTheArticle(final int position) {
        // The article is not opened if the fragment has no activity or is detached.
        if (getActivity() != null && !isDetached()) {
            ArticlePagerActivity
                    .openArticle()
                    .fromRessort(mRessort)
                    .atPosition(position)
                    .withActionBarTitle(generateTitleForArticleView())
                    .now(getActivity());
        }

    }

    private String generateTitleForArticleView() {
        if (getActivity() != null && ((DialogActionBarActivity) getActivity()).getSupportActionBar() != null) {
            CharSequence actionBarTitle = ((DialogActionBarActivity) getActivity()).getSupportActionBar().getTitle();
            // An empty action bar title falls back to the app name, and without an action bar the
            // ressort title is used.
            return TextUtils.isEmpty(actionBarTitle) ? getString(R.string.app_name) : actionBarTitle.toString();
        }

        return mRessort.getRessortTitle();
    }

    private void trackRessort() {
        // mTracked is reset in onPause, so a ressort is tracked once per resume, not once per
        // load.
        if (!mTracked.get() && mRessort != null) {
            // This prefers the ressort URL, while getTrackingUrl prefers the ressort path.
            String articlePath = TextUtils.isEmpty(mRessort.getRessortURL()) ? mRessort.getRessortPath() : mRessort.getRessortURL();

            if (TextUtils.isEmpty(articlePath)) return;

            // The configured gastro JSON file is tracked as its own view, without a URL.
            if (articlePath.equals(getString(R.string.gastroJSONFile))) {
                TrackingUtils.getTracker(getActivity()).trackView(R.string.gastroHints);
            } else {
                TrackingUtils.getTracker(getActivity()).trackView(R.string.tracking_view_ressort, getTrackingUrl());
            }

            mTracked.set(true);
        }
    }

    private String getTrackingUrl() {
        if (mRessort == null) {
            return "/";
        }
        String url = TextUtils.isEmpty(mRessort.getRessortPath()) ? mRessort.getRessortURL() : mRessort.getRessortPath();

        if (TextUtils.isEmpty(url)) {
            return "/";
        } else {
            // Reduces the path to a short label. Triple-pipe separators, literal or
            // percent-encoded, become slashes, and the server prefix, the _1 to _5 markers,
            // ressort prefixes and .json are removed. For example, ressort_sport_1.json becomes
            // ressort_sport.json, then sport.json, then sport.
            return url.replaceAll("%7C%7C%7C", "/")
                    .replaceAll("\\|\\|\\|", "/")
                    .replaceAll(CommonUriUtils.getS3ServerURI(), "")
                    .replaceAll("_1", "")
                    .replaceAll("_2", "")
                    .replaceAll("_3", "")
                    .replaceAll("_4", "")
                    .replaceAll("_5", "")
                    .replaceAll("\\/ressorts", "")
                    .replaceAll("\\/ressort\\_", "")
                    .replaceAll("ressort\\_", "")
                    .replaceAll("\\.json", "");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is registered only while resumed, so fetch events posted while it is paused
        // are not handled here.
        EventBus.getDefault().register(this);

        trackRessort();
    }

    @Override
    public void onPause() {
        // Resetting the flag here lets the next onResume track again.
        mTracked.set(false);

        EventBus.getDefault().unregister(this);

        super.onPause();
    }

    /**
     * EventBus calls this on the main thread for each fetch result.
     */
    public void onEventMainThread(RessortFetcherJob.OnRessortFetchedEvent event) {
        // A null ressort marks failure: the template shows the error, and the alert text depends
        // on whether the device is online.
        if (event.getRessort() == null) {
            mLoadingFailed = true;
            handleTemplateState();
            if (NetworkUtils.getInstance(getActivity()).isOnline()) {
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.downloadFailed, R.string.message_ressort, R.string.empty);
            } else {
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.downloadFailed, R.string.message_ressort, R.string.device_is_offline);
            }
            return;
        }
        mLocalPathToJSON = event.getRessort().getLocalPath();
        mActivityLoaded = true;
        mLoadingFailed = false;

        // Outside a refresh, a fetched ressort is appended to the existing one. During a refresh,
        // or when there is none yet, it replaces it and takes the cloud path as its URL.
        if (mRessort != null && !mIsRefreshing.get()) {
            mRessort.addArticles(event.getRessort().getArticles());
        } else {
            mRessort = event.getRessort();
            mRessort.setRessortURL(mCloudPath);
        }

        // During a refresh, tracking is left to handleTemplateState.
        if (!mIsRefreshing.get()) {
            trackRessort();
        }

        // mActivityLoaded was set above, so the data is pushed as soon as the template is loaded.
        handleTemplateState();
    }
}
