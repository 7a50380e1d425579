/*
 * Hosts the article ViewPager and drives its action-bar menu: favouriting, sharing, manual refresh
 * and going home. A refresh shows a loading overlay, sets the static IS_UPDATING flag and posts an
 * OnArticleRefreshEvent. resetRefresh hides the overlay and clears the flag; it runs when a page
 * fragment reports articleLoaded through mCallback, or when the pager's scroll state changes. A
 * connectivity receiver, live between onResume and onPause, runs the same refresh when the shown
 * article has no local copy. Each menu action sets mCurrentArticle from the pager, and the menu
 * rebuild that invalidateOptionsMenu triggers reads it back.
 */
package com.branetra.news.modules.article;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.basic.views.RefreshManager;
import com.branetra.news.model.Article;
import com.branetra.news.modules.article.events.OnArticleRefreshEvent;
import com.branetra.news.modules.article.events.OnInitGalleryPagerEvent;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.network.NetworkBroadcastReceiver;
import com.branetra.news.utils.network.NetworkUtils;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Pages through the articles in a ViewPager and handles the article menu.
 */
public class ArticlePagerFragment extends BaseArticlePagerFragment {

    private static final String TAG = "ArticlePagerFragment";

    /**
     * Static, so one refresh in flight is shared by every instance of this fragment. While it is
     * true, further menu refreshes are blocked and the connectivity receiver's condition is false.
     */
    private static boolean IS_UPDATING = false;

    /**
     * Article the menu is built for; null makes onCreateOptionsMenu fall back to mArticles at
     * mArticlePosition.
     */
    private Article mCurrentArticle = null;

    private MenuItem mMenuItemRefresh;

    private RefreshManager mRefreshManager;

    private LoadingBroadcastReceiver mNetworkBroadcastReceiver;

    /**
     * Installed on each page fragment by onGetItem. When this fragment is registered with
     * EventBus, the posted event reaches onEventMainThread(OnResetRefreshIconEvent) on the main
     * thread, which calls resetRefresh.
     */
    private ArticleFragment.Callback mCallback = new ArticleFragment.Callback() {
        @Override
        public void articleLoaded() {
            EventBus.getDefault().post(new OnResetRefreshIconEvent());
        }
    };

    /**
     * Request code passed with the share chooser so onActivityResult can tell its result apart.
     */
    static final int SHARE = 1200;

