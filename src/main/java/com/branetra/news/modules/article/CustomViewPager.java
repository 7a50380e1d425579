/*
 * Pager that marks a rectangle set by initSubPager as belonging to an inner pager. Each touch
 * event checks that rectangle, posts whether it was hit, and blocks parents from intercepting when
 * it was. Sizes passed up exclude the page margin.
 */
package com.branetra.news.modules.article;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.branetra.news.modules.article.events.OnSwipeToNextImageEvent;

import de.greenrobot.event.EventBus;

public class CustomViewPager extends ViewPager {

    private int mLeft;
    private int mTop;
    private int mRight;
    private int mBottom;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Both the new and the old width lose the page margin before the pager lays out its pages.
        super.onSizeChanged(w - getPageMargin(), h, oldw - getPageMargin(), oldh);
    }

    public void initSubPager(int left, int top, int right, int bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean containsView = containsView(event.getX(), event.getY());
        EventBus.getDefault().post(new OnSwipeToNextImageEvent(containsView));
        requestDisallowInterceptTouchEvent(containsView);
        return super.onTouchEvent(event);
    }

    /**
     * Touch coordinates are shifted by the rectangle's top-left corner. With bounds 0,100,500,400,
     * a touch at 10,50 becomes 10,150 and hits. Before initSubPager all bounds are 0, so the
     * rectangle is empty and never hit.
     */
    public boolean containsView(float x, float y) {
        Rect subPagerRect = new Rect(mLeft, mTop, mRight, mBottom);
        return subPagerRect.contains(mLeft + (int) x, mTop + (int) y);
    }

}
