/*
 * Shows a media center in a web view template and feeds it either a MediaCenter object or the path
 * of a downloaded JSON file. Two flags gate this. mTemplateLoaded is set when page script calls
 * templateReadyToLoadJSON through the interface registered as "Media". mActivityLoaded is set once
 * data is at hand or a fetch has answered. handleTemplateState is called after each of these and
 * acts only when both hold. Data comes from saved state, from the launching intent's ARG_MEDIA
 * extra, or from a MediaCenterFetcherTask, and later pages requested through loadNext are merged
 * into the existing object. Opening a video lifts the portrait lock, and closeVideo restores it.
 */
package com.branetra.news.modules.media;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.MediaCenter;
import com.branetra.news.model.Video;
import com.branetra.news.modules.article.media.video.HTML5VideoActivity;
import com.branetra.news.modules.article.media.video.VideoActivity;
import com.branetra.news.utils.WebViewUtils;
import com.branetra.news.utils.cache.MediaCenterFetcherTask;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;

import java.util.List;

public class MediaCenterFragment extends WebFragment {

    /**
     * This key names the launching intent's extra and is also the saved-state key.
     */
    public static final String ARG_MEDIA = "ARG_MEDIA";
    private static final String ARG_LOCAL_PATH = "ARG_LOCAL_PATH";

    private MediaCenter mMediaCenter;

    private static final String TAG = "MediaCenterFragment";

    public static Fragment newInstance() {
        Fragment fragment = new MediaCenterFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mMediaCenter = savedInstanceState.getParcelable(ARG_MEDIA);
            mLocalPathToJSON = savedInstanceState.getString(ARG_LOCAL_PATH);
            // Clearing the failure flag makes a restored screen render its saved data instead of
            // the failure message.
            mLoadingFailed = false;
        } else {
            Intent intent = getActivity().getIntent();
            if (intent.hasExtra(ARG_MEDIA)) {
                mMediaCenter = intent.getParcelableExtra(ARG_MEDIA);
            }
        }

        // A retained instance keeps its fields across configuration changes. The screen is locked
        // to portrait from the start.
        setRetainInstance(true);
        lockScreenRotation(Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_media, container, false);

        mWebView = (CustomWebView) parentView.findViewById(R.id.webview);
        initWebView();
        // This loads the template page from a string resource. The page reports that it is ready
        // later, through the JavaScript interface.
        mWebView.loadUrl(getString(R.string.mediacenter_template));

