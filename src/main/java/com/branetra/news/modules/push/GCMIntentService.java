package com.branetra.news.modules.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.branetra.news.GlobalSettings;
import com.branetra.news.MainActivity;
import com.branetra.news.R;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.log.Log;

/**
 * GCM Intent service is a handler for google cloud messages. After gcm message arrives,
 * this method is called. Here is constructed notification bar and shown to user.
 */
public class GCMIntentService extends JobIntentService {
    /**
     * Work for this service is queued under this job id.
     */
    static final int JOB_ID = 1000;

    private static final String TAG = "GCMIntentService";

    public static final String ACTION_ACTIVATE_DEFAULT_CHANNELS = "com.branetra.news.AUTO_REGISTER_DEFAULTS";

    public static final int NOTIFICATION_ID = 1;
    public static final String CHANNEL_ID = "news";
    public static final String NOTIFICATION_URL = "NOTIFICATION_URL";
    public static final String RESET_NOTIFICATION = "RESET_NOTIFICATION";
    public static final String GCM_LINK_EXTRA = "link";
    public static final String GCM_TITLE_EXTRA = "title";
    public static final String GCM_UTM_EXTRA = "utm";
    private NotificationManager mNotificationManager;

    /**
     * If device is registering to gcm on first launch, default notifications channels are set.
     * This method is for keeping channels in sync or registering enabled channels after gcm registration
     * (first launch or gcm token invalidated on server even for active channels)
     *
     * @param context
     */
    public static void startActionActivateDefaultChannels(Context context) {
        // Without Play Services, GCM registration cannot happen, so no work is queued.
        if(!MiscUtils.getInstance(context).playServicesAvailable()) {
            return;
        }

        Intent intent = new Intent(context, GCMIntentService.class);
        intent.setAction(ACTION_ACTIVATE_DEFAULT_CHANNELS);
        enqueueWork(context, intent);
    }

    static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, GCMIntentService.class, JOB_ID, intent);
    }


    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (ACTION_ACTIVATE_DEFAULT_CHANNELS.equals(intent.getAction())) {
            handleActionActivateDefaultChannels();
        } else {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            // Calling isEmpty unparcels the Bundle first; extras with no entries are skipped.
            if (!extras.isEmpty()) { // has effect of unparcelling Bundle
                // only regular messages are handled, any other message type is ignored
                if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // Post a notification
                    String link = (String) extras.get(GCM_LINK_EXTRA);
                    String title = (String) extras.get(GCM_TITLE_EXTRA);
                    String body = (String) extras.get("gcm.notification.body");
                    String utm = extras.getString(GCM_UTM_EXTRA);
                    // Only links like "article_123.json" or "/article_123.json" open an article.
                    // Any other link posts a plain notification with no target.
                    if (isArticleURL(link)) {
                        sendNotification(title, body, ensureArticleUrlIsCorrect(link), utm);
                    } else {
                        sendNotification(title, body);
                    }

                    Log.i(TAG, "Received: " + extras.toString());
                }
            }
        }
    }

    private void handleActionActivateDefaultChannels() {
        // Defaults are sent once; after a successful registration this returns without touching
        // the network.
        if(GlobalSettings.getInstance(this).isDeviceRegisteredForDefaultPushCategories()) {
            return;
        }

        GCMUtils.getInstance(this).handleGCMInit(new GCMUtils.OnGCMRegistrationFinished() {
            @Override
            public void onSuccess() {
                GCMChannelClient.getInstance(GCMIntentService.this).activateDefaultCategories();
            }

            @Override
            public void onFailure(int errorCode) {
                Log.w(TAG, "registration failed");
            }
        });
    }

    /**
     * check if there is article URL in message from GCM
     * Takes url as parameter
     * Example: /article_123.json
     * for this method it will return true
     *
     * @param url
     * @return true / false
     */
    public static boolean isArticleURL(String url) {
        // The dot is not escaped, so it matches any character, and matches() must cover the whole
        // string.
        return !TextUtils.isEmpty(url) && url.matches("/?article_\\d+.json");
    }

    /**
     * Normalizes the article URL: "articles/..." paths get a leading /, "article_..." file names
     * lose a leading /. Any other format results in an empty string.
     *
     * @param url
     * @return
     */
    private static String ensureArticleUrlIsCorrect(String url) {
        // Only the "article_" branches can run after isArticleURL passes. Example:
        // "/article_7.json" becomes "article_7.json".
        if (url.matches("/articles/\\w?+")) {
            return url;
        } else if (url.matches("articles/\\w?+")) {
            return "/" + url;
        } else if (url.startsWith("/article_")) {
            return url.replaceFirst("/", "");
        } else if (url.startsWith("article_")) {
            return url;
        }

        return "";
    }

    /**
     * Issue a notification to the user that content has been updated.
     */
    private void sendNotification(String title, String text) {
        sendNotification(title, text, null, null);
    }

    private void sendNotification(String title, String text, String articleUrl, String utm) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent
                .FLAG_ACTIVITY_SINGLE_TOP);
        // The utm extra is added only together with an article URL.
        if (!TextUtils.isEmpty(articleUrl)) {
            notificationIntent.putExtra("EXTRA_ARTICLE_URL", articleUrl);
            if (!TextUtils.isEmpty(utm)){
                notificationIntent.putExtra("EXTRA_UTM", utm);
            }
        }


        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //check if channel is created, and if not, create it
                if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                    //create it
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                            "News", NotificationManager.IMPORTANCE_DEFAULT);
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    mNotificationManager.createNotificationChannel(channel);

                }
            }

            // The current time truncated to int serves as both request code and notification id.
            // Each message gets its own PendingIntent and notification instead of replacing the
            // last one.
            final int requestCode = (int) System.currentTimeMillis();

            android.util.Log.d(TAG, "sendNotification: uniqueId:" + requestCode);

            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            } else {
                builder = new NotificationCompat.Builder(this);
            }
            builder.setAutoCancel(true)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setLights(
                            getResources().getInteger(R.integer.led), 600, 7000)
                    .setOnlyAlertOnce(true)//so the sound plays only on first post and on update it is silent
                    .setSound(
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                            AudioManager.STREAM_NOTIFICATION)
                    .setContentIntent(
                            PendingIntent.getActivity(this, requestCode, notificationIntent, PendingIntent.FLAG_ONE_SHOT))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            if (title != null && title.length() > 0) {
                builder.setContentTitle(title);
                builder.setTicker(title);
            }
            if (text != null && text.length() > 0) {
                builder.setContentText(text);
                // An empty title that is not null gives no ticker.
                if (title == null) {
                    builder.setTicker(text);
                }
            }
            mNotificationManager.notify(requestCode, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
