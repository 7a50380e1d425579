package com.branetra.news.utils.image;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.branetra.news.utils.cache.Cache;

import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The bridge "NMImage" (also "Image") of the web templates: a page asks for an image with
 * loadImage(url, id); the image is cached (Cache) in the background, then the page's
 * imageLoaded(id, localUrl) is called, with "" as localUrl when it could not be had. Once no
 * image is pending any more, the callback's onImagesLoaded() runs.
 */
public class ImageWebInterface {

    public interface Callback {
        void loadUrl(String url);
        void onImagesLoaded();
    }

    private final Cache mCache;
    private final Callback mCallback;
    private final AtomicInteger mPending = new AtomicInteger(0);

    public ImageWebInterface(Activity activity, Callback callback) {
        mCache = Cache.getInstance(activity);
        mCallback = callback;
    }

    @JavascriptInterface
    public void loadImage(final String url, final String id) {
        mPending.incrementAndGet();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String localUrl = "";
                if (!TextUtils.isEmpty(url)) {
                    File file = mCache.getFileFromCache(url);
                    String path = file != null ? file.getAbsolutePath() : null;
                    if (path == null) {
                        try {
                            path = mCache.writeToCache(url);
                        } catch (IllegalArgumentException e) {
                            path = null;
                        }
                    }
                    if (path != null) {
                        localUrl = "file://" + path;
                    }
                }
                mCallback.loadUrl("javascript:imageLoaded(" + JSONObject.quote(id) + "," + JSONObject.quote(localUrl) + ");");
                if (mPending.decrementAndGet() == 0) {
                    mCallback.onImagesLoaded();
                }
            }
        });
    }
}
