package com.branetra.news.utils.cache;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import java.io.File;

import retrofit2.Call;

/**
 * One kind of JSON file of the news cloud, fetched as ArticleFetcherTask does: a cached copy
 * younger than about five minutes is used without a network call (unless forced), else the server
 * is asked and its answer cached, falling back to the cached copy. A file is cached under
 * NewsCloudRESTClient.BASE_URL + dir + name and carries the path of its cache file; null stands
 * for a file that could not be had.
 */
abstract class CloudJson<T> {
    private static final String TAG = "CloudJson";

    private final String mDir;
    private final Class<T> mType;

    CloudJson(String dir, Class<T> type) {
        mDir = dir;
        mType = type;
    }

    /**
     * The server's call for the file; since is the cached copy's date, null when there is none.
     */
    abstract Call<T> call(NewsCloudRESTClient.News client, String name, String since);

    abstract void setLocalPath(T fetched, String localPath);

    T fetch(Context context, String name, boolean forceDownload) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        Cache cache = Cache.getInstance(context);
        String uri = NewsCloudRESTClient.BASE_URL + mDir + name;
        long lastModified = cache.getLastModified(uri);
        boolean isCached = lastModified > -1;

        if (isCached && !forceDownload && cache.lastModificationWithinMinutes(5, lastModified)) {
            return getCached(context, cache, uri);
        }

        T fetched = null;
        try {
            String since = isCached ? cache.toHTTPDateFormat(lastModified) : null;
            fetched = call(NewsCloudRESTClient.getInstance(), name, since).execute().body();
            if (fetched != null) {
                setLocalPath(fetched, cache.writeToCache(uri, new Gson().toJson(fetched)));
            } else if (isCached) {
                fetched = getCached(context, cache, uri);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while loading " + uri, e);
            if (isCached) {
                fetched = getCached(context, cache, uri);
            }
        }
        return fetched;
    }

    private T getCached(Context context, Cache cache, String uri) {
        T result = null;
        try {
            File file = cache.getFileFromCache(uri);
            String json = FileUtils.getInstance(context).read(file).asString();
            if (!TextUtils.isEmpty(json)) {
                result = new Gson().fromJson(json, mType);
                setLocalPath(result, file.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while loading cached " + uri, e);
        }
        return result;
    }
}
