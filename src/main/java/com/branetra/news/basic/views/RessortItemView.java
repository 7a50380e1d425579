/*
 * Builds the four TextViews in code through addText and stacks them vertically in creation order.
 * Nothing resets them between articles: the setters replace text, and setUpdated and setSubTitle
 * also set visibility.
 */
package com.branetra.news.basic.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The text of one article on a ressort flip page: the "updated" mark (hidden unless set), the
 * subtitle, the title and the teaser, one below the other.
 */
public class RessortItemView extends LinearLayout {

    private final TextView mUpdated;
    private final TextView mSubTitle;
    private final TextView mTitle;
    private final TextView mTeaser;

    public RessortItemView(Context context) {
        this(context, null);
    }

    public RessortItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        // Creation order is display order, since addText appends each view.
        mUpdated = addText(12, Color.WHITE, Typeface.BOLD);
        mUpdated.setText("Aktualisiert");
        mUpdated.setBackgroundColor(Color.rgb(0xC0, 0x1C, 0x28));
        // Takes no space until setUpdated(true).
        mUpdated.setVisibility(View.GONE);
        mSubTitle = addText(13, Color.DKGRAY, Typeface.NORMAL);
        mTitle = addText(17, Color.BLACK, Typeface.BOLD);
        mTeaser = addText(14, Color.DKGRAY, Typeface.NORMAL);
        // A long teaser is cut after four lines with an ellipsis at the end.
        mTeaser.setMaxLines(4);
        mTeaser.setEllipsize(TextUtils.TruncateAt.END);
    }

    private TextView addText(int sizeSp, int color, int style) {
        TextView text = new TextView(getContext());
        // Sizes are in sp, so they follow the user's font scale.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        text.setTextColor(color);
        // A null typeface with a style keeps the default family and applies only bold or normal.
        text.setTypeface(null, style);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return text;
    }

    public void setTitle(Spanned title) {
        mTitle.setText(title);
    }

    public void setSubTitle(Spanned subTitle) {
        mSubTitle.setText(subTitle);
        // A null or empty subtitle is collapsed, so the title moves up instead of leaving a blank
        // line.
        mSubTitle.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);
    }

    public void setTeaser(Spanned teaser) {
        mTeaser.setText(teaser);
    }

    public void setUpdated(boolean updated) {
        mUpdated.setVisibility(updated ? View.VISIBLE : View.GONE);
    }
}
