/*
 * ViewPager that reports its size to the base class minus the page margin.
 */
package com.branetra.news.basic;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Reports the widths without the page margin.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Example: with width 1080 and a page margin of 40, the base class sees 1040, and the old
		// width is reduced the same way.
		super.onSizeChanged(w - getPageMargin(), h, oldw - getPageMargin(), oldh);
	}
}
