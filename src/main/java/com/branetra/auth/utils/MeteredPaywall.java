package com.branetra.auth.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.branetra.news.Constants;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The metered paywall: while Constants.METERED_PAYWALL_ACTIVE is set, a reader may open
 * Constants.PAYWALL_MAX_ALLOWED_ARTICLES distinct articles within the last
 * Constants.PAYWALL_NUMBER_OF_DAYS days; an article already read in that window stays open. The
 * read articles are kept with the time they were first read.
 */
public class MeteredPaywall {

    private static final String PREFS = "metered_paywall_prefs";

    private static MeteredPaywall instance;

    private final SharedPreferences prefs;

    private MeteredPaywall(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized MeteredPaywall getInstance(Context context) {
        if (instance == null) {
            instance = new MeteredPaywall(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return true if the article may be shown; a new article is counted then. Without the
     *         paywall every article is allowed and nothing is counted.
     */
    public synchronized boolean checkArticleAndCountIfAllowed(String articleId) {
        if (!Constants.METERED_PAYWALL_ACTIVE) {
            return true;
        }
        removeExpired();
        if (prefs.contains(articleId)) {
            return true;
        }
        if (prefs.getAll().size() >= Constants.PAYWALL_MAX_ALLOWED_ARTICLES) {
            return false;
        }
        prefs.edit().putLong(articleId, System.currentTimeMillis()).commit();
        return true;
    }

    /**
     * @return the number of distinct articles read in the window
     */
    public synchronized int size() {
        removeExpired();
        return prefs.getAll().size();
    }

    private void removeExpired() {
        long windowStart = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(Constants.PAYWALL_NUMBER_OF_DAYS);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!(entry.getValue() instanceof Long) || (Long) entry.getValue() < windowStart) {
                editor.remove(entry.getKey());
            }
        }
        editor.commit();
    }
}
