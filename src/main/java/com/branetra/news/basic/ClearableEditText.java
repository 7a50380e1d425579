package com.branetra.news.basic;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The search field: a clearable field whose clear button can be hidden (while a finished search is
 * shown); it comes back when the field gets the focus or the text changes.
 */
public class ClearableEditText extends BaseClearableEditText {

    public ClearableEditText(Context context) {
        super(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClearButtonVisible(boolean visible) {
        setClearButtonShown(visible);
    }
}
