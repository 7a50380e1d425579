/*
 * Checks the daily cache clean-up in three steps under Robolectric. MainActivity's setup schedules
 * a repeating alarm, firing that alarm's PendingIntent leaves a pending job for DeletionService,
 * and running the service's work directly removes the week-old ".cache" file while the others
 * stay. The files are written to the external files dir with back-dated modification times. The
 * favourite is recorded both in CachePreferences and in the favourites cache entry.
 */
package com.branetra.news.services;

import static com.branetra.news.TestSupport.await;
import static com.branetra.news.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.branetra.news.MainActivity;
import com.branetra.news.R;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.utils.cache.Cache;
import com.branetra.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The cache clean-up: the main screen sets its daily alarm, the alarm queues the service, and the
 * service deletes cached files older than a week but keeps the favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class DeletionServiceTest {

    private StubServer server;
    /**
     * Kept so that tearDown can destroy the main screen the test set up.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Writes a small JSON body and sets the modification time daysOld days back. For example, 8
     * days gives now minus 691,200,000 ms. The assert fails the test if the file system refuses
     * that time.
     */
    private static File cacheFile(File dir, String name, int daysOld) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), "{\"title\":\"cached\"}".getBytes("UTF-8"));
        assertTrue(file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld)));
        return file;
    }

    @Test
    public void theAlarmOfTheMainScreenCleansOldFilesUpButKeepsTheFavourites() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Polls until the shadow reports a scheduled alarm. The first argument sets a longer wait
        // than the other tests' calls use.
        ShadowAlarmManager.ScheduledAlarm alarm = await(20000, () -> shadowOf(alarms).peekNextScheduledAlarm());
        assertNotNull("the clean-up alarm is set", alarm);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        File dir = app.getExternalFilesDir(null);
        // 8 days is past a week and 1 day is inside it. "old.txt" is 30 days old but lacks the
        // ".cache" ending.
        File old = cacheFile(dir, "old.cache", 8);
        File fresh = cacheFile(dir, "fresh.cache", 1);
        File notCache = cacheFile(dir, "old.txt", 30);
        String favouriteUrl = "http://127.0.0.1/s3/articles/article_100001.json";
        // The favourite is 30 days old too, so only its favourite marks separate it from the
        // deleted file.
        File favourite = cacheFile(dir, "favourite.cache", 30);
        CachePreferences.getInstance(app).markAsDownloaded(favouriteUrl, favourite.getAbsolutePath());
        Cache.getInstance(app).writeToCache(app.getString(R.string.titleFavourites),
                "{\"articles\":[{\"articleNodeId\":\"100001\",\"completeURLToJSON\":\"" + favouriteUrl + "\"}]}");

        // the alarm goes off: its receiver queues the service
        alarm.operation.send();
        idle();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean queued = false;
        // Any pending job for DeletionService counts, since the main screen may have queued other
        // jobs.
        for (JobInfo job : jobs.getAllPendingJobs()) {
            queued |= job.getService().getClassName().equals(DeletionService.class.getName());
        }
        assertTrue("the clean-up is queued", queued);

        DeletionService service = Robolectric.buildService(DeletionService.class).create().get();
        // The scheduler does not run the job, so the service's work is called directly with an
        // intent for it.
        service.onHandleWork(new Intent(app, DeletionService.class));

        assertFalse(old.exists());
        assertTrue(fresh.exists());
        assertTrue(notCache.exists());
        assertTrue("favourites stay", favourite.exists());
    }
}