    public static Fragment newFragment() {
        return new ArticlePagerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The listener calls back into onPageScrolled and resetRefresh on this fragment.
        mPager.setOnPageChangeListener(new PageChangeListener(this));
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.article_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // While no articles are loaded, only the inflated menu is set up.
        if (mArticles != null && !mArticles.isEmpty()) {
            if (mCurrentArticle == null) {
                mCurrentArticle = mArticles.get(mArticlePosition);
            }
            if (mCurrentArticle == null) {
                return;
            }
            setTitle(mCurrentArticle);
            mMenuItemRefresh = menu.findItem(R.id.menu_item_refresh);

            // Each freshly inflated menu gets a new RefreshManager around its refresh item, and
            // onRefreshDone is called on it at once.
            mRefreshManager = new RefreshManager(getActivity(), mMenuItemRefresh);
            mRefreshManager.onRefreshDone();

            MenuItem favourites = menu.findItem(R.id.menu_item_favourite);
            final MenuItem share = menu.findItem(R.id.menu_item_share);
            // Info articles get no share, favourite or refresh action; returning here also leaves
            // mCurrentArticle set.
            if (mCurrentArticle.isInfoArticle()) {
                share.setVisible(false);
                favourites.setVisible(false);
                mMenuItemRefresh.setVisible(false);
                return;
            }
            // The favourite flag is re-read from CachePreferences, keyed by the article's JSON
            // URL, so the icon matches the stored state after a favourite change invalidated the
            // menu.
            mCurrentArticle.setIsFavourite(CachePreferences.getInstance(getActivity()).isFavourite(mCurrentArticle.getCompleteURLToJSON()));
            if (favourites != null && mCurrentArticle != null) {
                try {
                    favourites.setIcon(mCurrentArticle.isFavourite() ? getResources().getDrawable(R.drawable.ic_action_important_black) : getResources().getDrawable(R.drawable.ic_action_important));
                } catch (NullPointerException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            // Cleared so the next build uses mArticles at mArticlePosition unless a menu action
            // sets it again. For example, after a favourite tap on page 3 the rebuild draws
            // article 3's icon and then clears it.
            mCurrentArticle = null;
        }
    }
    private void setTitle(Article firstArticle) {
        if (getActivity() != null) {
            ActionBar actionBar = ((DialogActionBarActivity) getActivity()).getSupportActionBar();
            if (actionBar != null && actionBar.getTitle() != null && actionBar.getTitle().equals(getString(R.string.app_name))) {
                actionBar.setTitle(mCurrentArticle.getFirstRessortName());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every action works on the page now shown: with the pager on item 3 this is
        // mArticles.get(3).
        mCurrentArticle = mArticles.get(mPager.getCurrentItem());
        switch (item.getItemId()) {
            case R.id.menu_item_favourite:
                // Favouriting needs a local path; without one the tap is consumed with no effect,
                // as with share.
                if (TextUtils.isEmpty(mCurrentArticle.getLocalPath())) {
                    return true;
                }
                if (mCurrentArticle.isFavourite()) {
                    removeFromFavourites();
                } else {
                    addToFavourites();
                }
                return true;
            case R.id.menu_item_refresh:
                // A tap while IS_UPDATING is true is swallowed, so only one menu refresh runs at a
                // time.
                if (IS_UPDATING) {
                    return true;
                }
                if (NetworkUtils.getInstance(getActivity()).isOnline()) {
                    IS_UPDATING = true;
                    refresh();
                } else {
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.device_is_offline);
                }
                return true;
            case R.id.menu_item_share:
                if (TextUtils.isEmpty(mCurrentArticle.getLocalPath())) {
                    return true;
                }
                shareArticle();
                return true;
            case android.R.id.home:
                getActivity().finish();
                return true;
        }
        // Unknown items return false so the activity or other fragments may handle them.
        return false;
    }

    @Override
    protected void onGetItem(final ArticleFragment fragment) {
        // Every page fragment the base class hands over gets mCallback, so any page finishing its
        // load resets the refresh state.
        fragment.setCallback(mCallback);
    }

    /**
     * The overlay shown here stays until resetRefresh hides it. Listeners get both the article and
     * its pager position, and pending image loads are cancelled.
     */
    private void refresh() {
        ((DialogActionBarActivity) getActivity()).showLoadingOverlay();
        int position = mPager.getCurrentItem();
        mCurrentArticle = mArticles.get(position);
        EventBus.getDefault().post(new OnArticleRefreshEvent(mCurrentArticle, position));
        ImageLab.getInstance(getActivity()).cancelAll();
    }

    private void removeFromFavourites() {
        // The returned flag is negated before it is stored, so a true result leaves the article
        // marked as not favourite.
        boolean isFavourite = !CachePreferences.getInstance(getActivity()).removeFavouritesMark(getActivity(),
                mCurrentArticle.getCompleteURLToJSON());
        mCurrentArticle.setIsFavourite(isFavourite);
        // Rebuilding the menu calls onCreateOptionsMenu, which redraws the favourite icon for
        // mCurrentArticle.
        getActivity().invalidateOptionsMenu();
    }

    private void addToFavourites() {
        boolean isFavourite = CachePreferences.getInstance(getActivity()).markAsFavourite(getActivity(),
                mCurrentArticle.getCompleteURLToJSON());
        // The stored flag is whatever markAsFavourite returned; the tracking event below is sent
        // either way.
        mCurrentArticle.setIsFavourite(isFavourite);

        TrackingUtils.getTracker(getActivity()).trackEvent(R.string.tracking_event_category_article,
                R.string.tracking_event_action_menu_article,
                R.string.tracking_event_label_favourite);

        getActivity().invalidateOptionsMenu();
    }

    public void shareArticle() {
        String title = mCurrentArticle.getFirstHeadline();
        try {
            // The headline is read as URL-encoded UTF-8, e.g. "Rain%20today+again" becomes "Rain
            // today again"; on failure the raw headline is kept.
            title = URLDecoder.decode(title, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // keep the undecoded headline
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, mCurrentArticle.getShareUrl());
        // The share URL is also kept in a static field on ArticleFragment.
        ArticleFragment.ARTICLE_PUBLIC_URL = mCurrentArticle.getShareUrl();

        startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.shareTitle)), SHARE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The share is tracked for any result code, including a dismissed chooser.
        if (requestCode == SHARE) {
            TrackingUtils.getTracker(getActivity()).trackEvent(R.string.tracking_event_category_article,
                    R.string.tracking_event_action_menu_article,
                    R.string.tracking_event_label_share);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marker event with no data; only this class posts and receives it.
     */
    private static class OnResetRefreshIconEvent {

    }

    public void onEventMainThread(OnResetRefreshIconEvent action) {
        resetRefresh();
    }

    public void onEventMainThread(OnInitGalleryPagerEvent action) {
        // Only the page currently shown sets up its sub-pager; events for other pages are dropped.
        if(action.getId() == mPager.getCurrentItem()){
            mPager.initSubPager(action.getLeft(),action.getTop(),action.getRight(),action.getBottom());
        }
    }

    /**
     * Reached from the articleLoaded event and from every pager scroll-state change, so scrolling
     * also ends the overlay and allows a new refresh.
     */
    final void resetRefresh() {
        ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();
        IS_UPDATING = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver each resume, removed in onPause, so connectivity changes are only seen
        // while the fragment is resumed.
        mNetworkBroadcastReceiver = new LoadingBroadcastReceiver();
        getActivity().registerReceiver(mNetworkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(mNetworkBroadcastReceiver);
        // Pending image loads are cancelled as the fragment pauses, as in refresh.
        ImageLab.getInstance(getActivity()).cancelAll();
        super.onPause();
    }

    /**
     * Ties connectivity changes to reloading. loadContent runs refresh, the same path as the
     * refresh item, though IS_UPDATING is not set on this path.
     */
    private class LoadingBroadcastReceiver extends NetworkBroadcastReceiver {

        @Override
        protected boolean condition() {
            boolean articleLoadingInBackground = false;
            // The size check keeps get() in range when the list is shorter than the pager's index.
            if (mPager != null && mArticles != null && mArticles.size() > mPager.getCurrentItem()) {
                Article currentArticle = mArticles.get(mPager.getCurrentItem());
                // True only while no refresh runs and the current article has no local path yet.
                articleLoadingInBackground = !IS_UPDATING && currentArticle != null
                        && TextUtils.isEmpty(currentArticle.getLocalPath());
            }
            return articleLoadingInBackground;
        }

        @Override
        protected void loadContent() {
            refresh();
        }
    }

    @Override
    protected String getName() {
        // Reports the same name used as the log tag.
        return ArticlePagerFragment.TAG;
    }
}
