/*
 * Draws one outlined circle per page and a filled circle that slides between them as the bound
 * pager scrolls. setViewPager registers this view as the pager's page-change listener.
 * onPageScrolled and onPageSelected store the page, wrapped into 0..count-1, and the scroll
 * fraction, redraw, and pass each callback on to the listener from setOnPageChangeListener. The
 * count is the real count when it is positive and the adapter's count otherwise, so a looping
 * pager's larger position range folds back onto the real pages.
 */
package com.branetra.news.modules.start.flip.topteaser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.imbryk.viewPager.LoopViewPager;
import com.branetra.news.utils.flip.PageIndicator;

/**
 * A row of circles, one per page of the pager it follows, the current one filled. For a looping
 * pager it counts the real pages given by {@link #setRealCount(int)}.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * In pixels: 4 dp, for example 8 px at density 2. The stroke is 1 dp wide.
     */
    private final float mRadius;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private OnClickListener mOnItemClickedListener;
    /**
     * 0 means the adapter's count is used instead.
     */
    private int mRealCount = 0;
    /**
     * Kept in 0..count-1 by position(). mPageOffset is the 0..1 fraction of the way toward the
     * next page.
     */
    private int mCurrentPage;
    private float mPageOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 4 * density;
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setStrokeWidth(density);
        mPaintStroke.setColor(Color.WHITE);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(Color.WHITE);
    }

    public void setRealCount(int realCount) {
        mRealCount = realCount;
        requestLayout();
        invalidate();
    }

    private int getCount() {
        // Without a real count, pager or adapter the count is 0, and onDraw then draws nothing.
        if (mRealCount > 0) return mRealCount;
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    public void setViewPager(LoopViewPager viewPager) {
        setViewPager((ViewPager) viewPager);
    }

    @Override
    public void setViewPager(LoopViewPager viewPager, int initialPosition) {
        setViewPager(viewPager);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        // Binding the same pager again returns here, so the listener is never registered twice.
        if (mViewPager == viewPager) return;
        if (mViewPager != null) mViewPager.removeOnPageChangeListener(this);
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = position(mViewPager.getCurrentItem());
        invalidate();
    }

    @Override
    public void setCurrentItem(int item) {
        if (mViewPager == null) throw new IllegalStateException("ViewPager has not been bound.");
        mViewPager.setCurrentItem(item);
        // Only the indicator's own page is wrapped; the pager gets the raw item. With 5 real
        // pages, item 12 shows as page 2.
        mCurrentPage = position(item);
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void setOnItemClickedListener(OnClickListener onItemClickedListener) {
        mOnItemClickedListener = onItemClickedListener;
    }

    private int position(int item) {
        int count = getCount();
        // Wraps negative items too: with 5 pages, -1 gives (-1 + 5) % 5 = 4, and 7 gives (2 + 5) %
        // 5 = 2.
        return count == 0 ? 0 : (item % count + count) % count;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page being left, and positionOffset is how far the scroll has moved
        // toward the next one.
        mCurrentPage = position(position);
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position(position);
        // The offset is reset so that the filled circle lands exactly on the selected page.
        mPageOffset = 0;
        invalidate();
        if (mListener != null) mListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) mListener.onPageScrollStateChanged(state);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOnItemClickedListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            mOnItemClickedListener.onClick(this);
        }
        // Returns true whenever a click listener is set, which consumes the whole gesture so that
        // ACTION_UP reaches this view. Otherwise the default View handling applies.
        return mOnItemClickedListener != null || super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        float gap = 3 * mRadius;
        // Circles plus the space between them, plus 2 px. With r = 8 and 3 pages: 3 * 16 + 2 * (24
        // - 16) + 2 = 66 px plus padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + Math.max(0, count - 1) * (gap - 2 * mRadius) + 2);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 2);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) return;
        float gap = 3 * mRadius;
        float total = (count - 1) * gap;
        // Horizontal centre of the first circle. The span from the first centre to the last,
        // (count - 1) * gap, is centred within the padded width.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * gap, cy, mRadius, mPaintStroke);
        }
        // With 3 pages, page 1 and offset 0.25 give 1.25, so the filled circle sits a quarter of
        // the way from the second centre to the third.
        float offset = (mCurrentPage + mPageOffset) % count;
        canvas.drawCircle(left + offset * gap, cy, mRadius, mPaintFill);
    }
}
