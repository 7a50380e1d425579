/*
 * Base fragment that sets up a CustomWebView with JavaScript, DOM storage, caching, a private
 * database directory and JavaScript bridges for logging and images. loadUrl moves every load onto
 * the UI thread and evaluates javascript: URLs as script. handleTemplateState waits until both
 * mTemplateLoaded and mActivityLoaded are true. It then calls either the failure function or the
 * success function in the page and clears the application's currentlyLoading flag. There are two
 * setup paths. The public initWebView configures any given view and reuses existing clients. The
 * protected one configures mWebView, creates a new client on each call and adds debug and
 * mixed-content settings.
 */
package com.branetra.news.basic;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.BuildConfig;
import com.branetra.news.CustomApplication;
import com.branetra.news.basic.fragments.BaseFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.utils.WebViewUtils;
import com.branetra.news.utils.image.ImageWebInterface;
import com.branetra.news.utils.log.LogWebInterface;
import com.branetra.news.utils.network.CustomWebViewClient;

/**
 * The base fragment for all WebView fragments.
 *
 */
public class WebFragment extends BaseFragment {

	private static final String TAG = "WebFragment";

	protected CustomWebView mWebView;
	public CustomWebViewClient mWebViewClient = null;
	public WebChromeClient mChromeClient = null;
	protected String mLocalPathToJSON;
	protected boolean mTemplateLoaded = false;
	protected boolean mActivityLoaded = false;
	protected boolean mLoadingFailed = false;
	protected WebView mNormalWebView;
	/**
	 * Routes requests from the image bridge back to this fragment. Script-driven loads use
	 * loadUrl, and subclasses override onImagesLoaded to react.
	 */
	private ImageWebInterface.Callback imageLoaderCallback = new ImageWebInterface.Callback() {
        @Override
        public void loadUrl(final String url) {
            WebFragment.this.loadUrl(url);
        }

        @Override
        public void onImagesLoaded() {
            WebFragment.this.onImagesLoaded();
        }
    };

    public void initWebView(final CustomWebView webView) {

        if (mChromeClient == null) {

            mChromeClient = new WebChromeClient();
        }

        webView.setVisibility(View.VISIBLE);
        webView.setWebChromeClient(mChromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The client is created once and then reused on later calls. The cast needs the host
        // activity to be a DialogActionBarActivity, or it throws ClassCastException.
        if (mWebViewClient == null) {
            mWebViewClient = new CustomWebViewClient((DialogActionBarActivity) getActivity());
        }

        webView.setWebViewClient(mWebViewClient);
        webView.getSettings().setDatabaseEnabled(true);
        // getDir creates the private "database" directory under the app's data folder if it does
        // not exist yet.
        final String databasePath = getActivity().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(databasePath);
        // setAllowFileAccessFromFileURLs exists only from API 16, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
        }
        webView.addJavascriptInterface(new LogWebInterface(getActivity()), "Log");

        // Pages set up through this overload reach the image bridge as "Image".
        webView.addJavascriptInterface(new ImageWebInterface(getActivity(), imageLoaderCallback), "Image");
        webView.setLongClickable(false);
        webView.setSelectable(getActivity());
    }

	protected void initWebView() {

		if (mChromeClient == null) {

			mChromeClient = new WebChromeClient();
		}

		mWebView.setVisibility(View.VISIBLE);
		mWebView.setWebChromeClient(mChromeClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setAppCacheEnabled(true);

		// Unlike the public overload, this replaces mWebViewClient on every call.
		mWebViewClient = new CustomWebViewClient((DialogActionBarActivity) getActivity());

		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
		mWebView.addJavascriptInterface(new LogWebInterface(getActivity()), "Log");

		// Here the image bridge is named "NMImage", so pages loaded through this path must use
		// that name.
		mWebView.addJavascriptInterface(new ImageWebInterface(getActivity(), imageLoaderCallback), "NMImage");
		mWebView.setLongClickable(false);

		if (BuildConfig.BUILD_TYPE.equals("debug")) {
			// This setting is static and applies to every WebView in the process.
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// Selectable Article Text
		mWebView.setSelectable(getActivity());

		// Support Mixed Content on Android Lollipop
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
	}

	/**
	 * Loads the URL on the UI thread; javascript: URLs are evaluated as script.
	 */
	public void loadUrl(final String url) {

	    // This covers a detached fragment or a view that has not been created yet. Empty or null
	    // URLs are also dropped before anything is posted.
	    if (getActivity() == null || mWebView == null) {

	        return;
        }
		if (TextUtils.isEmpty(url)) {
			return;
		}

		// runOnUiThread runs the Runnable at once if the caller is already on the UI thread;
		// otherwise it posts it.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (url.startsWith("javascript:")) {

					// Example: "javascript:foo();" evaluates "foo();" in the page instead of
					// navigating.
					WebViewUtils.evaluateJavascript(mWebView, url.substring("javascript:".length()));
				} else {

					mWebView.loadUrl(url);
				}
			}
		});
	}

	/**
	 * User needs to make sure to set mTemplateLoaded and mActivityLoaded at some point
	 * then call handleTemplateState() to process the javascript calls if both variables mActivityLoaded and
	 * mTemplateLoaded are true.
	 */
	protected void setTemplateLoaded(final boolean mTemplateLoaded) {

		this.mTemplateLoaded = mTemplateLoaded;
	}

	/**
	 * See setTemplateLoaded
	 */
	public void handleTemplateState() {
	    if (getActivity() == null) {

	        return;
        }
		// If either flag is still false, nothing happens. So whichever of the template and
		// activity finishes last must call this method again.
		if (mTemplateLoaded && mActivityLoaded) {

			if (mLoadingFailed) {

				loadUrl("javascript:downloadNotSuccessful();");
				((CustomApplication) getActivity().getApplication()).currentlyLoading.set(false);
			} else {

				// Example: with mLocalPathToJSON "/data/a.json", the page runs
				// addDownloadedJsonWithPath('/data/a.json').
				loadUrl("javascript:addDownloadedJsonWithPath(\'" + mLocalPathToJSON + "\');");
				if ((getActivity() == null)) return;
				((CustomApplication) getActivity().getApplication()).currentlyLoading.set(false);
			}
		}
	}

	/**
	 * Provide simple default implementation for onImagesLoaded() since this is
	 * not needed in every derived class.
	 */
	public void onImagesLoaded() {
		// do nothing by default
	}

    /**
     * BaseFragment uses this name as the log tag.
     */
    @Override
    protected String getName() {
        return TAG;
    }
}
