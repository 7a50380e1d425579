/*
 * Each URL is downloaded in turn on the background thread. Paths are gathered in the order of the
 * given URLs, so the list may be shorter than the input.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads images into the cache (Cache.writeToCache), skipping empty URLs; the callback, if
 * any, gets the local paths of those that were stored.
 */
public class SimpleImageFetcherTask extends AsyncTask<String, Void, List<String>> {

    public interface Callback {
        void allFetched(List<String> localPaths);
    }

    private final Context mContext;
    private final Callback mCallback;

    public SimpleImageFetcherTask(Context context, Callback callback) {
        mContext = context.getApplicationContext();
        mCallback = callback;
    }

    @Override
    protected List<String> doInBackground(String... urls) {
        Cache cache = Cache.getInstance(mContext);
        List<String> localPaths = new ArrayList<>();
        for (String url : urls) {
            // Checked before each URL, so a cancel stops before the next download. AsyncTask then
            // calls onCancelled instead of onPostExecute, so the callback is not told.
            if (isCancelled()) {
                break;
            }
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            String localPath = cache.writeToCache(url);
            // writeToCache returns null for a URL it could not store, and such a URL leaves no
            // entry.
            if (localPath != null) {
                localPaths.add(localPath);
            }
        }
        return localPaths;
    }

    @Override
    protected void onPostExecute(List<String> localPaths) {
        if (mCallback != null) {
            mCallback.allFetched(localPaths);
        }
    }
}
