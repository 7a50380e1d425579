/*
 * Runs a drag while mDragView is set. startDrag draws the view into a translucent overlay
 * ImageView and dims the original, and from then on dispatchTouchEvent takes every event until an
 * UP or CANCEL. The first event sends children a synthetic cancel and fixes the finger's offset to
 * the overlay. Later events move the overlay, search the view tree for a drop target and check the
 * edges. endDrag removes the overlay and restores the alpha before the drop or miss callback runs,
 * so callbacks see a finished drag.
 */
package com.branetra.news.basic.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Root of a screen whose items can be dragged: after {@link #startDrag(View)} a picture of the
 * view follows the finger over everything in the container. The {@link DragDropLayout} under the
 * finger is told when the picture moves over it and when it is dropped on it; a drop elsewhere
 * goes to the {@link DropMissListener}. Near an edge the {@link DragOverEdgeListener} is asked,
 * e.g. to turn the page.
 */
public class DragContainer extends FrameLayout {

    /**
     * Passed to onDragOverEdge; edgeAt returns -1 when no edge is near.
     */
    public static final int EDGE_LEFT = 0;
    public static final int EDGE_TOP = 1;
    public static final int EDGE_RIGHT = 2;
    public static final int EDGE_BOTTOM = 3;

    private DropMissListener mDropMissListener;
    private DragOverEdgeListener mDragOverEdgeListener;

    private View mDragView;
    private ImageView mShadow;
    /**
     * The target last sent dragOver, so each target gets it once per entry rather than on every
     * move.
     */
    private DragDropLayout mOver;
    private boolean mChildrenCancelled;
    /**
     * The offset is taken on the first event after startDrag, because the finger's position is
     * only known from touch events.
     */
    private boolean mOffsetSet;
    private float mOffsetX, mOffsetY;

    public DragContainer(Context context) {
        super(context);
    }

    public DragContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropMissListener(DropMissListener listener) {
        mDropMissListener = listener;
    }

    public void setDragOverEdgeListener(DragOverEdgeListener listener) {
        mDragOverEdgeListener = listener;
    }

    public void startDrag(View view) {
        // A running drag is ended first so that its overlay and dimmed view are restored.
        if (mDragView != null) endDrag();
        mDragView = view;
        mChildrenCancelled = false;
        mOffsetSet = false;
        mOver = null;

        Rect rect = rectInContainer(view);
        mShadow = new ImageView(getContext());
        // A view that is not laid out yet has no size, and a 0 by 0 bitmap cannot be created, so
        // the overlay then stays empty.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            mShadow.setImageBitmap(bitmap);
        }
        mShadow.setAlpha(0.7f);
        // Top-left gravity plus translation puts the overlay over the view in container
        // coordinates; a view outside this container starts at 0,0.
        addView(mShadow, new LayoutParams(view.getWidth(), view.getHeight(), Gravity.TOP | Gravity.LEFT));
        mShadow.setTranslationX(rect == null ? 0 : rect.left);
        mShadow.setTranslationY(rect == null ? 0 : rect.top);
        view.setAlpha(0.3f);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mDragView == null) {
            return super.dispatchTouchEvent(ev);
        }
        if (!mChildrenCancelled) {
            // the gesture that started the drag belongs to the drag from now on
            mChildrenCancelled = true;
            // A copy of the event with action CANCEL makes children that saw the DOWN abandon
            // their handling.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        float x = ev.getX(), y = ev.getY();
        if (!mOffsetSet) {
            mOffsetSet = true;
            // Example: overlay at 100,200 and first event at 130,215 give an offset of 30,15, so
            // the grab point stays under the finger.
            mOffsetX = x - mShadow.getTranslationX();
            mOffsetY = y - mShadow.getTranslationY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mShadow.setTranslationX(x - mOffsetX);
                mShadow.setTranslationY(y - mOffsetY);
                DragDropLayout target = findDropTarget(this, x, y);
                // Moving off a target into empty space sets mOver to null without any callback;
                // there is no leave event.
                if (target != mOver) {
                    mOver = target;
                    if (target != null) target.dispatchDragOver();
                }
                // Runs on every move, so the listener is called again and again while the finger
                // stays near an edge; its boolean result is ignored.
                int edge = edgeAt(x, y);
                if (edge != -1 && mDragOverEdgeListener != null) {
                    mDragOverEdgeListener.onDragOverEdge(mDragView, edge);
                }
                break;
            case MotionEvent.ACTION_UP: {
                View dragged = mDragView;
                // Searched before endDrag clears mDragView, so the dragged view is not returned as
                // its own target.
                DragDropLayout dropTarget = findDropTarget(this, x, y);
                endDrag();
                if (dropTarget != null) {
                    dropTarget.dispatchDrop();
                } else if (mDropMissListener != null) {
                    mDropMissListener.onDropMiss(dragged);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                View dragged = mDragView;
                endDrag();
                // A cancelled gesture counts as a miss wherever the finger was.
                if (mDropMissListener != null) mDropMissListener.onDropMiss(dragged);
                break;
            }
        }
        // Every event is consumed during a drag, so children get nothing after the synthetic
        // cancel.
        return true;
    }

    private void endDrag() {
        if (mShadow != null) removeView(mShadow);
        if (mDragView != null) mDragView.setAlpha(1f);
        mShadow = null;
        mDragView = null;
        mOver = null;
    }

    /** The edge the point is near (a tenth of the size), or -1. */
    private int edgeAt(float x, float y) {
        // Example: a 1080 by 1920 container gives margins of 108 and 192. Top and bottom are
        // tested first, so a corner reports TOP or BOTTOM.
        float marginX = getWidth() / 10f, marginY = getHeight() / 10f;
        if (y < marginY) return EDGE_TOP;
        if (y > getHeight() - marginY) return EDGE_BOTTOM;
        if (x < marginX) return EDGE_LEFT;
        if (x > getWidth() - marginX) return EDGE_RIGHT;
        return -1;
    }

    private Rect rectInContainer(View view) {
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        try {
            // Throws IllegalArgumentException for a view that is not below this container, which
            // is turned into null.
            offsetDescendantRectToMyCoords(view, rect);
        } catch (IllegalArgumentException notDescendant) {
            return null;
        }
        return rect;
    }

    private DragDropLayout findDropTarget(ViewGroup group, float x, float y) {
        // Children are walked from last to first, the topmost drawn first, so the frontmost view
        // under the point wins.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child == mShadow || child.getVisibility() != VISIBLE) continue;
            Rect rect = rectInContainer(child);
            // rectInContainer gives container coordinates at any depth, so x and y need no shift
            // when descending.
            if (rect == null || !rect.contains((int) x, (int) y)) continue;
            // A DragDropLayout is returned before its children are searched, so nested layouts
            // resolve to the outer one.
            if (child instanceof DragDropLayout && child != mDragView) {
                return (DragDropLayout) child;
            }
            if (child instanceof ViewGroup) {
                DragDropLayout found = findDropTarget((ViewGroup) child, x, y);
                if (found != null) return found;
            }
        }
        return null;
    }

    public interface DropMissListener {
        void onDropMiss(View view);
    }

    public interface DragOverEdgeListener {
        boolean onDragOverEdge(View view, int edge);
    }
}
