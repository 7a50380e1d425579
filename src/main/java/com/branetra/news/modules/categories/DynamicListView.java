/*
 * A ListView whose rows the user reorders by dragging a handle view. A down touch on the handle of
 * any row past position 0 starts a drag. The row is captured as a translucent bitmap drawn above
 * the children, the real row is hidden, and the parent is told not to take the touches. Each move
 * shifts the bitmap, and when the finger reaches another row the dragged entry in mCategories
 * moves to that index and the adapter refreshes; near the top and bottom edges the list scrolls.
 * Up or cancel ends the drag and hands the reordered list to the callback. Both the start and the
 * end are also posted as OnDragNDropEvent on the default EventBus.
 */
package com.branetra.news.modules.categories;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.branetra.news.model.Ressort;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * The categories list whose rows are put in order by dragging them at their drag handle. Row 0 is
 * the header and stays in place. While a row is dragged, a picture of it follows the finger and
 * the row itself is hidden; each time the finger passes another row the dragged category moves to
 * that place in the list. Dropping it hands the whole list in its new order to the ChangeListener.
 */
public class DynamicListView extends ListView {

    public interface ChangeListener {
        void onListChangingStarted();

        void onListChangingStopped(ArrayList<Ressort> categories);
    }

    /**
     * The list being reordered, held by reference, so moves change the caller's list directly.
     * List position i is used as index i into this list.
     */
    private ArrayList<Ressort> mCategories;
    private int mDragHandlerId = View.NO_ID;
    private ChangeListener mCallback;

    /**
     * List position of the dragged row, or INVALID_POSITION when no drag is running. Both touch
     * handlers branch on this value.
     */
    private int mMobilePosition = INVALID_POSITION;
    /**
     * The finger's y and the row's top at the start of the drag. The picture's top is
     * mHoverStartTop plus how far the finger has moved since then.
     */
    private int mDownY;
    private int mHoverStartTop;
    private BitmapDrawable mHoverCell;
    private Rect mHoverBounds;

    public DynamicListView(Context context) {
        super(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCategories(ArrayList<Ressort> categories) {
        mCategories = categories;
    }

    public void setDragHandler(int viewId) {
        mDragHandlerId = viewId;
    }

    public void setCallback(ChangeListener callback) {
        mCallback = callback;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claiming the down event when it starts a drag sends the rest of the gesture to
        // onTouchEvent.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        // While a drag runs, every event is intercepted so the child rows never see it.
        return mMobilePosition != INVALID_POSITION || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mMobilePosition == INVALID_POSITION) {
            // With no drag running, the list scrolls and handles clicks as usual.
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragTo((int) ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
            default:
                break;
        }
        // During a drag every event is consumed, including actions the switch ignores.
        return true;
    }

    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        // A drag never starts on position 0 (the header) or off any row (INVALID_POSITION, which
        // is -1). It also never starts when no categories or no handle id have been set.
        if (position < 1 || mCategories == null || mDragHandlerId == View.NO_ID) {
            return false;
        }
        // The child index is the list position minus the first visible position. For example,
        // position 7 with 5 first visible is child 2.
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(mDragHandlerId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect handleRect = new Rect();
        handle.getDrawingRect(handleRect);
        // Converts the handle's rectangle from its own coordinates to the list's, so it can be
        // compared with the touch point.
        offsetDescendantRectToMyCoords(handle, handleRect);
        if (!handleRect.contains(x, y)) {
            return false;
        }

        mMobilePosition = position;
        mDownY = y;
        mHoverStartTop = row.getTop();
        mHoverBounds = new Rect(row.getLeft(), row.getTop(), row.getRight(), row.getBottom());
        // A row with no size yet gets no picture. The drag still runs, but nothing is drawn over
        // the list.
        if (row.getWidth() > 0 && row.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(bitmap));
            mHoverCell = new BitmapDrawable(getResources(), bitmap);
            // An alpha of 200 out of 255 makes the picture slightly see-through.
            mHoverCell.setAlpha(200);
            mHoverCell.setBounds(mHoverBounds);
        }
        row.setVisibility(View.INVISIBLE);
        if (getAdapter() instanceof CategoriesAdapter) {
            ((CategoriesAdapter) getAdapter()).setDraggedItem(row);
        }
        // Stops a scrolling parent from taking over the gesture partway through.
        getParent().requestDisallowInterceptTouchEvent(true);

        if (mCallback != null) {
            mCallback.onListChangingStarted();
        }
        EventBus.getDefault().post(new OnDragNDropEvent(OnDragNDropEvent.STARTED));
        invalidate();
        return true;
    }

    private void dragTo(int y) {
        // Example: the row top is 300, the finger went down at y 320 and is now at 380, so the
        // picture's top becomes 360.
        mHoverBounds.offsetTo(mHoverBounds.left, mHoverStartTop + y - mDownY);
        if (mHoverCell != null) {
            mHoverCell.setBounds(mHoverBounds);
        }

        // near the top or the bottom edge the list scrolls on
        int edge = getHeight() / 8;
        // With a height of 800 the edge is 100. Above y 100 the list scrolls up 50 px per move,
        // and below y 700 it scrolls down 50, unless the first or last row is already showing.
        if (y < edge && getFirstVisiblePosition() > 0) {
            scrollListBy(-edge / 2);
        } else if (y > getHeight() - edge && getLastVisiblePosition() < getCount() - 1) {
            scrollListBy(edge / 2);
        }

        // The drop target is the row under the horizontal middle of the list, at the finger's
        // height.
        int target = pointToPosition(getWidth() / 2, y);
        // The target must be below the header, inside mCategories.size() and different from the
        // current place.
        if (target >= 1 && target < mCategories.size() && target != mMobilePosition) {
            // Removing and then inserting shifts the rows in between by one. Moving from 2 to 5
            // puts the dragged entry at 5 and moves entries 3 to 5 up to 2 to 4.
            mCategories.add(target, mCategories.remove(mMobilePosition));
            mMobilePosition = target;
            ListAdapter adapter = getAdapter();
            if (adapter instanceof CategoriesAdapter) {
                ((CategoriesAdapter) adapter).notifyDataSetChanged();
            } else {
                requestLayout();
            }
        }
        invalidate();
    }

    private void stopDrag() {
        // Cleared first so that layoutChildren no longer hides any row.
        mMobilePosition = INVALID_POSITION;
        mHoverCell = null;
        if (getAdapter() instanceof CategoriesAdapter) {
            ((CategoriesAdapter) getAdapter()).setDraggedItem(null);
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.VISIBLE);
        }
        invalidate();

        if (mCallback != null) {
            // Hands over the same list object that was reordered in place.
            mCallback.onListChangingStopped(mCategories);
        }
        EventBus.getDefault().post(new OnDragNDropEvent(OnDragNDropEvent.STOPPED));
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // rows are recycled: only the row now showing the dragged category stays hidden
        for (int i = 0; i < getChildCount(); i++) {
            // Rows are recycled, so each child's visibility is set again after every layout.
            // Otherwise a hidden view reused for another position would stay invisible.
            boolean dragged = mMobilePosition != INVALID_POSITION && getFirstVisiblePosition() + i == mMobilePosition;
            getChildAt(i).setVisibility(dragged ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The picture is drawn after the children so that it lies on top of them.
        super.dispatchDraw(canvas);
        if (mHoverCell != null) {
            mHoverCell.draw(canvas);
        }
    }
}
