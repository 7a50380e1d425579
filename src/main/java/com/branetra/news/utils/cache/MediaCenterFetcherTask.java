package com.branetra.news.utils.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.MediaCenter;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Fetches media center pages (media-center/{page}, e.g. media-center_1.json, then each page's
 * nextResultURL) in the background, like ArticleFetcherTask. Each page is cached under
 * NewsCloudRESTClient.BASE_URL + "/media-center/" + page and carries the path of its cache file;
 * null stands for a page that could not be had.
 */
public class MediaCenterFetcherTask extends AsyncTask<String, MediaCenter, List<MediaCenter>> {
    private static final String TAG = "MediaCenterFetcherTask";

    public interface Callback {
        void oneFetched(MediaCenter fetched);
        void allFetched(List<MediaCenter> fetched);
    }

    private final Context mContext;
    private final Callback mCallback;

    public MediaCenterFetcherTask(Context context, Callback callback) {
        mContext = context.getApplicationContext();
        mCallback = callback;
    }

    @Override
    protected List<MediaCenter> doInBackground(String... pages) {
        List<MediaCenter> result = new ArrayList<>();
        for (String page : pages) {
            MediaCenter mediaCenter = fetch(page);
            publishProgress(mediaCenter);
            result.add(mediaCenter);
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(MediaCenter... values) {
        mCallback.oneFetched(values[0]);
    }

    @Override
    protected void onPostExecute(List<MediaCenter> mediaCenters) {
        mCallback.allFetched(mediaCenters);
    }

    private MediaCenter fetch(String page) {
        Cache cache = Cache.getInstance(mContext);
        String uri = NewsCloudRESTClient.BASE_URL + "/media-center/" + page;
        long lastModified = cache.getLastModified(uri);
        boolean isCached = lastModified > -1;

        if (isCached && cache.lastModificationWithinMinutes(5, lastModified)) {
            return getCachedMediaCenter(cache, uri);
        }

        MediaCenter mediaCenter = null;
        try {
            Call<MediaCenter> call;
            if (isCached) {
                call = NewsCloudRESTClient.getInstance().getMediaCenter(page, cache.toHTTPDateFormat(lastModified));
            } else {
                call = NewsCloudRESTClient.getInstance().getMediaCenter(page);
            }
            mediaCenter = call.execute().body();
            if (mediaCenter != null) {
                mediaCenter.setLocalPath(cache.writeToCache(uri, new Gson().toJson(mediaCenter)));
            } else if (isCached) {
                mediaCenter = getCachedMediaCenter(cache, uri);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while loading media center " + page, e);
            if (isCached) {
                mediaCenter = getCachedMediaCenter(cache, uri);
            }
        }
        return mediaCenter;
    }

    private MediaCenter getCachedMediaCenter(Cache cache, String uri) {
        MediaCenter result = null;
        try {
            File file = cache.getFileFromCache(uri);
            String json = FileUtils.getInstance(mContext).read(file).asString();
            if (!TextUtils.isEmpty(json)) {
                result = new Gson().fromJson(json, MediaCenter.class);
                result.setLocalPath(file.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while loading cached media center " + uri, e);
        }
        return result;
    }
}
