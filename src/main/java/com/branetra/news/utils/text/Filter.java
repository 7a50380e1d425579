package com.branetra.news.utils.text;

import android.text.Html;
import android.text.TextUtils;

/**
 * Turns the texts of the server's JSON (which may hold HTML tags and entities) into plain text
 * for TextViews.
 */
public class Filter {

    public static String filterString(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        return Html.fromHtml(text).toString().trim();
    }
}
