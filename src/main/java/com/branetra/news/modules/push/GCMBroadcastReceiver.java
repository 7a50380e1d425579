package com.branetra.news.modules.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push messages of Google Cloud Messaging (com.google.android.c2dm.intent.RECEIVE)
 * and hands each one to GCMIntentService, which shows the notification.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GCMIntentService.enqueueWork(context, intent);
    }
}
