/*
 * Shows a Ressort's top teasers in a CustomLoopViewPager with a circle indicator and previous/next
 * controls, plus an optional breaking-news box. The teasers and breaking news come from the
 * arguments on first creation and from saved state afterwards, and the adapter is built in
 * onCreate. Between onResume and onPause the fragment is registered on the EventBus and runs an
 * auto-swipe task on a Timer that lives until onDestroy. Next/previous events move the pager and
 * restart that task. New-teaser events replace the adapter, or are held in mNewData until
 * onActivityCreated.
 */
package com.branetra.news.modules.start.flip.topteaser;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branetra.auth.Authenticator;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.basic.fragments.BaseFragment;
import com.branetra.news.basic.views.CustomLoopViewPager;
import com.branetra.news.model.BreakingNews;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.media.gallery.SwipeTimer;
import com.branetra.news.modules.start.event.OnNewTopTeasersAvailableEvent;
import com.branetra.news.modules.start.event.OnNextTopTeaserSelectedEvent;
import com.branetra.news.modules.start.event.OnPreviousTopTeaserSelectedEvent;
import com.branetra.news.utils.log.Log;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public class TopTeaserFragment extends BaseFragment {

	private static final String ARG_TOP_TEASERS = "ARG_TOP_TEASERS";
	private static final String ARG_BREAKING_NEWS = "ARG_BREAKING_NEWS";
    /**
     * Multiplier used to start the pager midway through a range of repeated teaser sets, so there
     * is room to swipe both ways.
     */
    public static final int LOOPS = 1000;
	private BreakingNews mBreakingNews = null;
	private CustomLoopViewPager mPager;
	private TopTeaserAdapter mAdapter;
	private Ressort mTopTeaser;
	private CirclePageIndicator mCirclePageIndicator;
	private View switchPrev;
	private View switchNext;
	private Ressort mNewData = null;
	private Timer mTimer;
	private TimerTask mTimerTask;
	private Authenticator.OnAuthenticationFinished mAuthCallback;
    private static final String TAG = "TopTeaserFragment";

	public TopTeaserFragment() {
		super();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public static Fragment newInstance(Ressort articles, BreakingNews breakingNewsObj) {
		Fragment fragment = new TopTeaserFragment();
		Bundle args = new Bundle();

		args.putParcelable(ARG_TOP_TEASERS, articles);
		args.putParcelable(ARG_BREAKING_NEWS, breakingNewsObj);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();

		// Saved state is read under the same keys that onSaveInstanceState writes, so a recreated
		// fragment gets back the teasers it last showed.
		if (savedInstanceState == null) {
			mTopTeaser = getArguments().getParcelable(ARG_TOP_TEASERS);
			mBreakingNews = getArguments().getParcelable(ARG_BREAKING_NEWS);
		} else {
			mTopTeaser = savedInstanceState.getParcelable(ARG_TOP_TEASERS);
			mBreakingNews = savedInstanceState.getParcelable(ARG_BREAKING_NEWS);
		}

		mAdapter = new TopTeaserAdapter(getActivity(), mTopTeaser);

		mTimer = new Timer();
		mTimerTask = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// No view is created when detached or without teasers. The framework then skips
		// onViewCreated, so the mPager use there only runs with a real view.
		if (isDetached() || mTopTeaser == null) {
			return null;
		}
		LinearLayout breakingNewsTeaser = null;
		FrameLayout breakingNews = null;

		View v = inflater.inflate(R.layout.fragment_top_teaser, container, false);
		mPager = (CustomLoopViewPager) v.findViewById(R.id.viewpagerTopTeasers);
		mPager.setAdapter(mAdapter);
		mPager.setOffscreenPageLimit(3);

        int count = mTopTeaser.getArticles().size();

		mCirclePageIndicator = (CirclePageIndicator) v.findViewById(R.id.circlesIndicator);
		mCirclePageIndicator.setViewPager(mPager);
        mCirclePageIndicator.setRealCount(count);


		if (hasBreakingNews()) {
			breakingNewsTeaser = (LinearLayout) v.findViewById(R.id.breakingsNewsTeaser);
			breakingNews = (FrameLayout) v.findViewById(R.id.breakingNewsContent);
			breakingNewsTeaser.setVisibility(View.VISIBLE);
			breakingNews.setVisibility(View.VISIBLE);
			((TextView) breakingNews.findViewById(R.id.breakingNewsTitle)).setText(mBreakingNews.getSubTitle());
			((TextView) breakingNews.findViewById(R.id.breakingNewsText)).setText(mBreakingNews.getArticleHeadline1());
			((TextView) breakingNews.findViewById(R.id.articleURL)).setText(mBreakingNews.getArticleURL());
		}

		switchPrev = v.findViewById(R.id.switchPrevious);
		switchNext = v.findViewById(R.id.switchNext);
		// With a single teaser, the indicator and both arrows are hidden and paging is disabled
		// below. For example, count 1 gives GONE and enabled false, while count 2 gives VISIBLE
		// and true.
		int visibility = (count > 1 ? View.VISIBLE : View.GONE);
		mCirclePageIndicator.setVisibility(visibility);
		switchPrev.setVisibility(visibility);
		switchNext.setVisibility(visibility);

		mPager.enabled = count > 1;

		return v;
	}

	private boolean hasBreakingNews() {
		// Breaking news shows only when present and GlobalSettings reports that its headline still
		// needs showing.
		return  mBreakingNews != null && GlobalSettings.getInstance(getActivity()).isBreakingNewsNeededToShow(mBreakingNews.getArticleHeadline1());
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
        // Starts at the article count times LOOPS halved, e.g. 4 articles give 4 * 1000 / 2 =
        // 2000, and 3 give 1500. Integer division drops any remainder.
        mPager.setCurrentItem(mTopTeaser.getArticles().size()*LOOPS/2);
		mAdapter.notifyDataSetChanged();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(ARG_TOP_TEASERS, mTopTeaser);
		outState.putParcelable(ARG_BREAKING_NEWS, mBreakingNews);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// Ends the auto-swipe timer's thread.
		mTimer.cancel();
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Teasers kept in mNewData are applied here, then cleared so they are applied only once;
		// those that arrive by event are applied in its handler.
		if (mNewData != null){
			mTopTeaser = mNewData;
			mAdapter.notifyDataSetChanged();
			mNewData = null;
		}
	}

	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach");
		super.onDetach();
	}

	@Override
	public void onPause() {
		EventBus.getDefault().unregister(this);
		// Unregistering first stops next/previous events, which cancel the task, from arriving
		// once it is gone. purge then drops cancelled tasks from the timer's queue.
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
		mTimerTask = null;
		mTimer.purge();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
		// A fresh auto-swipe task is made on each resume on the timer created in onCreate, and
		// onPause cancels it.
		mTimerTask = SwipeTimer.initAutoSwipeTimer(mPager, mTimer);
	}

	public void onEventMainThread(OnNextTopTeaserSelectedEvent event) {
		// The task being cancelled is the one set in onResume, since events are delivered only
		// while registered.
		mTimerTask.cancel();
		if (mPager.canScrollHorizontally(1)) {
			mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
		} else {
            // At the forward end, the pager jumps back without animation to item 1, or to item 0
            // if that call throws.
            try {
                mPager.setCurrentItem(1, false);
            } catch (Exception e) {
                mPager.setCurrentItem(0, false);
            }

		}
        mTimerTask = SwipeTimer.initAutoSwipeTimer(mPager, mTimer, mTimerTask);
	}

	public void onEventMainThread(OnPreviousTopTeaserSelectedEvent event) {
		mTimerTask.cancel();
		if (mPager.canScrollHorizontally(-1)) {
			mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
		} else {
            // At the start, the pager moves to the adapter's last page, i.e. article count minus
            // one.
            mPager.setCurrentItem(mAdapter.getCount() - 1, true);
		}

        mTimerTask = SwipeTimer.initAutoSwipeTimer(mPager, mTimer, mTimerTask);
	}

	public void onEventMainThread(OnNewTopTeasersAvailableEvent event) {
		// Kept for onActivityCreated; the event mostly arrives while resumed, after it, so with a
		// view the new teasers replace the shown ones here.
		mNewData = event.getTopTeasers();
		if (mPager != null) {
			mTopTeaser = mNewData;
			mNewData = null;
			// The adapter keeps the Ressort it was built with, so a new adapter is created around
			// the new teasers, and the indicator's real count is updated to match.
			mAdapter = new TopTeaserAdapter(getActivity(), mTopTeaser);
			mPager.setAdapter(mAdapter);
			mCirclePageIndicator.setRealCount(mTopTeaser.getArticles().size());
		}
	}

    @Override
    protected String getName() {
        return TAG;
    }
}
