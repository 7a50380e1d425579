/*
 * Exposes Java methods to the start page's JavaScript under the bridge name that the fragment
 * assigns, and turns page taps into app navigation. Readiness and JSON notices go straight to the
 * Callback, which the fragment implements over its own state. Before an article opens, the tap
 * must pass an access check on the article's node id: on approval the article pager opens,
 * otherwise the authentication screen does, and both outcomes reset the page's selection. Ressort
 * taps either open the ressort list directly from a path or fetch the ressort first and then open
 * its local copy.
 */
package com.branetra.news.modules.start.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.ressort.list.RessortListActivity;
import com.branetra.news.modules.ressort.list.RessortListFragment;
import com.branetra.news.utils.cache.RessortFetcherTask;

import java.util.List;

public class StartWebInterface {
    private static final String TAG = "StartWebInterface";
    
    Activity mActivity;
    Callback mCallback;
    /**
     * Holds the listener for the most recent access check; each article tap replaces it.
     */
    private Authenticator.OnAuthenticationFinished mAuthCallback;

    public StartWebInterface(Activity c, Callback callback) {
        mActivity = c;
        mCallback = callback;
    }

    /**
     * This method gets called from javascript.
     */
    @JavascriptInterface
    public void templateReadyToLoadJSON() {
        // Marks the template ready before the state check, so the check can push the JSON at once
        // if the data has already arrived.
        mCallback.setTemplateLoaded(true);
        mCallback.handleTemplateState();
    }

    /**
     * This overload opens the ressort list straight from the path and title given by the page,
     * with the overlay shown until the next screen takes over.
     */
    @JavascriptInterface
    public void loadRessort(String ressortListPath, String ressortTitle) {
        ((DialogActionBarActivity)mActivity).showLoadingOverlay();

        Intent ressortIntent = new Intent(mActivity, RessortListActivity.class);

        ressortIntent.putExtra(RessortListFragment.ARG_PATH, ressortListPath);
        ressortIntent.putExtra(RessortListFragment.ARG_ACTIONBAR_TITLE, ressortTitle);
        ressortIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        mActivity.startActivity(ressortIntent);
    }

    @JavascriptInterface
    public void loadTopTeaserArticle(String id, final int articlePosition) {
        mAuthCallback = new Authenticator.OnAuthenticationFinished() {

            @Override
            public void onAllowed(Context c) {
                mCallback.loadUrl("javascript:resetSelection();");

                ArticlePagerActivity.openArticle()
                        .fromRessort(mCallback.getTopTeasers())
                        .atPosition(articlePosition)
                        .withActionBarTitle(mActivity.getString(R.string.app_name))
                        .now(mActivity);
            }

            @Override
            public void onNotAllowed() {
                mCallback.loadUrl("javascript:resetSelection();");

                AuthActivity.openUniversalScreen(mActivity, -1, this);
            }
        };

        // articlePosition indexes the top-teaser ressort returned by the callback, so it must lie
        // within that ressort's article list; the same position then selects the article in the
        // pager.
        Article topTeaser = mCallback.getTopTeasers().getArticles().get(articlePosition);
        Log.d(TAG, "Artikel: " + topTeaser.getTitle());

        String nodeId = topTeaser.getArticleNodeId();
        // Access is checked against the article's node id, and the listener above decides which
        // screen opens.
        Authenticator.getInstance(mActivity).checkSection(-1, mAuthCallback, nodeId);
    }

    @JavascriptInterface
    public void loadArticle(final String articleNodeId, final String actionBarTitle, final String ressortPath, final int position) {
        mAuthCallback = new Authenticator.OnAuthenticationFinished() {

            @Override
            public void onAllowed(Context c) {
                mCallback.loadUrl("javascript:resetSelection();");

                // Opens the article by its node id within the ressort at ressortPath, using the
                // title passed in from the page.
                ArticlePagerActivity.openArticle()
                        .withNodeId(articleNodeId)
                        .fromRessort(ressortPath)
                        .withActionBarTitle(actionBarTitle)
                        .now(mActivity);
            }

            @Override
            public void onNotAllowed() {
                mCallback.loadUrl("javascript:resetSelection();");

                AuthActivity.openUniversalScreen(mActivity, -1, this);
            }
        };

        Authenticator.getInstance(mActivity).checkSection(-1, mAuthCallback, articleNodeId);
    }

    @JavascriptInterface
    public void loadRessort(String path) {
        // Fetches the ressort in the background; the callback receives one result, and a null
        // result means the fetch failed.
        RessortFetcherTask rft = new RessortFetcherTask(mActivity, new RessortFetcherTask.Callback() {

            @Override
            public void oneFetched(Ressort ressort) {
                // Resets the page selection and removes the overlay whatever the outcome.
                mCallback.loadUrl("javascript:resetSelection();");

                ((DialogActionBarActivity)mActivity).hideLoadingOverlay();

                if (ressort == null) {
                    ((DialogActionBarActivity)mActivity).openAlertDialog(R.string.title_info, R.string.downloadFailed, R.string.message_article, R.string.empty);
                }
                else {
                    RessortListActivity.openLocalRessort(ressort.getLocalPath())
                            .withActionBarTitle(ressort.getRessortTitle())
                            .now(mActivity);

                    ((DialogActionBarActivity)mActivity).showLoadingOverlay();
                }
            }

            @Override
            public void allFetched(List<Ressort> ressort) {
            }
        }, false);

        rft.execute(path);
    }

    /**
     * Implemented by the fragment's templateCallback; the bridge reads and changes fragment state
     * only through these methods.
     */
    public interface Callback {
        void setTemplateLoaded(boolean templateLoaded);
        void handleTemplateState();
        String getLocalPathToJSON();
        void jsonLoaded();
        void loadUrl(String url);
        Ressort getTopTeasers();
    }

    @JavascriptInterface
    public void jsonLoaded() {
        mCallback.jsonLoaded();
    }

    @JavascriptInterface
    public void complete() {
    }
}
