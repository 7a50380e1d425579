package com.branetra.news.utils.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Fetches ressort pages (ressorts/{path}) in the background, like ArticleFetcherTask: a cached copy
 * younger than about five minutes is used without a network call (unless forced), else the server
 * is asked, falling back to the cached copy. Each page is cached under
 * NewsCloudRESTClient.BASE_URL + "/ressorts/" + path and carries the path of its cache file; null
 * stands for a page that could not be had.
 */
public class RessortFetcherTask extends AsyncTask<String, Ressort, List<Ressort>> {
    private static final String TAG = "RessortFetcherTask";

    public interface Callback {
        void oneFetched(Ressort fetched);
        void allFetched(List<Ressort> fetched);
    }

    private final Context mContext;
    private final Callback mCallback;
    private final boolean mForceDownload;

    public RessortFetcherTask(Context context, Callback callback, boolean forceDownload) {
        mContext = context.getApplicationContext();
        mCallback = callback;
        mForceDownload = forceDownload;
    }

    @Override
    protected List<Ressort> doInBackground(String... paths) {
        List<Ressort> result = new ArrayList<>();
        for (String path : paths) {
            Ressort ressort = fetch(mContext, path, mForceDownload);
            publishProgress(ressort);
            result.add(ressort);
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Ressort... values) {
        mCallback.oneFetched(values[0]);
    }

    @Override
    protected void onPostExecute(List<Ressort> ressorts) {
        mCallback.allFetched(ressorts);
    }

    /**
     * Fetches one ressort page; also used by RessortFetcherJob.
     */
    static Ressort fetch(Context context, String path, boolean forceDownload) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Cache cache = Cache.getInstance(context);
        String uri = NewsCloudRESTClient.BASE_URL + "/ressorts/" + path;
        long lastModified = cache.getLastModified(uri);
        boolean isCached = lastModified > -1;

        if (isCached && !forceDownload && cache.lastModificationWithinMinutes(5, lastModified)) {
            return getCachedRessort(context, cache, uri);
        }

        Ressort ressort = null;
        try {
            Call<Ressort> call;
            if (isCached) {
                call = NewsCloudRESTClient.getInstance().getRessort(path, cache.toHTTPDateFormat(lastModified));
            } else {
                call = NewsCloudRESTClient.getInstance().getRessort(path);
            }
            ressort = call.execute().body();
            if (ressort != null) {
                ressort.setLocalPath(cache.writeToCache(uri, new Gson().toJson(ressort)));
            } else if (isCached) {
                ressort = getCachedRessort(context, cache, uri);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while loading ressort " + path, e);
            if (isCached) {
                ressort = getCachedRessort(context, cache, uri);
            }
        }
        return ressort;
    }

    private static Ressort getCachedRessort(Context context, Cache cache, String uri) {
        Ressort result = null;
        try {
            File file = cache.getFileFromCache(uri);
            String json = FileUtils.getInstance(context).read(file).asString();
            if (!TextUtils.isEmpty(json)) {
                result = new Gson().fromJson(json, Ressort.class);
                result.setLocalPath(file.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while loading cached ressort " + uri, e);
        }
        return result;
    }
}
