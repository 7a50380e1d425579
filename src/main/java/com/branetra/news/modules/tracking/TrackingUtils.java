/*
 * Creates a new tracker on each call, bound to the application context rather than the context
 * passed in.
 */
package com.branetra.news.modules.tracking;

import android.content.Context;

/**
 * Hands out the app's tracker.
 */
public class TrackingUtils {

    public static NewscloudTracker getTracker(Context context) {
        return new NewscloudTracker(context.getApplicationContext());
    }
}
