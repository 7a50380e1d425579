package com.branetra.news.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for connectivity changes by the screens that load content: once the device is online
 * again and condition() says content is missing, loadContent() fetches it.
 */
public abstract class NetworkBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkUtils.getInstance(context).isOnline() && condition()) {
            loadContent();
        }
    }

    protected abstract boolean condition();

    protected abstract void loadContent();
}
