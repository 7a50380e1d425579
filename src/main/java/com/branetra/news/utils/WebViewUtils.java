package com.branetra.news.utils;

import android.os.Build;
import android.webkit.WebView;

/**
 * Runs a script (given without the "javascript:" prefix) in a WebView's page.
 */
public class WebViewUtils {

    public static void evaluateJavascript(WebView webView, String script) {
        if (webView == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }
}
