/*
 * Galleries are stored as the server's raw bytes and always read back from the cache file. A fresh
 * download, a failed request and a fresh cached copy all end in getCachedGallery. FetcherTask
 * calls fetch once per file name on its background thread.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.GalleryContainer;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import java.io.File;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * Fetches galleries by file name (galleries/gallery_{id}.json) in the background, like
 * ArticleFetcherTask. The server's file is cached as it is, under NewsCloudRESTClient.BASE_URL +
 * "/galleries/" + file name; null stands for a gallery that could not be had.
 */
public class GalleryFetcherTask extends FetcherTask<Gallery> {
    private static final String TAG = "GalleryFetcherTask";

    public interface Callback extends FetcherTask.Callback<Gallery> {
    }

    /**
     * Set per task. When true, the five-minute window is ignored and the server is always asked.
     */
    private final boolean mForceDownload;

    public GalleryFetcherTask(Context context, Callback callback, boolean forceDownload) {
        super(context, callback);
        mForceDownload = forceDownload;
    }

    @Override
    protected Gallery fetch(String fileName) {
        Cache cache = Cache.getInstance(mContext);
        // For example, "gallery_12.json" gives BASE_URL + "/galleries/gallery_12.json". That one
        // key is used both for the date lookup and for the stored copy.
        String uri = NewsCloudRESTClient.BASE_URL + "/galleries/" + fileName;
        long lastModified = cache.getLastModified(uri);
        boolean isCached = lastModified > -1;

        // The server is skipped only when a copy exists, the task is not forced and the copy is at
        // most about five minutes old. Every other case, including a missing copy, makes a
        // request.
        if (!(isCached && !mForceDownload && cache.lastModificationWithinMinutes(5, lastModified))) {
            try {
                Call<ResponseBody> call;
                if (isCached) {
                    call = NewsCloudRESTClient.getInstance().getGallery(fileName, cache.toHTTPDateFormat(lastModified));
                } else {
                    call = NewsCloudRESTClient.getInstance().getGallery(fileName);
                }
                ResponseBody body = call.execute().body();
                // A null body leaves the old copy in place, so the method still returns that copy
                // below.
                if (body != null) {
                    cache.writeToCache(uri, body.source());
                }
            } catch (Exception e) {
                Log.w(TAG, "Error while loading gallery " + fileName, e);
            }
        }
        // Read back from the cache in every case. After a download this is the new copy, after a
        // failure the old one, and null when neither exists.
        return getCachedGallery(cache, uri);
    }

    private Gallery getCachedGallery(Cache cache, String uri) {
        Gallery result = null;
        try {
            File file = cache.getFileFromCache(uri);
            String json = FileUtils.getInstance(mContext).read(file).asString();
            if (!TextUtils.isEmpty(json)) {
                // The file holds the server's wrapper object, so the gallery is taken out of
                // GalleryContainer. A container without a gallery throws at setLocalPath and ends
                // as null through the catch.
                result = new Gson().fromJson(json, GalleryContainer.class).getGallery();
                result.setLocalPath(file.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while loading cached gallery " + uri, e);
        }
        return result;
    }
}
