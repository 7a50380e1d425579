package com.branetra.news.utils.log;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * The bridge "Log" of the web templates: a page's log lines go to the app's log under the name of
 * the activity showing it.
 */
public class LogWebInterface {

	private final String mTag;

	public LogWebInterface(Activity activity) {
		mTag = activity == null ? "WebView" : "WebView/" + activity.getClass().getSimpleName();
	}

	@JavascriptInterface
	public void d(String message) {
		Log.d(mTag, message);
	}

	@JavascriptInterface
	public void i(String message) {
		Log.i(mTag, message);
	}

	@JavascriptInterface
	public void w(String message) {
		Log.w(mTag, message);
	}

	@JavascriptInterface
	public void e(String message) {
		Log.e(mTag, message);
	}
}
