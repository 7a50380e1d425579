package com.branetra.news.utils.cache;

import android.content.Context;

import com.branetra.news.model.Article;
import com.branetra.news.utils.network.NewsCloudRESTClient;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import retrofit2.Call;

/**
 * Fetches one article (articles/{id}) and posts an OnArticleFetchedEvent with it, or with null
 * when it could be had neither from the server nor from the cache. The article is cached under
 * NewsCloudRESTClient.BASE_URL + "/articles/" + id, i.e. Article.getCompleteURLToJSON(). A cached
 * copy younger than about five minutes is used without asking the server, unless the job has
 * high priority.
 */
public class ArticleFetcherJob extends BaseJob {

    private static final CloudJson<Article> ARTICLES = new CloudJson<Article>("/articles/", Article.class) {
        @Override
        Call<Article> call(NewsCloudRESTClient.News client, String id, String since) {
            return since == null ? client.getArticle(id) : client.getArticle(id, since);
        }

        @Override
        void setLocalPath(Article article, String localPath) {
            article.setLocalPath(localPath);
        }
    };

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
        Article article = ARTICLES.fetch(mContext, mArticleId, getPriority() == Priority.HIGH);
        EventBus.getDefault().post(new OnArticleFetchedEvent(article, mId, mTitle));
    }

    @Override
    protected void onCancel() {
        EventBus.getDefault().post(new OnArticleFetchedEvent(null, mId, mTitle));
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
