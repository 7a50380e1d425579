/*
 * Forwards ViewPager events to ArticlePagerFragment. Scroll positions go to onPageScrolled, and
 * any scroll-state change calls resetRefresh, which hides the loading overlay and clears the
 * refresh flag; page selection is ignored.
 */
package com.branetra.news.modules.article;

import androidx.viewpager.widget.ViewPager;

class PageChangeListener implements ViewPager.OnPageChangeListener {

    final ArticlePagerFragment fragment;

    PageChangeListener(ArticlePagerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        fragment.onPageScrolled(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        fragment.resetRefresh();
    }

    @Override
    public void onPageSelected(int position) {
    }

}
