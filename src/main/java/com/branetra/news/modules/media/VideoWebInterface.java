package com.branetra.news.modules.media;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * JavaScript interface "Video" of the video template: the page reports that it is ready (also as
 * the answer to isReady()), that the video is loaded, and that the viewer wants to leave.
 */
public class VideoWebInterface {
    Activity mActivity;
    Callback mCallback;

    public VideoWebInterface(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public interface Callback {
        void setTemplateLoaded(boolean loaded);

        void handleTemplateState();

        void jsonLoaded();

        void stop();
    }

    @JavascriptInterface
    public void templateReadyToLoadJSON() {
        mCallback.setTemplateLoaded(true);
        mCallback.handleTemplateState();
    }

    @JavascriptInterface
    public void jsonLoaded() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallback.jsonLoaded();
            }
        });
    }

    @JavascriptInterface
    public void stop() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallback.stop();
            }
        });
    }
}
