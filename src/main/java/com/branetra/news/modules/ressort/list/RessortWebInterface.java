package com.branetra.news.modules.ressort.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.cache.RessortFetcherTask;
import com.branetra.news.utils.dialog.OnShowLoadingIndicatorEvent;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Die Schnittstelle zwischen JavaScript und Java.
 */
public class RessortWebInterface {

    private static final String TAG = "RessortWebInterface";
    Activity mActivity;
    Context mAppContext;
    Callback mCallback;

    /**
     * The application context is kept so article loading after authentication does not depend on
     * the activity staying alive.
     */
    public RessortWebInterface(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
        mAppContext = activity.getApplicationContext();
    }

    public interface Callback {
        void setTemplateLoaded(boolean templateLoaded);

        void handleTemplateState();

        void loadUrl(String url);

        void loadArticle(int position, Context applicationContext);

        String getLocalPathToJSON();

        Ressort getRessort();

        void jsonLoaded();

        void appendNextLoadedJson(Ressort next);
    }


    /**
     * Called by JavaScript when the template is ready to load the ressort JSON.
     */
    @JavascriptInterface
    public void templateReadyToLoadJSON() {
        this.mCallback.setTemplateLoaded(true);
        this.mCallback.handleTemplateState();
    }


    /**
     * Called by JavaScript to open a ressort in its own list screen.
     *
     * @param ressort path of the ressort
     * @param title   action bar title
     */
    @JavascriptInterface
    public void loadRessort(String ressort, String title) {
        // The loading indicator is shown before the list activity is started.
        EventBus.getDefault().post(new OnShowLoadingIndicatorEvent());
        Intent i = new Intent(this.mActivity, RessortListActivity.class);
        i.putExtra(RessortListFragment.ARG_PATH, ressort);
        i.putExtra(RessortListFragment.ARG_ACTIONBAR_TITLE, title);
        // NEW_TASK is added because the intent is started from a JavaScript bridge call.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.mActivity.startActivity(i);
    }

    /**
     * Called by JavaScript to fetch the next ressort JSON and hand it to the page.
     */
    @JavascriptInterface
    public void loadNext(String url) {
        RessortFetcherTask ressortFetcherTask = new RessortFetcherTask(this.mActivity, new RessortFetcherTask.Callback() {
            @Override
            public void oneFetched(Ressort one) {
                // A null result is skipped, so the page gets no callback when a fetch fails.
                if (one != null) {
                    RessortWebInterface.this.mCallback.loadUrl(
                            "javascript:addDownloadedJsonWithPath('" + one.getLocalPath() + "')");
                    RessortWebInterface.this.mCallback.appendNextLoadedJson(one);
                }
            }

            @Override
            public void allFetched(List<Ressort> ressortList) {
            }
        }, false);
        ressortFetcherTask.execute(url);
    }

    /**
     * Called by JavaScript to open the article at the given index after an
     * authentication check.
     *
     * @param position index of the article in the current ressort
     */
    @JavascriptInterface
    public void loadArticle(final int position) {
        Authenticator.OnAuthenticationFinished listener = new Authenticator.OnAuthenticationFinished() {
            @Override
            public void onAllowed(Context context) {
                RessortWebInterface.this.mCallback.loadArticle(position, RessortWebInterface.this.mAppContext);
            }

            @Override
            public void onNotAllowed() {
                // The same listener is passed on, so a successful login later still opens the
                // article.
                AuthActivity.openUniversalScreen(RessortWebInterface.this.mActivity, -1, this);
            }

        };

        List<Article> articleList;
        Ressort ressort = this.mCallback.getRessort();
        articleList = ressort.getArticles();
        // The position comes straight from JavaScript; an index outside the ressort's article list
        // throws here.
        Article article = articleList.get(position);
        Authenticator auth = Authenticator.getInstance(this.mActivity);
        // -1 is the section value used here and in SearchFragment for the article access check.
        auth.checkSection(-1, listener, article.getArticleNodeId());
    }

    /**
     * JavaScript called in success function
     */
    @JavascriptInterface
    public void jsonLoaded() {
        this.mCallback.jsonLoaded();
    }

    /**
     * function called by javascript
     */
    @JavascriptInterface
    public void complete() {
    }


}
