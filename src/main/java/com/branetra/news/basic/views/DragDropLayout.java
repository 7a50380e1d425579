/*
 * FrameLayout that holds at most one drop listener and one drag-over listener. Other code calls
 * dispatchDrop or dispatchDragOver, which pass this layout to the matching listener. With no
 * listener set, the call does nothing.
 */
package com.branetra.news.basic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DragDropLayout extends FrameLayout {

    private DropListener dropListener = null;
    private DragOverListener dragOverListener = null;

    public DragDropLayout(final Context context) {
        super(context);
    }

    public DragDropLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DragDropLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any earlier listener; passing null removes it.
     */
    public void setDropListener(final DropListener dropListener) {

        this.dropListener = dropListener;
    }

    /**
     * Replaces any earlier listener; passing null removes it.
     */
    public void setDragOverListener(final DragOverListener dragOverListener) {

        this.dragOverListener = dragOverListener;
    }

    public void dispatchDrop() {
        // The view passed to the listener is always this layout, not the dragged item.
        if (dropListener != null) dropListener.onDrop(this);
    }

    public void dispatchDragOver() {
        if (dragOverListener != null) dragOverListener.onDragOver(this);
    }

    public interface DropListener {
        void onDrop(final View view);
    }

    public interface DragOverListener {
        void onDragOver(final View view);
    }
}
