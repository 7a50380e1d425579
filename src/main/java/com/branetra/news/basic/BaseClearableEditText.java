/*
 * Routes the editor action listener, a text watcher, focus changes and touch handling into one
 * visibility flag and one listener. The clear button is the right compound drawable, which
 * updateClearButton adds or removes according to mClearButtonVisible. Typing while focused, or
 * gaining focus, turns the button on, and subclasses can turn it off. A touch that lifts inside
 * the icon's width at the right edge is consumed and goes to onClearButtonClicked. Keyboard
 * actions hide the keyboard and report done.
 */
package com.branetra.news.basic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A one-line text field with a clear button at its right end. The keyboard's action key (or Enter)
 * reports done(); the clear button empties a filled field and reports canceled(true), and on an
 * empty field it reports canceled(false), which the screens take as a request to close.
 */
public class BaseClearableEditText extends EditText {

    public interface OnActionListener {
        void done();

        void canceled(boolean wasFilterActive);
    }

    private OnActionListener mOnActionListener;
    private Drawable mClearButton;
    /**
     * Starts true, so the button shows as soon as the constructor calls updateClearButton.
     */
    private boolean mClearButtonVisible = true;

    public BaseClearableEditText(Context context) {
        this(context, null);
    }

    public BaseClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Bounds are set by hand because setCompoundDrawables, unlike its IntrinsicBounds variant,
        // draws a drawable only within the bounds it already has.
        mClearButton = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        mClearButton.setBounds(0, 0, mClearButton.getIntrinsicWidth(), mClearButton.getIntrinsicHeight());
        setSingleLine(true);
        updateClearButton();

        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, done and go are all accepted, as keyboards send different actions. Enter
                // counts only on ACTION_DOWN, so one press reports done once and the key-up falls
                // through with false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    hideKeyboard();
                    if (mOnActionListener != null) {
                        mOnActionListener.done();
                    }
                    // Consuming the action keeps the default editor handling from running as well.
                    return true;
                }
                return false;
            }
        });

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text set while the field lacks focus leaves the button as it is.
                if (hasFocus()) {
                    setClearButtonShown(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setOnActionListener(OnActionListener listener) {
        mOnActionListener = listener;
    }

    protected void setClearButtonShown(boolean visible) {
        mClearButtonVisible = visible;
        updateClearButton();
    }

    private void updateClearButton() {
        Drawable[] drawables = getCompoundDrawables();
        // Only the right drawable is swapped, so left, top and bottom drawables from the layout
        // stay in place.
        setCompoundDrawables(drawables[0], drawables[1], mClearButtonVisible ? mClearButton : null, drawables[3]);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // The null check guards focus calls that come before the constructor has loaded the
        // drawable.
        if (focused && mClearButton != null) {
            setClearButtonShown(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit area is the icon's intrinsic width just inside the right padding. For example,
        // with width 500, right padding 20 and a 48 px icon, a lift at x above 432 counts. Only
        // ACTION_UP triggers, so the DOWN and MOVE before it still reach EditText.
        if (mClearButtonVisible && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() > getWidth() - getPaddingRight() - mClearButton.getIntrinsicWidth()) {
            onClearButtonClicked();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Empties a filled field, or asks to leave when it is empty already.
     */
    protected void onClearButtonClicked() {
        // Read before setText, since after clearing the field would be empty and the flag always
        // false.
        boolean wasFilterActive = !TextUtils.isEmpty(getText());
        if (wasFilterActive) {
            setText("");
        } else {
            // The keyboard is hidden only for an empty field, which callers treat as leaving;
            // clearing a filled field leaves typing possible.
            hideKeyboard();
        }
        if (mOnActionListener != null) {
            mOnActionListener.canceled(wasFilterActive);
        }
    }

    /**
     * @return true if the soft keyboard was shown and is hidden now
     */
    protected boolean hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Yields false when the input service is missing or no keyboard was shown.
        return imm != null && imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
