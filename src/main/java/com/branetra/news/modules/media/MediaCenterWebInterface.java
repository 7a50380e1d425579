/*
 * Exposes methods that the media-center page's JavaScript can call, and forwards most of them to a
 * Callback supplied by the hosting fragment. Through it the template reports that it is ready,
 * asks for the next page, starts and stops videos and opens galleries. Starting and stopping a
 * video also sets the application-wide isVideoViewOpenNow flag before the callback runs. These
 * calls come in on the web view's JavaScript thread, not the UI thread.
 */
package com.branetra.news.modules.media;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.branetra.news.CustomApplication;
import com.branetra.news.modules.gallery.FullscreenGalleryActivity;
import com.branetra.news.utils.log.Log;

public class MediaCenterWebInterface {
    private static final String TAG = "MediaCenterWebInterface";
    Activity mActivity;
    Callback mCallback;

    public MediaCenterWebInterface(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public interface WebCallback {
        void done(String result);
    }

    public interface Callback {
        void loadUrl(String url);
        void setTemplateLoaded(boolean loaded);
        void handleTemplateState();
        String getLocalPathToJSON();
        void loadNext();
        void openVideo(String videoId);
        void jsonLoaded();
        void closeVideo();
    }

    @JavascriptInterface
    public void templateReadyToLoadJSON() {
        // The flag is set first so that handleTemplateState sees it. Data goes out only if the
        // fetch side is ready as well.
        mCallback.setTemplateLoaded(true);
        mCallback.handleTemplateState();
    }

    @JavascriptInterface
    public void complete() {
    }

    @JavascriptInterface
    public void loadNext(String nextPath) {
        // The fragment takes the next URL from its own MediaCenter, not from the value the script
        // passes.
        mCallback.loadNext();
    }

    @JavascriptInterface
    public void startVideo(String videoId) {
        // Set the flag about the video view.
        CustomApplication application = (CustomApplication) mActivity.getApplication();
        application.isVideoViewOpenNow.set(true);
        mCallback.openVideo(videoId);
    }

    @JavascriptInterface
    public void stopVideo() {
        // Reset the flag about the video view.
        CustomApplication application = (CustomApplication) mActivity.getApplication();
        application.isVideoViewOpenNow.set(false);
        // Go to portrait mode
        mCallback.closeVideo();

        Log.d(TAG, "stop video hack executed");
    }

    @JavascriptInterface
    public void openGallery(String fileName) {
        // The gallery opens as its own activity with the file name in the "ARG_FILE_NAME" extra,
        // and the page's selection is then cleared.
        Intent intent = new Intent(mActivity, FullscreenGalleryActivity.class);
        intent.putExtra("ARG_FILE_NAME", fileName);
        mActivity.startActivity(intent);
        mCallback.loadUrl("javascript:resetSelection();");
    }

    @JavascriptInterface
    public void jsonLoaded() {
        mCallback.jsonLoaded();
    }

}
