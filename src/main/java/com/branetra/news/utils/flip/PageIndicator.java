/*
 * Contract for a page indicator that follows the page changes of the ViewPager or LoopViewPager it
 * is attached to. It can be moved to a page, told when the pages change and report taps on its
 * items.
 */
package com.branetra.news.utils.flip;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.imbryk.viewPager.LoopViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    public void setViewPager(LoopViewPager viewPager);
    public void setViewPager(LoopViewPager viewPager, int initialPosition);
    public void setViewPager(ViewPager viewPager);
    public void setCurrentItem(int item);
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
    public void notifyDataSetChanged();
    public void setOnItemClickedListener(View.OnClickListener onItemClickedListener);
}
