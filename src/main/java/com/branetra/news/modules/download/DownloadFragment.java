/*
 * Lets the user pick news sections (ressorts) in a web template and downloads them for offline
 * reading, showing a two-phase progress dialog. On creation a background task fetches the
 * offline-available categories. Once the template page has also loaded, the categories are handed
 * to its JavaScript, which calls back through the "Download" interface to start the download. Each
 * chosen ressort is enqueued as a job, and the EventBus handlers collect article URLs from the
 * fetched ressorts. After every ressort has reported, article jobs are enqueued. Shared atomic
 * counters and two phase flags decide which phase updateProgress advances, and each result is
 * counted either directly or when an image-finished event arrives.
 */
package com.branetra.news.modules.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.Article;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.Image;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.cache.ArticleFetcherJob;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.RessortFetcherJob;
import com.branetra.news.utils.cache.SettingsService;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFragment extends WebFragment {
    /**
     * Tag passed to every ArticleFetcherJob and compared in the article event handler, so article
     * events raised for other screens are ignored here.
     */
    public static final int FRAGMENT_ID = -1;
    private static final String TAG = "DownloadFragment";
    /**
     * Number of failed ressort fetches (events with a null ressort) at which the run is marked as
     * failed; fewer failures leave the success alert possible.
     */
    private static int MAX_DOWNLOAD_FAILURES = 30;
    /**
     * Image modes handed over by the template; only LOAD_IMAGES makes the event handlers cache
     * images, and every other value skips that step.
     */
    public static final int LOAD_NO_IMAGES = 0;
    public static final int LOAD_IMAGES = 1;
    public static final int LOAD_IMAGES_IF_CHANGED = 2;
    private JobManager mJobManager;
    ConnectivityManager conMgr;

    /**
     * Ressort-phase total and progress; the phase ends when progress equals the total, e.g. 3
     * chosen ressorts finish on the third update.
     */
    private AtomicInteger mCountOfRessortsToDownload = new AtomicInteger(0);
    private AtomicInteger mCurrentProgressOfRessorts = new AtomicInteger(0);
    /**
     * Article-phase total, recomputed from mArticlesToDownload after each fetched ressort, and the
     * number of article results seen so far.
     */
    private AtomicInteger mCountOfArticlesToDownload = new AtomicInteger(0);
    private AtomicInteger mCurrentProgressOfArticles = new AtomicInteger(0);

    /**
     * Article JSON URLs gathered from all fetched ressorts; replaced with a fresh list at every
     * start and enqueued in one batch by startArticlesDownload.
     */
    private List<String> mArticlesToDownload;
    /**
     * Set when enough ressort fetches fail or a failed article coincides with an unavailable
     * network type; decides the text of the final alert.
     */
    private AtomicBoolean someDownloadsFailed = new AtomicBoolean(false);
    private int downloadsFailedCount=0;
    private AtomicInteger mLoadImages = new AtomicInteger(LOAD_NO_IMAGES);
    Gson mGson;
    private ProgressDialog mProgressDialog;
    /**
     * Phase flags read by updateProgress; startDownloadProgress raises the ressort flag and clears
     * the article flag, and startArticlesDownload raises the article flag after the ressort flag
     * is cleared.
     */
    private AtomicBoolean mRessortsDownloadStarted = new AtomicBoolean(false);
    private AtomicBoolean mArticleDownloadStarted = new AtomicBoolean(false);
    /**
     * Category JSON built by FetchFlipRessorts, or an empty string if fetching failed; stays null
     * until that task finishes.
     */
    private String mRessortsToDownloadJson;

    public static Fragment newInstance() {
        return new DownloadFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The category fetch starts before the view exists; its result reaches the page only when
        // handleTemplateState sees both the template and the data ready. Registering with EventBus
        // lets the onEventMainThread methods receive job results.
        super.onCreate(savedInstanceState);
        mGson = new Gson();
        conMgr =(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        new FetchFlipRessorts().execute();

        EventBus.getDefault().register(this);
    }

    @Override
    public void handleTemplateState() {
        // Whichever of the two flags is set second triggers the push: onPostExecute sets
        // mActivityLoaded and the template callback sets the template flag. A null JSON becomes
        // the text null through string concatenation, a failed fetch passes an empty string, and
        // both branches clear the application-wide loading flag.
        if (mTemplateLoaded && mActivityLoaded) {
            if(!mLoadingFailed) {
                // escape for use inside a single-quoted JavaScript string literal
                String ressortsJson = mRessortsToDownloadJson == null ? null
                        : mRessortsToDownloadJson.replace("\\", "\\\\").replace("'", "\\'");
                loadUrl("javascript:appendFromJson('" + ressortsJson + "');");
                CustomApplication.getInstance().currentlyLoading.set(false);
            } else {
                loadUrl("javascript:downloadNotSuccessful();");
                CustomApplication.getInstance().currentlyLoading.set(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview, container, false);
        mWebView = (CustomWebView) rootView.findViewById(R.id.webview);
        mWebView.setYoutubeHackEnabled(false);
        // The JavaScript interface is added before the template URL is loaded so the page's
        // scripts can reach the Download object.
        initWebView();

        mWebView.loadUrl(getString(R.string.offline_template));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregistering stops the bus from delivering job events to a destroyed fragment.
        EventBus.getDefault().unregister(this);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void initWebView() {
        super.initWebView();
        mWebView.addJavascriptInterface(new DownloadWebInterface(getActivity(), templateCallback), "Download");
    }

    /**
     * Bridges the template's JavaScript interface to this fragment; every call forwards to the
     * fragment's own methods and fields.
     */
    DownloadWebInterface.Callback templateCallback = new DownloadWebInterface.Callback() {
        @Override
        public void loadUrl(String url) {
            DownloadFragment.this.loadUrl(url);
        }

        @Override
        public void setTemplateLoaded(boolean loaded) {
            DownloadFragment.this.setTemplateLoaded(loaded);
        }

        @Override
        public void handleTemplateState() {
            DownloadFragment.this.handleTemplateState();
        }

        @Override
        public String getLocalPathToJSON() {
            return DownloadFragment.this.mLocalPathToJSON;
        }

        @Override
        public void startDownloadProgress(List<String> ressorts, int loadImages) {

            // Counters, the article list and the failure flag are reset before the dialog is
            // built, because showProgressDialog reads the ressort count for its maximum.
            mCurrentProgressOfRessorts.set(0);
            mCurrentProgressOfArticles.set(0);

            mCountOfRessortsToDownload.set(ressorts.size());
            mCountOfArticlesToDownload.set(0);
            mArticleDownloadStarted.set(false);
            mArticlesToDownload = new ArrayList<String>();
            mLoadImages.set(loadImages);

            someDownloadsFailed.set(false);
            downloadsFailedCount = 0;

            showProgressDialog();
            // The ressort flag is raised before any job is enqueued so every ressort result lands
            // in the ressort branch of updateProgress.
            mRessortsDownloadStarted.set(true);
            for (String ressortName : ressorts) {
                // One background job per chosen ressort; each result comes back as an
                // OnRessortFetchedEvent.
                mJobManager.addJobInBackground(new RessortFetcherJob(ressortName, Priority.MID, getActivity()));
            }
        }
    };


    private void showProgressDialog() {
        // The dialog is built inside a runnable posted to the UI thread, so this method works from
        // whichever thread calls it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An earlier dialog is dismissed first, so a restarted download never leaves two
                // dialogs on screen.
                if (null != mProgressDialog) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressStyle(mProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setTitle(R.string.progressDialogDownloadingTitle);
                mProgressDialog.setMessage(getString(R.string.progressDialogDownloadingMessageRessorts));
                // The maximum starts as the ressort count; startArticlesDownload later switches it
                // to the article count.
                mProgressDialog.setMax(mCountOfRessortsToDownload.get());
                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelTasks();
                    }
                });
                // Both the Cancel button and the back key clear the job queue, while a touch
                // outside the dialog is ignored.
                mProgressDialog.setCancelable(true);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelTasks();
                    }
                });
                mProgressDialog.show();
            }
        });
    }

    private void cancelTasks() {
        // An exception from clearing the queue is only logged.
        try {
            // drop all pending download jobs; the results of running ones are not counted
            mRessortsDownloadStarted.set(false);
            mArticleDownloadStarted.set(false);
            mJobManager.clear();
        } catch (Exception ex) {
            Log.w(TAG, "Error while canceling download tasks", ex);
        }
    }

    // event handlers, only called on main thread

    public void onEventMainThread(RessortFetcherJob.OnRessortFetchedEvent event) {
        // A null ressort counts as a failure, and the run is marked failed only once
        // MAX_DOWNLOAD_FAILURES such events have arrived. The event still advances progress so the
        // ressort phase can reach its total.
        if (event.getRessort() == null) {
            downloadsFailedCount++;
            if ( downloadsFailedCount >= MAX_DOWNLOAD_FAILURES ) {
                someDownloadsFailed.set(true);
            }
            updateProgress();  // to maintain count
            return;
        }

        // accumulate articles to download
        List<String> articleLinks = new ArrayList<>();

        // Articles without a JSON URL are skipped and the rest are appended; the total becomes the
        // running list size, e.g. ressorts with 4 and 6 usable links give 10.
        for (Article article : event.getRessort().getArticles()) {
            if (!TextUtils.isEmpty(article.getArticleJsonURL())) {
                articleLinks.add(article.getArticleJsonURL());
            }
        }
        mArticlesToDownload.addAll(articleLinks);

        mCountOfArticlesToDownload.set(mArticlesToDownload.size());

        // When images are cached, this ressort's progress step is taken when the
        // OnImageDownloadFinishedEvent arrives, not here.
        if ( mLoadImages.get() == LOAD_IMAGES ) {
            fetchRessortImages(event.getRessort());
        } else {
            updateProgress(); // to maintain count
        }
    }

    public void onEventMainThread(ArticleFetcherJob.OnArticleFetchedEvent event) {
        // Only results of jobs created with FRAGMENT_ID in startArticlesDownload are handled.
        if (event.getId() != DownloadFragment.FRAGMENT_ID) {
            return;
        }

        if (event.getArticle() == null)  {
            // A failed article marks the run failed if the Wi-Fi or the mobile network info is
            // missing or disconnected; otherwise it is counted without changing the final message.
            final NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  //WIFI
            final NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  //Mobile

            // a missing network type counts as disconnected
            if (wifi == null || wifi.getState() == NetworkInfo.State.DISCONNECTED
                    || mobile == null || mobile.getState() == NetworkInfo.State.DISCONNECTED) {
               someDownloadsFailed.set(true);
            }

            updateProgress(); // to maintain count
            return;
        }

        Log.w(TAG, "Article downloaded: " + event.getArticle().getArticleJsonURL());

        if ( mLoadImages.get() == LOAD_IMAGES ) {
            fetchArticleImages(event.getArticle());
        } else {
            updateProgress(); // to maintain count
        }
    }

   /**
    * Takes the progress step that the ressort and article handlers skip when images are cached;
    * the event's content is not read.
    */
   public void onEventMainThread(OnImageDownloadFinishedEvent event) {
        updateProgress(); // to maintain count
    }

    private void updateProgress() {
        // In the ressort phase, if no article URLs have been collected when the last ressort
        // reports, the dialog closes with the not-successful alert. Otherwise the bar advances, and
        // after the last ressort the article phase starts.
        if (mRessortsDownloadStarted.get()) { // is ressort downloading is running
            if ( mCountOfArticlesToDownload.get() == 0 && mCurrentProgressOfRessorts.get() + 1 == mCountOfRessortsToDownload.get() ) {
                mRessortsDownloadStarted.set(false);
                mProgressDialog.dismiss();
                ((DialogActionBarActivity)getActivity()).openAlertDialog(R.string.title_info, R.string.downloadsNotSuccessful);
            } else {
                mProgressDialog.incrementProgressBy(1);
                // The ressort counter is incremented inside the label call, so the label and the
                // end check below both see the new value.
                mProgressDialog.setProgressNumberFormat(String.format("%1d/%2d", mCurrentProgressOfRessorts.incrementAndGet(), mCountOfRessortsToDownload.get()));
                if (mCurrentProgressOfRessorts.get() == mCountOfRessortsToDownload.get()) {
                    mRessortsDownloadStarted.set(false);
                    startArticlesDownload();
                }
            }
        } else if (mArticleDownloadStarted.get()) {
            // The increment happens inside the comparison. With 5 articles, the first four calls
            // advance the bar and the fifth dismisses the dialog, shows success unless
            // someDownloadsFailed is set, and clears leftover jobs.
            if (mCurrentProgressOfArticles.incrementAndGet() == mCountOfArticlesToDownload.get()) {
                mProgressDialog.dismiss();
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.title_info, (!someDownloadsFailed.get())?R.string.downloadsSuccessful:R.string.downloadsNotSuccessful);
                mJobManager.clear();
                mArticleDownloadStarted.set(false);
            } else {
                mProgressDialog.incrementProgressBy(1);
                mProgressDialog.setProgressNumberFormat(String.format("%1d/%2d", mCurrentProgressOfArticles.get(), mCountOfArticlesToDownload.get()));
            }
        }
    }

    // caching helpers
    private void fetchRessortImages(Ressort ressort) {
        // Nothing is cached when the fragment is no longer attached to an activity.
        if (getActivity() == null) {
            return;
        }
        ArrayList<String> urlsToCache = getAllRessortImages(ressort);
        SettingsService.startActionCacheImages(getActivity(), urlsToCache, LOAD_IMAGES, ressort.getRessortPath());
    }

    public void startArticlesDownload() {
        // updateProgress runs on the main thread, so this runnable executes at once; job results
        // are also delivered on the main thread and cannot be handled before the flag below is
        // set.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The ressort-phase dialog is reused: the bar is reset to zero and rescaled to the
                // article total.
                mProgressDialog.setMax(mCountOfArticlesToDownload.get());
                mProgressDialog.setProgress(0);
                mProgressDialog.setProgressNumberFormat(String.format("%1d/%2d", 0, mCountOfArticlesToDownload.get()));
                mProgressDialog.setMessage(getString(R.string.progressDialogDownloadingMessageArticles));
                mProgressDialog.setMax(mCountOfArticlesToDownload.get());
                // Every collected URL is enqueued, duplicates included, each tagged with
                // FRAGMENT_ID.
                for (final String article : mArticlesToDownload) {
                    mJobManager.addJobInBackground(new ArticleFetcherJob(article, Priority.MID, DownloadFragment.FRAGMENT_ID, getActivity()));
                }
                mArticleDownloadStarted = new AtomicBoolean(true);
            }
        });
    }

    private void fetchArticleImages(Article article) {
        if (getActivity() == null) {
            return;
        }
        ArrayList<String> urlsToCache = getAllArticlesImages(article);
        // Articles are cached with LOAD_NO_IMAGES and their node id, whereas ressorts use
        // LOAD_IMAGES and the ressort path.
        SettingsService.startActionCacheImages(getActivity(), urlsToCache, LOAD_NO_IMAGES, article.getArticleNodeId());
    }

    private ArrayList<String> getAllRessortImages(Ressort ressort) {
        ArrayList<String> urlsToCache = new ArrayList<String>();
        // One ressort image plus two per article, e.g. a ressort with 3 articles yields 7 URLs.
        urlsToCache.add(ressort.getRessortImage());

        for (Article article : ressort.getArticles()) {
            urlsToCache.add(article.getImageURL());
            urlsToCache.add(article.getFlipImageURL());

        }

        return urlsToCache;
    }

    private ArrayList<String> getAllArticlesImages(Article article) {
        ArrayList<String> urlsToCache = new ArrayList<String>();

        // The leading image adds two URLs only when present, the article and flip images are
        // always added, and of the galleries only the first is read, with two URLs per picture.
        Image leadingImage = article.getLeadingImage();
        if (leadingImage != null) {
            urlsToCache.add(leadingImage.getAliasSource());
            urlsToCache.add(leadingImage.getLargeImageUrl());
        }

        urlsToCache.add(article.getArticleImage());
        urlsToCache.add(article.getFlipImageURL());

        if (article.hasGalleries()) {
            Gallery gallery = article.getGalleries().get(0);
            for (Image image : gallery.getImages()) {
                urlsToCache.add(image.getAliasSource());
                urlsToCache.add(image.getLargeImageUrl());
            }
        }

        return urlsToCache;
    }

    /**
     * Runs the category request off the main thread and returns the template's input as a JSON
     * string.
     */
    class FetchFlipRessorts extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            List<Ressort> ressorts;
            try {
                // execute() blocks this background thread; a null body is treated as no
                // categories, giving a ressorts key with an empty array.
                ressorts = NewsCloudRESTClient.getInstance().getAvailableCategories().execute().body();

                if (ressorts == null) {
                    ressorts = Collections.emptyList();
                }

                JSONObject result = new JSONObject();
                JSONArray ressortsJSON = new JSONArray();
                JSONObject category;

                for (Ressort ressort : ressorts) {
                    // Only offline-available ressorts are offered, each as an object with the
                    // position as id, the path as url and the title.
                    if(ressort.getOfflineAvailable()) {
                        category = new JSONObject();
                        category.put("id", ressort.getRessortPosition());
                        category.put("url", ressort.getRessortPath());
                        category.put("title", ressort.getRessortTitle());
                        ressortsJSON.put(category);
                    }
                }
                result.put("ressorts", ressortsJSON);
                return result.toString();
            } catch (JSONException e) {
                // Any failure is printed and falls through to an empty string, which
                // handleTemplateState still passes to appendFromJson.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread; the job manager is obtained only here, so
            // startDownloadProgress needs this to have run first.
            super.onPostExecute(result);
            mRessortsToDownloadJson = result;
            // Both fields are set before handleTemplateState so its check sees the data as loaded.
            mActivityLoaded = true;

            mJobManager = CustomApplication.getInstance().getJobManager();

            handleTemplateState();
        }
    }
}
