package com.branetra.news.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures for the layouts built in code.
 */
public class DisplayUtils {

    /**
     * The height in dp a row of two start page tiles needs.
     */
    private static final int FLIP_ROW_HEIGHT_DP = 180;

    /**
     * Rows of two tiles on one start page: as many as fit the screen's height, 2 to 4.
     */
    public static int getFlipRowCount(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int heightDp = (int) (metrics.heightPixels / metrics.density);
        return Math.min(4, Math.max(2, heightDp / FLIP_ROW_HEIGHT_DP));
    }
}
