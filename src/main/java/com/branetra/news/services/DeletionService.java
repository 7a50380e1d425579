/*
 * AlarmReceiver enqueues this JobIntentService when the inexact daily alarm from setServiceAlarm
 * fires. The work looks only at the top level of the external files dir and the internal files
 * dir. It deletes regular files ending in .cache that were last modified more than seven days ago,
 * unless their absolute path is in the keep set. The keep set holds the favourites list's cache
 * file and the local file of each favourite article.
 */
package com.branetra.news.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.gson.Gson;
import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.log.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Cache clean-up: deletes the cached files (*.cache) that have not been written for
 * {@link #MAX_AGE_IN_DAYS} days, except the favourites list and the favourite articles in it.
 * A daily alarm has {@link AlarmReceiver} queue it.
 */
public class DeletionService extends JobIntentService {

    private static final String TAG = "DeletionService";

    public static final int MAX_AGE_IN_DAYS = 7;

    /**
     * Every enqueueWork call for this service passes this same job ID.
     */
    private static final int JOB_ID = 4711;

    /**
     * Sets or cancels the daily alarm that starts the clean-up.
     */
    public static void setServiceAlarm(Context context, boolean isOn) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        // Same target and request code 0, so the off branch finds and cancels the PendingIntent
        // the on branch set.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isOn) {
            // The first run is one day from now and later runs follow about daily.
            // ELAPSED_REALTIME does not wake a sleeping device.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Set<String> keep = favouriteFiles();
        // Cutoff time: on a run at day 10, files last written before day 3 qualify.
        long limit = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(MAX_AGE_IN_DAYS);
        int deleted = 0;
        for (File dir : new File[]{getExternalFilesDir(null), getFilesDir()}) {
            // The external dir is null when that storage is unavailable, and listFiles returns
            // null on an error. Either case skips that directory. Subdirectories are never
            // entered.
            File[] files = dir == null ? null : dir.listFiles();
            if (files == null) continue;
            for (File file : files) {
                // The checks short-circuit, so delete() is tried only on files that pass all of
                // them, and only successful deletes are counted.
                if (file.isFile() && file.getName().endsWith(".cache") && file.lastModified() < limit
                        && !keep.contains(file.getAbsolutePath()) && file.delete()) {
                    deleted++;
                }
            }
        }
        Log.d(TAG, deleted + " old cache files deleted");
    }

    private Set<String> favouriteFiles() {
        Set<String> keep = new HashSet<String>();
        Cache cache = Cache.getInstance(this);
        String key = getString(R.string.titleFavourites);
        File list = cache.getFileFromCache(key);
        // With no cached favourites list the set is empty, so every old cache file may be deleted.
        if (list == null) return keep;
        keep.add(list.getAbsolutePath());
        // Any failure while parsing or walking the list keeps the list itself and every article
        // path added before the failure.
        try {
            Ressort favourites = new Gson().fromJson(cache.readData(key), Ressort.class);
            for (Article article : favourites.getArticles()) {
                String path = CachePreferences.getInstance(this).getLocalPath(article.getCompleteURLToJSON());
                // Empty paths are skipped. Paths are made absolute so they match the
                // getAbsolutePath() comparison in onHandleWork.
                if (!TextUtils.isEmpty(path)) keep.add(new File(path).getAbsolutePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "favourites not readable, keeping the list only", e);
        }
        return keep;
    }

    /**
     * Receives the alarm and queues the clean-up.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new intent is queued, so nothing from the alarm's broadcast intent reaches the
            // work.
            enqueueWork(context, DeletionService.class, JOB_ID, new Intent(context, DeletionService.class));
        }
    }
}
