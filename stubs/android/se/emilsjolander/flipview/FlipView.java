/*
 * Stand-in for the FlipView library (se.emilsjolander.flipview.FlipView), which no registry here
 * serves. It shows one page of its ListAdapter at a time, turns pages on a vertical swipe and on
 * flipTo/smoothFlipTo, reports flips and over-flips to its listeners and shows its empty view while
 * the adapter is null or empty. No flip animation.
 */
package se.emilsjolander.flipview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

public class FlipView extends FrameLayout {

    public interface OnFlipListener {
        void onFlippedToPage(FlipView v, int position, long id);
    }

    public interface OnOverFlipListener {
        void onOverFlip(FlipView v, OverFlipMode mode, boolean overFlippingPrevious, float overFlipDistance, float flipDistancePerPage);
    }

    private ListAdapter mAdapter;
    private OnFlipListener mOnFlipListener;
    private OnOverFlipListener mOnOverFlipListener;
    private OverFlipMode mOverFlipMode = OverFlipMode.GLOW;
    private View mEmptyView;
    private View mPageView;
    private int mCurrentPage = 0;
    private final int mTouchSlop;
    private float mDownX, mDownY;
    private boolean mSwiping;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mCurrentPage = Math.max(0, Math.min(mCurrentPage, getPageCount() - 1));
            showPage();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        mCurrentPage = 0;
        removeAllViews();
        mPageView = null;
        showPage();
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public int getPageCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    public void setOnFlipListener(OnFlipListener listener) {
        mOnFlipListener = listener;
    }

    public void setOnOverFlipListener(OnOverFlipListener listener) {
        mOnOverFlipListener = listener;
    }

    public void setOverFlipMode(OverFlipMode mode) {
        mOverFlipMode = mode;
    }

    /** Peeking at the next page is not drawn by this stand-in. */
    public void peakNext(boolean peak) {
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        updateEmptyStatus();
    }

    /**
     * Shows the page and reports it to the flip listener, also when it is shown already (a new
     * adapter starts at page 0 unreported). A page that doesn't exist is ignored.
     */
    public void flipTo(int page) {
        // A page outside 0 to getPageCount() - 1 returns here without a flip or a report, whereas
        // the library's flipTo throws IllegalArgumentException for a page that does not exist.
        if (page < 0 || page >= getPageCount()) {
            return;
        }
        if (page != mCurrentPage) {
            mCurrentPage = page;
            showPage();
        }
        if (mOnFlipListener != null) {
            mOnFlipListener.onFlippedToPage(this, page, mAdapter.getItemId(page));
        }
    }

    /**
     * This jumps straight to the page through flipTo, where the library animates the flip.
     */
    public void smoothFlipTo(int page) {
        flipTo(page);
    }

    private void showPage() {
        updateEmptyStatus();
        if (getPageCount() == 0) {
            removeAllViews();
            mPageView = null;
            return;
        }
        View old = mPageView;
        View page = mAdapter.getView(mCurrentPage, old, this);
        if (page != old) {
            removeAllViews();
            addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mPageView = page;
        }
    }

    private void updateEmptyStatus() {
        boolean empty = getPageCount() == 0;
        if (mEmptyView != null) {
            mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            setVisibility(empty ? View.GONE : View.VISIBLE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(ev.getX() - mDownX)) {
                    mSwiping = true;
                }
                break;
            default:
                break;
        }
        return mSwiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(dy) > mTouchSlop) {
                    mSwiping = true;
                    boolean previous = dy > 0;
                    if (mOnOverFlipListener != null && (previous ? mCurrentPage == 0 : mCurrentPage >= getPageCount() - 1)) {
                        mOnOverFlipListener.onOverFlip(this, mOverFlipMode, previous, Math.abs(dy), getHeight());
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mSwiping) {
                    int target = mCurrentPage + (dy < 0 ? 1 : -1);
                    if (Math.abs(dy) > mTouchSlop && target >= 0 && target < getPageCount()) {
                        flipTo(target);
                    }
                }
                mSwiping = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mSwiping = false;
                return true;
            default:
                return true;
        }
    }
}
