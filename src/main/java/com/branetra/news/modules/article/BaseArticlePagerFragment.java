/*
 * Shows a list of articles in a swipeable pager and grows that list page by page as the reader
 * nears its end. onCreate builds mArticles, either from the static articleCache on restore or from
 * intent extras: a single article, an article URL, a ressort parcel, a ressort path fetched by a
 * background job, or a local JSON file. setupAdapter hands mArticles to
 * MyFragmentStatePagerAdapter, which keeps its own copy in mItems. getCount queues the next
 * ressort page, and the EventBus handlers append each result to both lists. The atomic flags gate
 * the next-page request, the offline dialog, per-page tracking and a short run of adapter
 * refreshes after an offline page.
 */
package com.branetra.news.modules.article;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.gson.Gson;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.fragments.BaseFragment;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.media.gallery.OnViewPagerEvent;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.cache.ArticleFetcherJob;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.RessortFetcherJob;
import com.branetra.news.utils.cache.SettingsService;
import com.branetra.news.utils.network.NetworkUtils;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseArticlePagerFragment extends BaseFragment implements ArticleFragment.TrackingCallback {

    private static final String TAG = "BaseArticlePagerFragment";

    /**
     * Used both as the pager's offscreen page limit and as the number of later article updates
     * that refresh the adapter after an offline, uncached page.
     */
    public static final int PAGES_IN_CACHE = 3;

    public static final String EXTRA_ARTICLE = "EXTRA_ARTICLE";
    public static final String EXTRA_POSITION = "EXTRA_POSITION";
    public static final String EXTRA_ARTICLE_NODE_ID = "EXTRA_ARTICLE_NODE_ID";
    public static final String EXTRA_RESSORT = "EXTRA_RESSORT";
    public static final String EXTRA_FORCE_DOWNLOAD = "EXTRA_FORCE_DOWNLOAD";
    public static final String EXTRA_RESSORT_PATH = "EXTRA_RESSORT_PATH";
    public static final String EXTRA_LOCAL_RESSORT_PATH = "EXTRA_LOCAL_RESSORT_PATH";
    public static final String EXTRA_ARTICLE_URL = "EXTRA_ARTICLE_URL";
    public static final String EXTRA_UTM = "EXTRA_UTM";
    public static final String EXTRA_ACTIONBAR_TITLE = "EXTRA_ACTIONBAR_TITLE";
    /**
     * Bundle key for the UUID that finds this instance's list in articleCache; the list itself is
     * never put in the Bundle.
     */
    private static final String EXTRA_UUID = "EXTRA_UUID";

    /**
     * Every background preload job queued here gets this same id.
     */
    private static final int PRELOAD_ID = -1;

    /**
     * Page to show; set from saved state, the intent, a node id lookup or each page change, and
     * applied in onResume and setupAdapter.
     */
    protected int mArticlePosition;
    private boolean mForceDownload;
    private Ressort mRessort;
    private String mRessortPath;
    private String mLocalRessortPath;
    private FrameLayout mLoadingLayout;
    private View mLoadingView;

    /**
     * Stays null until some source supplies articles; updateArticleData assumes it has the same
     * order as the adapter's mItems.
     */
    protected ArrayList<Article> mArticles;

    // article URL -> utm parameter
    private Map<String, String> utmMap;

    protected CustomViewPager mPager;
    protected MyFragmentStatePagerAdapter mAdapter;
    private String mArticleNodeId;

    /**
     * Keeps getCount, which the pager calls often, from queueing a second next-page job while one
     * is pending; cleared in onStop and when a fetch result arrives.
     */
    private AtomicBoolean mLoadingNextRessortStarted = new AtomicBoolean(false);
    /**
     * Limits the offline dialog to once per run of offline, uncached pages; cleared once a page is
     * online or cached.
     */
    private AtomicBoolean mOfflineMessageDisplayedOneTime = new AtomicBoolean(false);
    /**
     * Set to PAGES_IN_CACHE on an offline, uncached page; each following updateArticleData then
     * refreshes all pages and counts down, so 3 updates later the refreshes stop.
     */
    private AtomicInteger mWasOfflineBeforeCounter = new AtomicInteger(0);

    /**
     * Cleared on every page change and set by the first updateArticleData after it, so
     * mark-as-read and tracking run once per page visit.
     */
    private AtomicBoolean mCurrentPositionTracked = new AtomicBoolean(false);
    /**
     * Replaced by the saved UUID on restore, so the same key is written back on the next save.
     */
    private UUID uuid = UUID.randomUUID();
    /**
     * Static so the article list outlives this instance across a save and restore without going
     * into the Bundle; entries are keyed by the per-instance UUID and removed again on restore or
     * when the screen is closed.
     */
    private static final Map<UUID, ArrayList<Article>> articleCache = new HashMap<UUID, ArrayList<Article>>();

    private Gson mGson;
    private JobManager mJobManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getActivity().getIntent();
        EventBus.getDefault().register(this);

        mGson = new Gson();
        mJobManager = CustomApplication.getInstance().getJobManager();
        mArticles = null;

        // When the static map has no entry for the UUID, mArticles stays null and the intent
        // branch below runs again, overwriting the restored position with the intent's.
        if (savedInstanceState != null) {
            uuid = UUID.fromString(savedInstanceState.getString(EXTRA_UUID));
            mArticles = articleCache.remove(uuid);
            mArticlePosition = savedInstanceState.getInt(EXTRA_POSITION);
        }

        if (mArticles == null) {
            mArticlePosition = intent.getIntExtra(EXTRA_POSITION, 0);

            if (intent.hasExtra(EXTRA_ARTICLE_NODE_ID)) {
                mArticleNodeId = intent.getStringExtra(EXTRA_ARTICLE_NODE_ID);
            }

            if (intent.hasExtra(EXTRA_RESSORT)) {
                mRessort = intent.getParcelableExtra(EXTRA_RESSORT);
                mForceDownload = intent.getBooleanExtra(EXTRA_FORCE_DOWNLOAD, false);
            }

            if (intent.hasExtra(EXTRA_RESSORT_PATH)) {
                mRessortPath = intent.getStringExtra(EXTRA_RESSORT_PATH);
            }

            if (intent.hasExtra(EXTRA_LOCAL_RESSORT_PATH)) {
                mLocalRessortPath = intent.getStringExtra(EXTRA_LOCAL_RESSORT_PATH);
            }

            // a single article passed directly
            if (intent.hasExtra(EXTRA_ARTICLE)) {
                mArticles = new ArrayList<>();
                mArticles.add(intent.getParcelableExtra(EXTRA_ARTICLE));
            }

            // a single article given only by its URL
            String articleUrl = intent.getStringExtra(EXTRA_ARTICLE_URL);
            // Checked after EXTRA_ARTICLE, so an article URL replaces a directly passed article
            // when both extras are present.
            if (!TextUtils.isEmpty(articleUrl)) {
                Article article = new Article();
                article.setArticleURL(intent.getStringExtra(EXTRA_ARTICLE_URL));

                mArticles = new ArrayList<>();
                mArticles.add(article);

                // Keyed by the article URL so that getItem can find the parameter again from the
                // item's URL.
                String utm = intent.getStringExtra(EXTRA_UTM);
                if (!TextUtils.isEmpty(utm)) {
                    this.utmMap = new HashMap<>();
                    this.utmMap.put(articleUrl, utm);
                }
            }
        }
        // After a restore from the cache none of the ressort fields are set, so this leaves the
        // restored list alone; otherwise a ressort parcel or local file replaces any single
        // article set above.
        setupFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // May store null when no articles were ever loaded; onCreate then falls back to the
        // intent.
        articleCache.put(uuid, mArticles);

        outState.putString(EXTRA_UUID, uuid.toString());
        outState.putInt(EXTRA_POSITION, mArticlePosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_pager, container, false);

        mLoadingLayout = (FrameLayout) view.findViewById(R.id.loadingContainer);
        mLoadingView = inflater.inflate(R.layout.progress_container, container, false);
        mLoadingView.setBackgroundColor(getResources().getColor(android.R.color.white));
        mLoadingLayout.addView(mLoadingView);

        mPager = (CustomViewPager) view.findViewById(R.id.pager);
        // Keeps PAGES_IN_CACHE pages on each side of the current one alive.
        mPager.setOffscreenPageLimit(PAGES_IN_CACHE);
        mPager.setAdapter(mAdapter);
        // Only non-null when the view is recreated for an existing fragment; onViewCreated then
        // builds a fresh adapter anyway.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With a null list the pager gets no adapter and the loading view stays until a fetched
        // ressort arrives.
        setupAdapter(mArticles);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // On a configuration change the activity is not finishing, so the entry stays for the
        // recreated fragment to pick up.
        if (getActivity() != null && getActivity().isFinishing()) {
            articleCache.remove(uuid);
        }
        super.onDestroy();
    }

    /**
     * Clears all pending jobs.
     */
    @Override
    public void onStop() {
        // Dropping all queued jobs also drops any pending next-page or prefetch requests when the
        // fragment stops; getCount asks for the next page again once the pager is back.
        mJobManager.clear();
        // The pending next-page job may have been dropped by clear, so the guard must reopen or no
        // further page would ever be requested.
        mLoadingNextRessortStarted.set(false);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-resolves the position from the node id until its article is found, because the list
        // may have grown since creation.
        if (!TextUtils.isEmpty(mArticleNodeId) && mArticles != null && !mArticles.isEmpty()) {
            setCorrectPositionByNodeId();
        }
        // Safe to use mPager here because onCreateView runs before onResume.
        mPager.setCurrentItem(mArticlePosition);
    }

    @Override
    protected String getName() {
        return TAG;
    }

    /**
     * Hook for subclasses, called with every page fragment the adapter creates, before the pager
     * receives it.
     */
    protected void onGetItem(ArticleFragment item) {
    }

    /**
     * Picks the article source in priority order: ressort parcel, remote ressort path, local
     * ressort file. The remote case is asynchronous; its articles arrive through the
     * OnRessortFetchedEvent handler, which also builds the adapter. With none of the three,
     * mArticles keeps whatever onCreate set.
     */
    private void setupFragment() {
        // ressort data is already available
        if (mRessort != null) {
            mArticles = new ArrayList<>();
            mArticles.addAll(mRessort.getArticles());
        } else if (!TextUtils.isEmpty(mRessortPath)) {
            // article data is not available, download it
            mJobManager.addJobInBackground(new RessortFetcherJob(mRessortPath, Priority.HIGH, getActivity()));
        } else if (!TextUtils.isEmpty(mLocalRessortPath)) {
            try {
                // ressort data comes from local file
                String jsonString = FileUtils.getInstance(getActivity()).read(mLocalRessortPath).asString();
                // Any exception from reading or parsing shows the download-failed dialog, and
                // mArticles stays as it was.
                mRessort = mGson.fromJson(jsonString, Ressort.class);

                mArticles = new ArrayList<>();
                mArticles.addAll(mRessort.getArticles());
            } catch (Exception e) {
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.downloadFailed, R.string.message_ressort, R.string.empty);
            }

        }
    }

    /**
     * Replaces the stored data of the given article and tracks the current article once per page.
     *
     * @param article
     * @param source
     */
    @Override
    public void updateArticleData(Article article, String source) {

        if (mAdapter != null && mAdapter.mItems != null) {
            // indexOf relies on Article equality, so an article not in the adapter is still
            // tracked below but not stored.
            int index = mAdapter.mItems.indexOf(article);
            if (index >= 0) {
                mAdapter.mItems.set(index, article);

                // Copies the list before changing it, so any other holder of the previous list
                // object keeps it unchanged.
                mArticles = new ArrayList<>(mArticles);
                mArticles.set(index, article);
            }

            if (!mCurrentPositionTracked.getAndSet(true)) {
                // Uses the pager's current page, not the updated article, so the page in view is
                // what gets marked as read and tracked.
                Article currentArticle = mArticles.get(mPager.getCurrentItem());
                SettingsService.startActionMarkAsRead(getActivity().getApplicationContext(), currentArticle);
                trackArticle(currentArticle, source);
            }

            if (mWasOfflineBeforeCounter.get() > 0) {
                mAdapter.notifyDataSetChanged();
                mWasOfflineBeforeCounter.decrementAndGet();
            }
            // This shared flag is only cleared once an adapter with items exists.
            ArticleFragment.mIsArticleDataUpdating.set(false);
        }
    }

    private void trackArticle(Article article, String source) {
        // Skips tracking when the headline or share URL is empty.
        if (article != null && !TextUtils.isEmpty(article.getFirstHeadline()) && !TextUtils.isEmpty(article.getShareUrl())) {
            TrackingUtils.getTracker(getActivity()).trackView(getString(R.string.tracking_view_article) + "", article.getShareUrl(), article.getFirstHeadline(), source);
        }
    }

    /**
     * Works on its own copy of the articles. Because getItemPosition returns POSITION_NONE, every
     * notifyDataSetChanged recreates all page fragments.
     */
    protected class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<Article> mItems;

        MyFragmentStatePagerAdapter(FragmentManager fm, List<Article> items) {
            super(fm);
            mPager.setCurrentItem(mArticlePosition);

            // copy of the articles
            mItems = new ArrayList<>();
            mItems.addAll(items);

            ArrayList<Article> localArticles = new ArrayList<>();
            for (Article a : mItems) {
                if (!TextUtils.isEmpty(a.getLocalPath())) {
                    localArticles.add(a);
                }
            }
            // Articles that have a local path are queued for low-priority fetching as soon as the
            // adapter is built.
            preLoadArticles(localArticles);
        }

        @Override
        public Fragment getItem(int position) {
            Article item;
            // A position past the end of the list falls back to the first article instead of
            // failing.
            if (mItems.size() > position) {
                item = mItems.get(position);
            } else {
                item = mItems.get(0);
            }
            String utm = null;
            if (BaseArticlePagerFragment.this.utmMap != null) {
                // when the utm is set the map has a single entry
                utm = BaseArticlePagerFragment.this.utmMap.get(item.getArticleURL());
            }
            // Each page gets its position, the force-download flag from the intent and, for a
            // URL-opened article, its utm value.
            ArticleFragment fragment = (ArticleFragment) ArticleFragment.newInstance(item, position, mForceDownload, utm);
            onGetItem(fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // Has a side effect: once the current page is near the end, this queues the next
            // ressort page. The flag is set inside loadNextRessort, so later calls skip this until
            // a result arrives.
            if (mLoadingNextRessortStarted.get() == false && nextRessortAvailable(mPager.getCurrentItem())) {
                loadNextRessort();
            }
            return mItems == null ? 0 : mItems.size();
        }

        /**
         * Appends only the new page; null or empty lists change nothing and trigger no refresh.
         */
        private void addArticles(List<Article> articles) {
            if (articles != null && !articles.isEmpty()) {
                if (mItems == null) {
                    mItems = new ArrayList<>();
                }
                mItems.addAll(articles);
                notifyDataSetChanged();
            }

        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Returns true when all conditions are given: -must be online -position in view pager is equal or over
     * article count - 3 -the ressort has a next result url
     *
     * @param currentScrollPosition
     * @return
     */
    private boolean nextRessortAvailable(int currentScrollPosition) {
        boolean nextRessortAvailable = false;
        // is online?
        if (NetworkUtils.getInstance(getActivity()).isOnline()) {
            // we're seeing the last three articles
            if (currentScrollPosition > mArticles.size() - 4) {
                if (mRessort != null) {
                    if (!TextUtils.isEmpty(mRessort.getNextResultURL()) && !"none".equals(mRessort.getNextResultURL())) {

                        // we have a next result url
                        nextRessortAvailable = true;
                    }
                }
            }
        }
        return nextRessortAvailable;
    }

    private void loadNextRessort() {
        // Set before queueing, so getCount calls made meanwhile do not queue the same page twice.
        mLoadingNextRessortStarted.set(true);

        String nextRessortUrl = mRessort.getNextResultURL();
        // The job's result comes back through the OnRessortFetchedEvent handler, which appends the
        // page.
        mJobManager.addJobInBackground(new RessortFetcherJob(nextRessortUrl, Priority.MID, getActivity()));
    }

    protected void hideLoadingView() {
        // Null until onCreateView has run.
        if (mLoadingView == null) {
            return;
        }
        mLoadingView.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoadingView.setVisibility(View.GONE);
            }
        }).start();
        // The container and pager switch at once; only the spinner view itself fades out.
        mLoadingLayout.setVisibility(View.GONE);
        mPager.setVisibility(View.VISIBLE);
    }

    /**
     * Needs an attached activity and an existing pager, otherwise nothing happens. Each call
     * builds a new adapter on the child fragment manager and jumps to mArticlePosition.
     */
    private void setupAdapter(List<Article> articles) {

        if (getActivity() != null && mPager != null) {
            if (articles == null) {
                mPager.setAdapter(null);
            } else {
                mAdapter = new MyFragmentStatePagerAdapter(getChildFragmentManager(), articles);
                mPager.setAdapter(mAdapter);
                mPager.setCurrentItem(mArticlePosition);

                hideLoadingView();
            }
        }
    }

    /**
     * Enables or disables viewpager paging when BaseMediaFragment's viewpager's touch listener snatches touch event
     * from parent view
     *
     * @param event
     */
    public void onEventMainThread(OnViewPagerEvent event) {
        // Events can arrive after the fragment is detached, since it stays registered until
        // onDestroy.
        if (isDetached()) {
            return;
        }
        mPager.requestDisallowInterceptTouchEvent(event.disablePagerEvent());
    }

    /**
     * Handles a page change: preloads the next article or shows the offline message, and for a top teaser ressort
     * shows the article's ressort name in the action bar.
     */
    protected void onPageScrolled(int position) {
        // Runs on every page change: stores the position, reopens per-page tracking, then either
        // preloads the next article or handles an offline, uncached page.
        mArticlePosition = position;
        mCurrentPositionTracked.set(false);

        if (mAdapter.mItems == null || mAdapter.mItems.size() == 0) {
            return;
        }

        Article article = mAdapter.mItems.get(position);

        // offline and the article is not cached
        if (!NetworkUtils.getInstance(getActivity()).isOnline()
                && Cache.getInstance(getActivity()).getLastModified(article.getCompleteURLToJSON()) < 0) {
            if (mOfflineMessageDisplayedOneTime.get() == false) {
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.downloadFailed,
                        R.string.message_article, R.string.device_is_offline);
                mOfflineMessageDisplayedOneTime.set(true);
            }

            mWasOfflineBeforeCounter.set(PAGES_IN_CACHE);
        } else {
            // download next item
            List<Article> articles = mAdapter.mItems;

            // Preloads the following article, or the current one on the last page: with 10 items
            // at position 9, getCount is 10, not greater than 10, so item 9 is fetched. This
            // getCount call can also queue the next ressort page.
            Article nextArticle = articles.get((mAdapter.getCount() > position + 1) ? position + 1 : position);
            mJobManager.addJobInBackground(new ArticleFetcherJob(nextArticle.getArticleJsonURL(), Priority.LOW, PRELOAD_ID, getActivity()));

            mOfflineMessageDisplayedOneTime.set(false);
        }

        if (mRessort != null && mRessort.isTopTeaser()) {
            ((DialogActionBarActivity) getActivity()).getSupportActionBar().setTitle(article.getFirstRessortName());
        }

        // Mirrors the position into application-wide state.
        CustomApplication.getInstance().getStateInArticlePagerFragment().setArticlePosition(mArticlePosition);
    }

    /**
     * Handles both the first ressort download and every later page.
     */
    public void onEventMainThread(RessortFetcherJob.OnRessortFetchedEvent result) {
        if (getActivity() == null) {
            return;
        }
        ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();

        if (result.getRessort() == null) {

            if (NetworkUtils.getInstance(getActivity()).isOnline()) {
                // technical problem
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.downloadFailed, R.string.message_ressort, R.string.empty);
            } else {
                // offline
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.downloadFailed, R.string.message_ressort, R.string.device_is_offline);
            }
            // Returns before the guard is reset, so getCount queues no further next-page request
            // until onStop clears it.
            return;
        }

        // The first result becomes the ressort as is. Later pages merge their articles and
        // next-page URL into it, and only these merged results are saved in application state.
        if (mRessort == null) {
            mRessort = result.getRessort();
        } else {
            mRessort.addArticles(result.getRessort().getArticles());

            // refresh url, since it contains the current offset.
            mRessort.setNextResultURL(result.getRessort().getNextResultURL());

            // save path of loaded ressort
            CustomApplication.getInstance().getStateInArticlePagerFragment()
                    .addPathOfLoadedRessort(result.getRessort().getRessortPath());
            // save ressort
            CustomApplication.getInstance().setRessort(mRessort);
        }

        // Allows getCount to request the next page again; cleared before the adapter is fed, so a
        // request it makes while fed stays marked as running.
        mLoadingNextRessortStarted.set(false);

        if (mArticles == null) {
            mArticles = new ArrayList<>();
        }
        // Taken from the result rather than mRessort, so only the newly fetched page is appended
        // below.
        final List<Article> articles = result.getRessort().getArticles();

        if (articles == null || articles.isEmpty()) {
            // The dialog only appears when the reader has nothing to look at; an empty later page
            // is ignored.
            if (mArticles.isEmpty()) {
                ((DialogActionBarActivity) getActivity())
                        .openAlertDialog(R.string.title_info, R.string.downloadFailed, R.string.message_article, R.string.empty);
            }
        } else {
            mArticles.addAll(articles);
            // The wanted article may only appear in this page, so the position is looked up again.
            if (!TextUtils.isEmpty(mArticleNodeId)) {
                setCorrectPositionByNodeId();
            }

            // The first page with articles builds the adapter and hides the loading view; later
            // pages are appended to it.
            if (mAdapter == null) {
                setupAdapter(mArticles);
            } else {
                mAdapter.addArticles(articles);
            }
        }
    }

    /**
     * Only mArticles gets the fetched article; the adapter's copy in mItems is left as it was.
     */
    public void onEventMainThread(ArticleFetcherJob.OnArticleFetchedEvent event) {
        int index = mArticles.indexOf(event.getArticle());
        if (index > -1) {
            mArticles.set(index, event.getArticle());
        }
    }

    /**
     * Search for correct article position.
     */
    private void setCorrectPositionByNodeId() {
        List<Article> articles = new ArrayList<>();

        for (Article art : mArticles) {
            // TextUtils.equals treats two null node ids as equal.
            if (TextUtils.equals(art.getArticleNodeId(), mArticleNodeId)) {
                articles.add(art);
            }
        }

        // Position of the first article with that node id, or 0 when none matches. Once found, the
        // node id is done with, so later pages and resumes keep the page the user turned to.
        mArticlePosition = articles.isEmpty() ? 0 : mArticles.indexOf(articles.get(0));
        if (!articles.isEmpty()) {
            mArticleNodeId = null;
        }
    }

    /**
     * Queues one low-priority fetch per article JSON URL, all under the shared preload id.
     */
    private void preLoadArticles(List<Article> articles) {
        List<String> urls = new ArrayList<>();
        for (Article a : articles) {
            urls.add(a.getArticleJsonURL());
        }
        for (String url : urls) {
            mJobManager.addJobInBackground(new ArticleFetcherJob(url, Priority.LOW, PRELOAD_ID, getActivity()));
        }

    }
}
