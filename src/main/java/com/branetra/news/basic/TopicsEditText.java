/*
 * Opens clearing and keyboard hiding to outside callers; clear() empties the field without
 * reporting canceled to the action listener.
 */
package com.branetra.news.basic;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The field a new topic is typed into.
 */
public class TopicsEditText extends BaseClearableEditText {

    public TopicsEditText(Context context) {
        super(context);
    }

    public TopicsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        setText("");
    }

    @Override
    public boolean hideKeyboard() {
        return super.hideKeyboard();
    }
}
