/*
 * Displays a single page in a web view whose host must be a DialogActionBarActivity; the host's
 * loading overlay is shown when the page load starts and hidden once the view exists. The URL is
 * resolved once in onCreate and kept across recreation, both by retaining the fragment instance
 * and by writing the URL to saved state. While attached, the fragment requests portrait
 * orientation, reloads the current page on each resume, and hides or shows the action bar as the
 * orientation changes.
 */
package com.branetra.news.modules.webview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;

/**
 * Shows one URL in a web view, taken from saved state, from the hosting activity's intent extra
 * ARG_URL or else from the fragment's argument ARG_URL.
 */
public class WebViewFragment extends WebFragment {

    public final static String ARG_URL = "ARG_URL";
    private final static String TAG = "WebViewFragment";

    private String mWebViewURL;

    /**
     * The URL goes into the arguments under ARG_URL, which is the last source onCreate consults.
     */
    public static Fragment newInstance(String webviewURL) {
        Fragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        if (webviewURL != "")
            args.putString(ARG_URL, webviewURL);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins because it holds the URL written by onSaveInstanceState; only a fresh
        // creation reads the host's intent, and an intent extra there overrides the arguments.
        if (savedInstanceState != null) {
            mWebViewURL = savedInstanceState.getString(ARG_URL);
            mLoadingFailed = false;
        } else {
            Intent intent = getActivity().getIntent();
            if (intent.hasExtra(ARG_URL))
                mWebViewURL = intent.getStringExtra(ARG_URL);
            else if (getArguments() != null)
                mWebViewURL = getArguments().getString(ARG_URL);
        }
        // Retaining the instance keeps fields such as mWebViewURL when the activity is recreated
        // on a configuration change.
        setRetainInstance(true);
        lockScreenRotation(Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading the view's own current URL keeps any page the user has navigated to, instead
        // of returning to mWebViewURL.
        String url = mWebView.getUrl();
        if (url != null) {
            mWebView.loadUrl(url);
        } else {
            mWebView.reload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_media, container, false);
        mWebView = (CustomWebView) ret.findViewById(R.id.webview);

        initWebView();

        // After loading starts, the host is cast to DialogActionBarActivity to show its overlay,
        // so any other host activity fails with a ClassCastException.
        mWebView.loadUrl(mWebViewURL);
        ((DialogActionBarActivity) (getActivity())).showLoadingOverlay();
        return ret;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Marks the activity side as ready and lets the inherited handleTemplateState act on it.
        mActivityLoaded = true;
        ((DialogActionBarActivity) (getActivity())).hideLoadingOverlay();
        handleTemplateState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(ARG_URL, mWebViewURL);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initWebView() {
        super.initWebView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the action bar and portrait shows it; any other orientation leaves it
        // unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }
    }

    /**
     * Portrait and landscape both request portrait; any other value lets the system choose the
     * orientation.
     */
    private void lockScreenRotation(int state) {
        switch (state) {
            case Configuration.ORIENTATION_PORTRAIT: {
                WebViewFragment.this.getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            }
            case Configuration.ORIENTATION_LANDSCAPE: {
                WebViewFragment.this.getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            }
            default: {
                WebViewFragment.this.getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }
}