        return parentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // wenn das Media-Objekt noch nicht erzeugt wurde und der letzte geladen LocalPath leer ist,
        // dann versuche, den JSON-File von Server runterzuladen
        if (mMediaCenter == null && TextUtils.isEmpty(mLocalPathToJSON)) {
            ((DialogActionBarActivity) getActivity()).showLoadingOverlay();
            // The result arrives in mOnMediaCenterLoaded, which sets mActivityLoaded and calls
            // handleTemplateState.
            new MediaCenterFetcherTask(getActivity(), mOnMediaCenterLoaded).execute("media-center_1.json");
        } else {
            // The data is at hand; a fetch sets the flag once its answer is in.
            mActivityLoaded = true;
            ((DialogActionBarActivity) getActivity()).showLoadingOverlay();
            // If the template has not reported ready yet, this call does nothing.
            // templateReadyToLoadJSON triggers it again later.
            handleTemplateState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(ARG_MEDIA, mMediaCenter);
        outState.putString(ARG_LOCAL_PATH, mLocalPathToJSON);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initWebView() {
        super.initWebView();
        // Page script reaches this object as the global "Media". Its calls go through
        // templateCallback back into this fragment.
        mWebView.addJavascriptInterface(new MediaCenterWebInterface(getActivity(), templateCallback), "Media");
    }

    @Override
    public void setTemplateLoaded(boolean isTemplateLoaded) {
        // This only records the state. Data is sent only when handleTemplateState later finds both
        // flags set.
        mTemplateLoaded = isTemplateLoaded;
    }

    @Override
    public void handleTemplateState() {
        Log.d(TAG, "temp state: "+ mTemplateLoaded +", act state: "+ mActivityLoaded);

        // Example: the template is ready but the fetch is still running, so nothing happens. The
        // fetch callback sets mActivityLoaded and calls this again, and then the data goes out.
        if (mTemplateLoaded && mActivityLoaded) {
            ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();

            // On failure the template shows its own message, the application-wide loading flag is
            // cleared, and the method returns before any data is sent.
            if (mLoadingFailed) {
                // Lade Template mit entsprechender Nachricht dem Nutzer
                String url = "javascript:downloadNotSuccessful();";
                loadUrl(url);

                CustomApplication application = (CustomApplication) getActivity().getApplication();
                application.currentlyLoading.set(false);

                return;
            }

            // Without an object, the template is told the path of the downloaded JSON file.
            // Otherwise the object is serialised with Gson and passed straight in as a script
            // literal, for example addJson({...}).
            if (mMediaCenter == null) {
                String url = "javascript:addDownloadedJsonWithPath('"+ mLocalPathToJSON +"');";
                loadUrl(url);
            } else {
                String mediaJsonString = new Gson().toJson(mMediaCenter);
                String url = "javascript:addJson(" + mediaJsonString + ")";
                loadUrl(url);
            }

            CustomApplication application = (CustomApplication) getActivity().getApplication();
            // The application-wide currentlyLoading flag is cleared on the data path too, once the
            // template has been given its data.
            application.currentlyLoading.set(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The action bar is hidden in landscape and shown in portrait. Any other orientation value
        // leaves it as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }
    }

    public void cancelMedia() {
    }

    MediaCenterWebInterface.Callback templateCallback = new MediaCenterWebInterface.Callback() {
        @Override
        public void jsonLoaded() {
        }

        @Override
        public void loadUrl(String url) {
            MediaCenterFragment.this.loadUrl(url);
        }

        @Override
        public void setTemplateLoaded(boolean templateLoaded) {
            MediaCenterFragment.this.setTemplateLoaded(templateLoaded);
        }

        @Override
        public void handleTemplateState() {
            MediaCenterFragment.this.handleTemplateState();
        }

        @Override
        public String getLocalPathToJSON() {
            return mLocalPathToJSON;
        }

        @Override
        public void loadNext() {
            // Another fetch starts only when the current data carries a non-empty next URL. Its
            // result is merged in oneFetched.
            if (mMediaCenter != null) {
                String nextUrl = mMediaCenter.getNextResultURL();
                if (nextUrl != null && !TextUtils.isEmpty(nextUrl)) {
                    new MediaCenterFetcherTask(getActivity(), mOnMediaCenterLoaded).execute(nextUrl);
                }
            }
        }

        @Override
        public void openVideo(String videoId) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Without loaded data there is no video to look up, so the request is ignored.
                    if (mMediaCenter == null) {
                        return;
                    }

                    Video video = mMediaCenter.findVideoById(videoId);

                    // The page's selection is cleared before the player opens.
                    WebViewUtils.evaluateJavascript(mWebView, "resetSelection();");

                    String accountId = getString(R.string.brightcoveAccountId);
                    String policyKey = getString(R.string.brightcovePolicyKey);
                    Log.d(TAG, "BRIGHTCOVE >> accountId = " + accountId);
                    // When either the account id or the policy key string resource is empty, the
                    // HTML5 player opens the Video object. Otherwise VideoActivity gets only the
                    // id, in the "VIDEOID" extra.
                    if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(policyKey)) {
                        HTML5VideoActivity.openVideo(video).now(getActivity());
                    } else {
                        Intent intent = new Intent(getActivity(), VideoActivity.class);
                        intent.putExtra("VIDEOID", video.getVideoId());
                        startActivity(intent);
                    }

                    // The rotation lock is lifted while a video plays. closeVideo puts portrait
                    // back.
                    lockScreenRotation(Configuration.ORIENTATION_UNDEFINED);
                }
            });
        }

        @Override
        public void closeVideo() {
            lockScreenRotation(Configuration.ORIENTATION_PORTRAIT);
        }
    };

    /**
     * Each fetch result arrives here, and null means the fetch failed.
     */
    MediaCenterFetcherTask.Callback mOnMediaCenterLoaded = new MediaCenterFetcherTask.Callback() {
        @Override
        public void oneFetched(MediaCenter mediaCenter) {
            // A screen already left drops the answer.
            if (getActivity() == null) {
                return;
            }
            if (mediaCenter == null) {
                // Both flags are set on failure so that handleTemplateState shows the template's
                // failure message once the template is ready. The dialog text depends on whether
                // the device is online.
                mLoadingFailed = true;
                mActivityLoaded = true;

                if (NetworkUtils.getInstance(getActivity()).isOnline()) {
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.title_info, R.string.downloadFailed, R.string.message_media, R.string.empty);
                } else {
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.title_info, R.string.downloadFailed, R.string.message_media, R.string.device_is_offline);
                }

                handleTemplateState();

            } else {
                // The first result becomes the data. A later page replaces the next URL and
                // appends galleries and videos. For example, page one has next URL X, loadNext
                // fetches X, and X's own next URL replaces it here.
                if (mMediaCenter == null) {
                    mMediaCenter = mediaCenter;
                } else {
                    mMediaCenter.setNextResultURL(mediaCenter.getNextResultURL());
                    mMediaCenter.addGalleries(mediaCenter.getGalleries());
                    mMediaCenter.addVideos(mediaCenter.getVideos());
                }

                // The path of the latest result is kept and saved with the instance state. The
                // template can read it through getLocalPathToJSON.
                mLocalPathToJSON = mediaCenter.getLocalPath();

                mActivityLoaded = true;
                mLoadingFailed = false;

                handleTemplateState();
            }
        }

        @Override
        public void allFetched(List<MediaCenter> mediaCenters) {

        }
    };

    /**
     * Portrait locks the screen to portrait. ORIENTATION_UNDEFINED, and any value not listed,
     * requests an unspecified orientation, which lets the system rotate freely.
     */
    private void lockScreenRotation(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_UNDEFINED:
            default:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }
}
