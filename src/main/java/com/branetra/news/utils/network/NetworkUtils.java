/*
 * Each getInstance call builds a new instance holding the application context. Nothing is kept
 * between calls, so isOnline reads the current state each time.
 */
package com.branetra.news.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class NetworkUtils {

    private final Context mContext;

    private NetworkUtils(Context context) {
        mContext = context;
    }

    public static NetworkUtils getInstance(Context context) {
        return new NetworkUtils(context.getApplicationContext());
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
