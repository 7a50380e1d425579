/*
 * Loads articles by id on a background thread, preferring a cached copy younger than six minutes
 * and otherwise asking the REST client, which is given the cached file's timestamp when a copy
 * exists. A downloaded article is serialized with Gson and written through Cache, and the returned
 * file path is stored on the article. When a download fails or returns no body, the cached copy is
 * used if there is one. Each result goes to the callback as soon as it is ready, then the whole
 * list once the loop ends.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.Article;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ArticleFetcherTask extends AsyncTask<String, Article, List<Article>> {
    private static final String TAG = "ArticleFetcherTask";
    /**
     * Shared singleton from Cache.getInstance, so every task reads and writes the same cache files
     * and download records.
     */
    private final Cache mCache;

    public interface Callback {
        void oneFetched(Article fetched);
        void allFetched(List<Article> fetched);
    }
    private Callback mCallback;
    private Context mContext;
    /**
     * When true, the freshness shortcut is skipped and every id is requested, though a cached copy
     * is still the fallback on failure.
     */
    private boolean mForceDownload;

    public ArticleFetcherTask(Context context, Callback callback, boolean forceDownload) {
        mContext = context;
        mCallback = callback;
        mCache = Cache.getInstance(context);
        mForceDownload = forceDownload;
    }

    public ArticleFetcherTask(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
        mCache = Cache.getInstance(context);
        mForceDownload = false;
    }

    @Override
    protected List<Article> doInBackground(String... articleIds) {
        List<Article> result = new ArrayList<>();
        Log.d(TAG, "doInBackground " + Thread.currentThread().getId());
        for (final String articleId : articleIds) {
            Call<Article> getCall;
            Article article = null;
            // This uri is only the cache key; the request itself goes through the REST client by
            // id.
            final String uri = NewsCloudRESTClient.BASE_URL + "/articles/" + articleId;
            long lastModified = mCache.getLastModified(uri);
            // getLastModified returns -1 when no cached file is found, so any other value means a
            // copy exists.
            boolean isCached = (lastModified > -1);

            // With 5 passed in, a file modified at 10:00 counts as fresh until 10:06.
            if (isCached && !mForceDownload && mCache.lastModificationWithinMinutes(5, lastModified)) {
                // load from cache
                article = getCachedArticle(uri);
                publishProgress(article);
                result.add(article);
                continue;
            }
            try {
                if (isCached) {
                    getCall = NewsCloudRESTClient.getInstance().getArticle(articleId, mCache.toHTTPDateFormat(lastModified));
                } else {
                    getCall = NewsCloudRESTClient.getInstance().getArticle(articleId);
                }
                Response<Article> response = getCall.execute();
                article = response.body();
                if (article != null) {
                    Gson gson = new Gson();
                    String data = gson.toJson(article);
                    String path = mCache.writeToCache(uri, data);
                    article.setLocalPath(path);
                } else if (isCached) {
                    article = getCachedArticle(uri);
                }

            }
            catch (Exception e) {
                Log.w(TAG, "Error while loading article " + articleId, e);
                if (isCached) {
                    article = getCachedArticle(uri);
                }
            }
            // article may still be null here; it is published and added anyway, so the list keeps
            // one entry per requested id, in order.
            publishProgress(article);
            result.add(article);
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Article... values) {
        super.onProgressUpdate(values);
        Log.d(TAG, "progress " + Thread.currentThread().getId());
        // publishProgress is always called with a single article, so only the first value is read.
        Article article = values[0];
        mCallback.oneFetched(article);
    }

    @Override
    protected void onPostExecute(List<Article> articles) {
        super.onPostExecute(articles);
        Log.d(TAG, "onPostExecute " + Thread.currentThread().getId());
        mCallback.allFetched(articles);
    }

    private Article getCachedArticle(String uri) {
        Article result = null;
        try {
            File file = mCache.getFileFromCache(uri);
            String json = FileUtils.getInstance(mContext).read(file).asString();
            // An empty file yields null rather than an empty Article.
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                result = gson.fromJson(json, Article.class);
                result.setLocalPath(file.getAbsolutePath());
            }
        }
        catch (Exception e) {
            Log.w(TAG, "Error while loading cached startDataFlip " + uri, e);
        }
        return result;
    }
}
