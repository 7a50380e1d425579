package com.branetra.news.utils.cache;

import android.content.Context;
import android.os.StatFs;

import com.branetra.news.utils.log.Log;
import com.squareup.picasso.Downloader;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;

class CustomDownloader implements Downloader {

    private static final String TAG = "CustomDownloader";
    private static final int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024; // 5MB
    private static final int MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024; // 50MB
    private final okhttp3.Cache cache;
    Context mContext;
    private final Call.Factory client;
    private boolean sharedClient = true;

    CustomDownloader(Context context) {
        // The cache directory comes from the shared Cache singleton, so downloaded images and the
        // app cache live in the same place.
        this(Cache.getInstance(context).mCacheDirectory);
        // Assigned after this(...) returns; load() depends on it being the application context, so
        // no Activity is held by the singleton Picasso.
        mContext = context.getApplicationContext();
    }

    /**
     * Create new downloader that uses the given OkHttp client and its cache.
     *
     * @param client An instance of OkHttpClient
     */
    private CustomDownloader(OkHttpClient client) {
        this.client = client;
        this.cache = client.cache();
    }

    /**
     * Create new downloader that uses OkHttp. This will install an image cache into the given
     * directory, sized relative to the available disk space.
     *
     * @param cacheDir The directory in which the cache should be stored
     */
    private CustomDownloader(File cacheDir) {
        this(cacheDir, calculateDiskCacheSize(cacheDir));
    }

    /**
     * Create a new downloader that uses OkHttp. This will install an image cache into the given
     * directory.
     *
     * @param cacheDir       The directory in which the cache should be stored
     * @param maxSize        The size limit for the cache.
     */
    private CustomDownloader(File cacheDir, long maxSize) {
        this(
                new OkHttpClient.Builder()
                        .cache(new okhttp3.Cache(cacheDir, maxSize))
                        .build()
        );
        sharedClient = false;
    }

    /**
     * Sizes the cache at 2% of the total volume, clamped to 5MB..50MB; e.g. a 1 GiB volume gives
     * about 21MB, a 64 GiB volume hits the 50MB cap. If StatFs rejects the path, the 5MB minimum
     * is used.
     */
    private static long calculateDiskCacheSize(File dir) {
        long size = MIN_DISK_CACHE_SIZE;
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            long available = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
            // Target 2% of the total space.
            size = available / 50;
        } catch (IllegalArgumentException ignored) {
        }
        // Bound inside min/max size for disk cache.
        return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
    }

    @Override
    public Response load(Request request) throws IOException {
        // Every response body is copied into the app Cache and then served back from the cache
        // file, so Picasso reads the stored copy rather than the network stream.
        Response response = client.newCall(request).execute();
        ResponseBody body = response.body();
        if (body != null) {
            HttpUrl url = request.url();

            // writeToCache consumes body.source(), so the original body cannot be read again after
            // this line.
            String imageCached = Cache.getInstance(mContext).writeToCache(url.toString(), body.source());
            Log.w(TAG, "image " + url + " cached: " + imageCached);

            // The replacement body keeps the original content type and length but streams from the
            // cached file; this depends on the write above having produced that file.
            BufferedSource source = Okio.buffer(Okio.source(Cache.getInstance(mContext).getFileFromCache(url.toString())));
            response = response.newBuilder().body(ResponseBody.create(body.contentType(), body.contentLength(), source)).build();
        }
        return response;
    }

    @Override
    public void shutdown() {
        // Only a client this class built itself owns its okhttp3 cache; a client passed in from
        // outside keeps its cache open.
        if (!sharedClient) {
            if (cache != null) {
                try {
                    cache.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
