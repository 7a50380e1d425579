/*
 * Exposes methods for the article WebView's JavaScript to call and passes each call on to the
 * Callback supplied with the Activity, or to GlobalSettings. Values go back into the page as
 * javascript: URLs handed to Callback.loadUrl. The WebView calls these methods off the main
 * thread, so UI work such as invalidating the options menu is posted through runOnUiThread.
 */
package com.branetra.news.modules.article;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.branetra.news.GlobalSettings;
import com.branetra.news.model.Article;
import com.branetra.news.modules.gallery.FullscreenGalleryActivity;
import com.branetra.news.utils.log.Log;

public class ArticleWebInterface {

    Activity mActivity;
    Callback mCallback;
    private static final String TAG = "ArticleWebInterface";
	Gson mGson;

	public ArticleWebInterface(Activity c, Callback callback) {
		mActivity = c;
        mCallback = callback;
		mGson = new Gson();
	}

	/** Invoked from JavaScript */
	@JavascriptInterface
	public void loadArticle(String completeURLToJSON, boolean succeedRecommendation) {
		// Opens another article by its JSON URL through the ArticlePagerActivity builder.
		ArticlePagerActivity.openArticle().withPath(completeURLToJSON).succeedRecommendation(succeedRecommendation).now(mActivity);
	}

    /** Invoked from JavaScript */
    @JavascriptInterface
    public void initCurrentZoom(final String defaultValue) {
        // check if we have a value set
        String currentZoom = GlobalSettings.getInstance(mActivity).getCurrentZoom();
        // With a stored zoom of "120" the page receives "javascript:initFontSize(120);".
        if (TextUtils.isEmpty(currentZoom)) {
            // we don't have a value yet
            // store defaultValue (comes from WebView) as current zoom
            storeCurrentZoom(defaultValue);
        }else{
            // we have a value, set to webview
            mCallback.loadUrl("javascript:initFontSize(" + currentZoom + ");");
        }
    }

    /** Invoked from JavaScript */
    @JavascriptInterface
    public void storeCurrentZoom(String value) {
        GlobalSettings.getInstance(mActivity).storeCurrentZoom(value);
    }

    /** Invoked from JavaScript */
    @JavascriptInterface
    public void storeAvailableZooms(String value) {
        GlobalSettings.getInstance(mActivity).storeAvailableZooms(value);
        // Posted to the UI thread because this method runs on the JavaScript bridge thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.invalidateOptionsMenu();
            }
        });
    }


    @JavascriptInterface
    public void templateReadyToLoadJSON() {
        // The flag is set before handleTemplateState so that the handler sees the template as
        // loaded.
        mCallback.setTemplateLoaded(true);
        mCallback.handleTemplateState();
    }

    @JavascriptInterface
    public void getUniqueIdentifier() {
        String id = GlobalSettings.getInstance(mActivity).getPlistaId();
        // The id is wrapped in single quotes, so the script receives it as a string.
        mCallback.loadUrl("javascript:receivedUniqueIdentifier('" + id + "');");
    }

    @JavascriptInterface
    public void openGallery() {
        Log.d(TAG, "starting gallery..");
        // Opens the first gallery of the current article, so the article must have at least one
        // gallery.
        FullscreenGalleryActivity.open(mActivity,
                mCallback.getArticleObject().getGalleries().get(0).getGalleryNodeId());
    }

    @JavascriptInterface
    public void jsonLoaded() {
        mCallback.jsonLoaded();
    }

    @JavascriptInterface
    public void openGalleryWithNodeId(String nodeId) {
        mCallback.openGalleryWithNodeId(nodeId);
    }

    @JavascriptInterface
    public void openVideoWithNodeId(String videoId) {
        mCallback.openVideoWithNodeId(videoId);
    }

	/**
	 * Implemented by the WebView's host; it supplies the article and runs the script calls built
	 * here.
	 */
	public interface Callback {
        void setTemplateLoaded(boolean value);

        void handleTemplateState();

        Article getArticleObject();

        void openGalleryWithNodeId(String galleryNodeId);

        void openVideoWithNodeId(String videoId);

        void loadUrl(String url);

        long getGalleryFragmentId();

        String getFileName();

        void jsonLoaded();
    }
}
