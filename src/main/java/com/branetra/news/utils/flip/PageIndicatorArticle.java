/*
 * Contract for an indicator bound to a plain ViewPager, optionally with an image count. It follows
 * page changes, can jump to a page, is told of data changes and reports item taps.
 */
package com.branetra.news.utils.flip;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicatorArticle extends ViewPager.OnPageChangeListener {
    public void setViewPager(ViewPager viewPager, int imageCount);
    public void setViewPager(ViewPager viewPager);
    public void setCurrentItem(int item);
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
    public void notifyDataSetChanged();
    public void setOnItemClickedListener(View.OnClickListener onItemClickedListener);
}
