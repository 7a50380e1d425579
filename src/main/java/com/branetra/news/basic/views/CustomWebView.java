package com.branetra.news.basic.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView the layouts name. Text in it can be made selectable, and while the YouTube hack is
 * enabled (the default) pausing the view also pauses the videos and YouTube players of its page,
 * which WebView.onPause alone leaves playing.
 */
public class CustomWebView extends WebView {

    private static final String PAUSE_VIDEOS_JS =
            "(function(){var v=document.getElementsByTagName('video');for(var i=0;i<v.length;i++){v[i].pause();}"
            + "var f=document.getElementsByTagName('iframe');for(var j=0;j<f.length;j++){try{f[j].contentWindow.postMessage("
            + "'{\"event\":\"command\",\"func\":\"pauseVideo\",\"args\":\"\"}','*');}catch(e){}}})();";

    private boolean mYoutubeHackEnabled = true;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setYoutubeHackEnabled(boolean enabled) {
        mYoutubeHackEnabled = enabled;
    }

    /**
     * Lets the user select text by a long press (the WebView's own selection mode in the given
     * activity), also after long clicks were switched off.
     */
    public void setSelectable(Activity activity) {
        if (activity == null) {
            return;
        }
        setOnLongClickListener(null);
        setLongClickable(true);
    }

    @Override
    public void onPause() {
        if (mYoutubeHackEnabled) {
            evaluateJavascript(PAUSE_VIDEOS_JS, null);
        }
        super.onPause();
    }
}
