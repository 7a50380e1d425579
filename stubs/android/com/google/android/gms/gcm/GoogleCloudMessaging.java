/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (the device's
 * Play services and the push service are not here). register() hands out a token derived from the
 * device (its ANDROID_ID and package) and the sender ids, the same one on every call;
 * getMessageType() reads the "message_type" extra of a received push intent, a plain message when
 * it is missing.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = androidId + "|" + mContext.getPackageName() + "|" + String.join(",", senderIds);
        return "stub-" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
    }

    public String getMessageType(Intent intent) {
        String type = intent == null ? null : intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
