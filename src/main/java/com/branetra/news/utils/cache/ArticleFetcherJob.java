package com.branetra.news.utils.cache;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.Article;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.io.File;

import retrofit2.Call;

/**
 * Fetches one article (articles/{id}) and posts an OnArticleFetchedEvent with it, or with null
 * when it could be had neither from the server nor from the cache. The article is cached under
 * NewsCloudRESTClient.BASE_URL + "/articles/" + id, i.e. Article.getCompleteURLToJSON(). A cached
 * copy younger than about five minutes is used without asking the server, unless the job has
 * high priority.
 */
public class ArticleFetcherJob extends BaseJob {

    private static final String TAG = "ArticleFetcherJob";

    private final String mArticleId;
    private final int mId;
    private final Context mContext;
    private String mTitle;

    /**
     * @param articleId the article's JSON file name, e.g. article_123.json
     * @param id        handed back in the event, so that its sender knows it
     */
    public ArticleFetcherJob(String articleId, int priority, int id, Context context) {
        super(new Params(priority));
        mArticleId = articleId;
        mId = id;
        mContext = context.getApplicationContext();
    }

    /**
     * A title handed back in the event (e.g. for the screen's action bar).
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public void onRun() throws Throwable {
        EventBus.getDefault().post(new OnArticleFetchedEvent(getArticle(), mId, mTitle));
    }

    @Override
    protected void onCancel() {
        EventBus.getDefault().post(new OnArticleFetchedEvent(null, mId, mTitle));
    }

    private Article getArticle() {
        if (TextUtils.isEmpty(mArticleId)) {
            return null;
        }
        Cache cache = Cache.getInstance(mContext);
        String uri = NewsCloudRESTClient.BASE_URL + "/articles/" + mArticleId;
        long lastModified = cache.getLastModified(uri);
        boolean isCached = lastModified > -1;

        if (isCached && getPriority() != Priority.HIGH && cache.lastModificationWithinMinutes(5, lastModified)) {
            return getCachedArticle(cache, uri);
        }

        Article article = null;
        try {
            Call<Article> call;
            if (isCached) {
                call = NewsCloudRESTClient.getInstance().getArticle(mArticleId, cache.toHTTPDateFormat(lastModified));
            } else {
                call = NewsCloudRESTClient.getInstance().getArticle(mArticleId);
            }
            article = call.execute().body();
            if (article != null) {
                article.setLocalPath(cache.writeToCache(uri, new Gson().toJson(article)));
            } else if (isCached) {
                article = getCachedArticle(cache, uri);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while loading article " + mArticleId, e);
            if (isCached) {
                article = getCachedArticle(cache, uri);
            }
        }
        return article;
    }

    private Article getCachedArticle(Cache cache, String uri) {
        Article result = null;
        try {
            File file = cache.getFileFromCache(uri);
            String json = FileUtils.getInstance(mContext).read(file).asString();
            if (!TextUtils.isEmpty(json)) {
                result = new Gson().fromJson(json, Article.class);
                result.setLocalPath(file.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while loading cached article " + uri, e);
        }
        return result;
    }

    public static class OnArticleFetchedEvent {

        private final Article article;
        private final int id;
        private final String title;

        public OnArticleFetchedEvent(Article article, int id, String title) {
            this.article = article;
            this.id = id;
            this.title = title;
        }

        /**
         * The article, null when fetching failed.
         */
        public Article getArticle() {
            return article;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }
}
