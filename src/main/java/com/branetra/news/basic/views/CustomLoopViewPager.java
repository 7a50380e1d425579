package com.branetra.news.basic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.imbryk.viewPager.LoopViewPager;

/**
 * Looping pager whose swiping can be switched off: while {@link #enabled} is false it takes no
 * touch, so a single page does not move.
 */
public class CustomLoopViewPager extends LoopViewPager {

    public boolean enabled = true;

    public CustomLoopViewPager(Context context) {
        super(context);
    }

    public CustomLoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return enabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return enabled && super.onTouchEvent(ev);
    }
}
