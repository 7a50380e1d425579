package com.branetra.news.modules.favourites;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.news.R;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;

import java.io.IOException;

/**
 * The bridge between the favourites template and the app, reached by the page as "Favourite".
 */
public class FavouritesWebInterface {

    private static final String TAG = "FavouritesWebInterface";
    Activity mActivity;
    Callback mCallback;

    public FavouritesWebInterface(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public interface Callback {
        void loadUrl(String url);

        void setTemplateLoaded(boolean loaded);

        void handleTemplateState();

        String getLocalPathToJSON();
    }

    /**
     * Called by JavaScript when the template is ready to load the favourites JSON.
     */
    @JavascriptInterface
    public void templateReadyToLoadJSON() {
        mCallback.setTemplateLoaded(true);
        mCallback.handleTemplateState();
    }

    /**
     * Called by JavaScript to open the favourite at the given index of the list the page was given;
     * the pager gets the whole favourites list, so the user can swipe through all of them.
     */
    @JavascriptInterface
    public void loadArticle(final int position) {
        final Ressort favourites;
        try {
            String json = FileUtils.getInstance(mActivity).read(mCallback.getLocalPathToJSON()).asString();
            favourites = new Gson().fromJson(json, Ressort.class);
        } catch (IOException e) {
            Log.e(TAG, "Favourites could not be read", e);
            return;
        }

        Authenticator.OnAuthenticationFinished listener = new Authenticator.OnAuthenticationFinished() {
            @Override
            public void onAllowed(Context context) {
                mCallback.loadUrl("javascript:resetSelection();");

                ArticlePagerActivity.openArticle()
                        .fromRessort(favourites)
                        .atPosition(position)
                        .withActionBarTitle(mActivity.getString(R.string.titleFavourites))
                        .now(mActivity);
            }

            @Override
            public void onNotAllowed() {
                mCallback.loadUrl("javascript:resetSelection();");

                AuthActivity.openUniversalScreen(mActivity, -1, this);
            }
        };

        String nodeId = favourites.getArticles().get(position).getArticleNodeId();
        Authenticator.getInstance(mActivity).checkSection(-1, listener, nodeId);
    }
}
