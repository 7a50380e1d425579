package com.branetra.news.modules.categories;

/**
 * Posted by DynamicListView when a row is picked up (STARTED) and when it is dropped (STOPPED).
 */
public class OnDragNDropEvent {

    public static final int STARTED = 0;
    public static final int STOPPED = 1;

    private final int mState;

    public OnDragNDropEvent(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }
}
