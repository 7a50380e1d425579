/*
 * Keeps one Picasso instance for the whole process, built on the first get with a CustomDownloader
 * as its downloader. shutdown stops that instance and clears the field, so a later get builds a
 * fresh one instead of returning a stopped instance.
 */
package com.branetra.news.utils.cache;

import android.content.Context;

import com.squareup.picasso.Picasso;

public class CustomPicasso {
    private static volatile Picasso picasso = null;

    private CustomPicasso() {
    }

    public static Picasso get(Context context) {
        // Double-checked locking on the volatile field, so concurrent callers build only one
        // instance.
        if (picasso == null) {
            synchronized (CustomPicasso.class) {
                if (picasso == null) {
                    picasso = new Picasso.Builder(context)
                            .downloader(new CustomDownloader(context))
                            .build();
                }
            }
        }
        return picasso;
    }

    public static synchronized void shutdown() {
        if (picasso == null) {
            return;
        }

        picasso.shutdown();
        // Clearing the field is what lets the next get build a new instance.
        picasso = null;
    }
}
