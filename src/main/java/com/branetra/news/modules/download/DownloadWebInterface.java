package com.branetra.news.modules.download;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.branetra.news.utils.log.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The bridge between the offline template and the app, reached by the page as "Download".
 */
public class DownloadWebInterface {

    private static final String TAG = "DownloadWebInterface";
    Activity mActivity;
    Callback mCallback;

    public DownloadWebInterface(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public interface Callback {
        void loadUrl(String url);

        void setTemplateLoaded(boolean loaded);

        void handleTemplateState();

        String getLocalPathToJSON();

        void startDownloadProgress(List<String> ressorts, int loadImages);
    }

    /**
     * Called by JavaScript when the template is ready for the list of offline ressorts.
     */
    @JavascriptInterface
    public void templateReadyToLoadJSON() {
        mCallback.setTemplateLoaded(true);
        mCallback.handleTemplateState();
    }

    /**
     * Called by JavaScript with the chosen ressorts and the image mode.
     *
     * @param ressortPaths JSON array of the ressort paths ("url" of each offered ressort)
     * @param loadImages   DownloadFragment.LOAD_NO_IMAGES, LOAD_IMAGES or LOAD_IMAGES_IF_CHANGED
     */
    @JavascriptInterface
    public void startDownload(String ressortPaths, int loadImages) {
        List<String> ressorts = new ArrayList<>();
        try {
            JSONArray paths = new JSONArray(ressortPaths);
            for (int i = 0; i < paths.length(); i++) {
                ressorts.add(paths.getString(i));
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON parsing failed", e);
            return;
        }

        mCallback.startDownloadProgress(ressorts, loadImages);
    }
}
