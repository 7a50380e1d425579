/*
 * Stand-in for imbryk's LoopViewPager (com.imbryk.viewPager), which no registry here serves: a
 * ViewPager that wraps from the last page to the first and back. Inside it shows the real pages
 * with a copy of the last one before them and a copy of the first one after them, and jumps from
 * a copy to its original when a scroll settles there. setCurrentItem, getCurrentItem, getAdapter
 * and the page listeners use real positions.
 */
package com.imbryk.viewPager;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class LoopViewPager extends ViewPager {

    private PagerAdapter mRealAdapter;
    private DataSetObserver mRealObserver;
    private final List<OnPageChangeListener> mListeners = new ArrayList<OnPageChangeListener>();
    private int mLastSelected = -1;

    public LoopViewPager(Context context) {
        super(context);
        super.addOnPageChangeListener(mInnerListener);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.addOnPageChangeListener(mInnerListener);
    }

    private int realCount() {
        return mRealAdapter == null ? 0 : mRealAdapter.getCount();
    }

    /** Real position of an inner position. */
    private int toRealPosition(int inner) {
        int n = realCount();
        if (n < 2) return inner;
        return ((inner - 1) % n + n) % n;
    }

    /** Inner position to show the real one; a smooth step across the end goes to the copy. */
    private int toInnerPosition(int real, boolean smoothScroll) {
        int n = realCount();
        if (n < 2) return 0;
        int r = (real % n + n) % n;
        if (smoothScroll) {
            int current = getCurrentItem();
            // A smooth step from the last page to the first goes to the copy after the end, and
            // from the first to the last to the copy before the start, so the pager moves one
            // page; imbryk's LoopViewPager always shows real position r at inner position r + 1,
            // so the same smooth step there scrolls back across every page.
            if (current == n - 1 && r == 0) return n + 1;
            if (current == 0 && r == n - 1) return 0;
        }
        return r + 1;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (mRealAdapter != null && mRealObserver != null) {
            mRealAdapter.unregisterDataSetObserver(mRealObserver);
        }
        mRealAdapter = adapter;
        mRealObserver = null;
        mLastSelected = -1;
        if (adapter == null) {
            super.setAdapter(null);
            return;
        }
        final Wrapper wrapper = new Wrapper(adapter);
        mRealObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                wrapper.notifyDataSetChanged();
            }
        };
        adapter.registerDataSetObserver(mRealObserver);
        super.setAdapter(wrapper);
        super.setCurrentItem(toInnerPosition(0, false), false);
    }

    @Override
    public PagerAdapter getAdapter() {
        return mRealAdapter;
    }

    @Override
    public int getCurrentItem() {
        return mRealAdapter == null ? 0 : toRealPosition(super.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(toInnerPosition(item, smoothScroll), smoothScroll);
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.clear();
        if (listener != null) mListeners.add(listener);
    }

    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void clearOnPageChangeListeners() {
        mListeners.clear();
    }

    private final OnPageChangeListener mInnerListener = new OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int real = toRealPosition(position);
            for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(mListeners)) {
                l.onPageScrolled(real, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            int real = toRealPosition(position);
            if (real == mLastSelected) return;
            mLastSelected = real;
            for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(mListeners)) {
                l.onPageSelected(real);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            int n = realCount();
            if (state == SCROLL_STATE_IDLE && n > 1) {
                int inner = LoopViewPager.super.getCurrentItem();
                if (inner == 0 || inner == n + 1) {
                    LoopViewPager.super.setCurrentItem(toInnerPosition(toRealPosition(inner), false), false);
                }
            }
            for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(mListeners)) {
                l.onPageScrollStateChanged(state);
            }
        }
    };

    /** The inner adapter: the real pages plus a copy at each end, built by the real adapter. */
    private class Wrapper extends PagerAdapter {

        private final PagerAdapter mReal;

        Wrapper(PagerAdapter real) {
            mReal = real;
        }

        @Override
        public int getCount() {
            int n = mReal.getCount();
            return n < 2 ? n : n + 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return mReal.instantiateItem(container, toRealPosition(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mReal.destroyItem(container, toRealPosition(position), object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            mReal.setPrimaryItem(container, toRealPosition(position), object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mReal.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            mReal.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mReal.isViewFromObject(view, object);
        }

        @Override
        public int getItemPosition(Object object) {
            return mReal.getItemPosition(object);
        }

        @Override
        public Parcelable saveState() {
            return mReal.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            mReal.restoreState(state, loader);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mReal.getPageTitle(toRealPosition(position));
        }
    }
}
