/*
 * Shows the favourites list inside a web template whose data comes from a cached JSON file.
 * onCreate finds that file in the cache, or restores its path from saved state, and writes an
 * empty ressort when no file exists. onCreateView starts loading the template page in parallel.
 * Two flags gate the hand-off: mActivityLoaded is set at the end of onCreate, and mTemplateLoaded
 * is set through templateCallback, which is given to the page's JavaScript interface.
 * handleTemplateState runs from onResume and through the callback, so whichever finishes last
 * passes the path (or a failure call) to the page and clears the application's currentlyLoading
 * flag.
 */
package com.branetra.news.modules.favourites;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.log.Log;

import java.io.File;
import java.util.ArrayList;

public class FavouritesOverviewFragment extends WebFragment {

    private static final String TAG = "FavouritesOverviewFragment";

    private static final String EXTRA_PATH = "ARG_PATH";

    private String mLocalPathToJSON;

    private boolean mTemplateLoaded = false;
    private boolean mActivityLoaded = false;

    private boolean mLoadingFailed = false;

    private Cache mCache;

    public static Fragment newInstance() {
        return new FavouritesOverviewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCache = Cache.getInstance(getActivity());

        File file = null;
        // On first creation the path comes from the cache entry keyed by the favourites title; on
        // recreation it comes from the saved bundle, so the fragment keeps using the same file.
        if (savedInstanceState == null) {
            file = mCache.getFileFromCache(getString(R.string.titleFavourites));

            if (file == null)
                mLocalPathToJSON = null;
            else
                mLocalPathToJSON = file.getAbsolutePath();
        } else {
            mLocalPathToJSON = savedInstanceState.getString(EXTRA_PATH);

            file = mLocalPathToJSON == null ? null : new File(mLocalPathToJSON);
        }

        // With no usable file, an empty ressort is serialised and cached, so the template always
        // gets valid JSON; the path writeToCache returns becomes the new path.
        if (file == null || !file.exists()) {
            Ressort ressort = new Ressort();
            ressort.addArticles(new ArrayList<>());
            mLocalPathToJSON = mCache.writeToCache(getString(R.string.titleFavourites), new Gson().toJson(ressort));
        }

        // A null or empty path here means the cache write gave no file, so handleTemplateState
        // will call the page's failure function instead.
        mLoadingFailed = TextUtils.isEmpty(mLocalPathToJSON);

        mActivityLoaded = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        handleTemplateState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview, container, false);
        mWebView = (CustomWebView) rootView.findViewById(R.id.webview);

        initWebView();

        // The page loads asynchronously and reports back through the interface added in
        // initWebView, which must be registered before this call.
        mWebView.loadUrl(getString(R.string.favourites_template));

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_PATH, mLocalPathToJSON);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initWebView() {
        super.initWebView();

        // The page reaches the interface as the JavaScript object "Favourite".
        mWebView.addJavascriptInterface(
                new FavouritesWebInterface(getActivity(), templateCallback), "Favourite");
    }


    @Override
    public void setTemplateLoaded(boolean val) {
        mTemplateLoaded = val;
    }

    @Override
    public void handleTemplateState() {
        Log.d(TAG, "temp state: " + mTemplateLoaded + ", act state: " + mActivityLoaded);
        // Nothing happens until both flags are true; after that, every call (each onResume, for
        // example) sends the path to the page again.
        if (mTemplateLoaded && mActivityLoaded) {
            if (mLoadingFailed) {
                loadUrl("javascript:downloadNotSuccessful();");

                ((CustomApplication) getActivity().getApplication()).currentlyLoading.set(false);
            } else {
                // The page receives the absolute path of the JSON file as a single-quoted string
                // argument.
                loadUrl("javascript:addDownloadedJsonWithPath(\'" + mLocalPathToJSON + "\');");

                ((CustomApplication) getActivity().getApplication()).currentlyLoading.set(false);
            }
        }
    }

    /**
     * Forwards the interface's requests to this fragment; getLocalPathToJSON reads the field on
     * each call, so it reflects any path set in onCreate.
     */
    FavouritesWebInterface.Callback templateCallback = new FavouritesWebInterface.Callback() {
        @Override
        public void loadUrl(String url) {
            FavouritesOverviewFragment.this.loadUrl(url);
        }

        @Override
        public void setTemplateLoaded(boolean val) {
            FavouritesOverviewFragment.this.setTemplateLoaded(val);
        }

        @Override
        public void handleTemplateState() {
            FavouritesOverviewFragment.this.handleTemplateState();
        }

        @Override
        public String getLocalPathToJSON() {
            return mLocalPathToJSON;
        }
    };
}
