package com.branetra.news.basic;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a web page's full-screen view (an HTML5 video) in the given container and hides the page
 * content meanwhile; the callback switches the content off and on again.
 */
public class CustomWebChromeClient extends WebChromeClient {

    private final Activity mActivity;
    private final ViewGroup mContainer;
    private final Callback mCallback;

    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;

    public interface Callback {
        void showContentView();

        void hideContentView();
    }

    public CustomWebChromeClient(Activity activity, ViewGroup container, Callback callback) {
        mActivity = activity;
        mContainer = container;
        mCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // a second full-screen view while one is shown is refused
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        mContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mContainer.setVisibility(View.VISIBLE);
        mCallback.hideContentView();
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }
        mContainer.removeView(mCustomView);
        mContainer.setVisibility(View.GONE);
        mCustomView = null;
        mCustomViewCallback.onCustomViewHidden();
        mCustomViewCallback = null;
        mCallback.showContentView();
    }

    @Override
    public View getVideoLoadingProgressView() {
        return new android.widget.ProgressBar(mActivity);
    }
}
