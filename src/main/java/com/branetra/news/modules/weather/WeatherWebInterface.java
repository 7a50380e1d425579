package com.branetra.news.modules.weather;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * The bridge between the weather template and the app, reached by the page as "Weather".
 */
public class WeatherWebInterface {

    Activity mActivity;
    Callback mCallback;

    public WeatherWebInterface(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public interface Callback {
        void loadUrl(String url);

        void setTemplateLoaded(boolean state);

        void handleTemplateState();
    }

    /**
     * Called by JavaScript when the template has loaded.
     */
    @JavascriptInterface
    public void templateReadyToLoadJSON() {
        mCallback.setTemplateLoaded(true);
        mCallback.handleTemplateState();
    }
}
