/*
 * Stores content as files named after the MD5 of their source uri and records each uri-to-path
 * pair in CachePreferences, which is how later lookups find them. Writes come from a Source, a
 * String, or a direct OkHttp download; reads go through getFileFromCache, which a Finder can
 * replace. File timestamps drive freshness checks and are formatted as dates for requests. One
 * instance, bound to the application context, is shared by all callers.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.log.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Cache {
    private static final String TAG = "Cache";
    private static Cache INSTANCE;
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private Finder mFinder = null;
    private Context mContext;
    private DateTimeFormatter mDateFormat;
    private Cache(Context context) {
        mContext = context;
        mDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss z");

        // prefer the app's cache folder on external storage, fall back to the internal cache dir
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalStorage = Environment.getExternalStorageDirectory();
            File appDir = null;
            if (externalStorage != null) {
                // Builds Android/data/<package>/cache under the external storage root.
                appDir = new File(externalStorage.getAbsolutePath() + File.separator + "Android" + File.separator
                        + "data" + File.separator + mContext.getPackageName());
            }
            if (appDir != null) {
                mCacheDirectory = new File(appDir.getAbsolutePath() + File.separator + "cache");
                // A folder that cannot be created is dropped so the internal cache dir is used
                // instead.
                if (!mCacheDirectory.exists() && !mCacheDirectory.mkdirs()) {
                    mCacheDirectory = null;
                }
            }
        }
        if (mCacheDirectory == null) {
            mCacheDirectory = mContext.getCacheDir();
        }
    }

    public static Cache getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (Cache.class) {
                INSTANCE = new Cache(context.getApplicationContext());
            }
        }
        return INSTANCE;
    }

    /**
     * Set in the constructor but replaced by the external files dir whenever a write finds
     * external storage mounted, so getCacheDir reports whichever was set last.
     */
    File mCacheDirectory;

    public String writeToCache(String path, Source source) {
        // The same uri always maps to the same file name, so a new write replaces the earlier
        // copy.
        File outputFile = preconfigureCache(MiscUtils.md5(path) + ".cache");

        try (BufferedSource bufferedSource = Okio.buffer(source)) {
            try (BufferedSink bufferedSink = Okio.buffer(Okio.sink(outputFile))) {
                bufferedSink.writeAll(bufferedSource);
            }
            String absolutePath = outputFile.getAbsolutePath();
            // Recording the path is what makes the file findable later: getFileFromCache looks it
            // up in CachePreferences, not on disk.
            CachePreferences.getInstance(mContext).markAsDownloaded(path, absolutePath);
            return absolutePath;
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        // null means the write failed and nothing was recorded.
        return null;
    }

    public String writeToCache(String path, String data) {
        File outputFile = preconfigureCache(MiscUtils.md5(path) + ".cache");

        try (BufferedSink bufferedSink = Okio.buffer(Okio.sink(outputFile))) {
            bufferedSink.writeUtf8(data);

            String absolutePath = outputFile.getAbsolutePath();
            CachePreferences.getInstance(mContext).markAsDownloaded(path, absolutePath);
            return absolutePath;
        }
        catch (IOException e) {
            Log.w(TAG, "Error while writing" +  path + " to cache", e);
        }
        return null;
    }

    /**
     * Uses the external files dir when storage is mounted, else the internal files dir; an
     * existing file is deleted first, otherwise its parent folders are created.
     */
    private File preconfigureCache(String fileName) {
        File result;
        if (isExternalStorageWritable()) {
            mCacheDirectory = mContext.getExternalFilesDir(null);
            result = new File(mCacheDirectory,  fileName);
        }
        else {
            result = new File(mContext.getFilesDir(), fileName);
        }

        if (result.exists()) {
            result.delete();
        }
        else {
            File parent = result.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
        }

        return result;
    }

    /**
     * Downloads uri with OkHttp straight into its cache file and records the path; returns null on
     * a non-success status or an I/O error.
     */
    public String writeToCache(String uri) {
        File outputFile;
        String fileName = MiscUtils.md5(uri) + ".cache";

        if (isExternalStorageWritable()) {
            mCacheDirectory = mContext.getExternalFilesDir(null);
            outputFile = new File(mCacheDirectory,  fileName);
        }
        else {
            outputFile = new File(mContext.getFilesDir(), fileName);
        }

        Request request = new Request.Builder()
                .url(uri)
                .build();

        // The try-with-resources closes both the response and its body however the block exits.
        try (Response response = okHttpClient.newCall(request).execute();
            ResponseBody body = response.body()) {
            if (!response.isSuccessful()) {
                return null;
            }

            if (body != null) {
                try (BufferedSource bufferedSource = body.source();
                    BufferedSink bufferedSink = Okio.buffer(Okio.sink(outputFile))) {
                    bufferedSink.writeAll(bufferedSource);
                }
            }
            String absolutePath = outputFile.getAbsolutePath();
            CachePreferences.getInstance(mContext).markAsDownloaded(uri, absolutePath);
            return absolutePath;
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    public File getFileFromCache(String filePath) {
        // A Finder, when set, fully replaces the preferences lookup and the size check below.
        if (mFinder != null) {
            return mFinder.getFileByUri(filePath);
        }
        String path = CachePreferences.getInstance(mContext).getLocalPath(filePath);
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File result = new File(path);
        // Files of 10 bytes or less, including a recorded path whose file is gone (length 0),
        // count as not cached.
        if (result.length() > 10) {
            return result;
        }
        return null;
    }

    /**
     * Returns the cached file as UTF-8 text, or null when nothing is cached or reading fails.
     */
    public String readData(String filePath) {
        String result = null;
        File file = getFileFromCache(filePath);
        if (file == null) {
            return null;
        }
        try (BufferedSource bufferedSource = Okio.buffer(Okio.source(file))) {
            result = bufferedSource.readUtf8();
        }
        catch (IOException e) {
            result = null;
            Log.w(TAG, "Error while reading file" + file.getAbsolutePath());
        }
        return result;
    }

    public long getLastModified(String uri) {
        File file = getFileFromCache(uri);
        if (file != null && file.exists()) {
            return file.lastModified();
        }

        // -1 is the not-cached marker that callers test for.
        return -1;
    }

    public boolean lastModificationWithinMinutes(int minutes, long lastModified) {
        DateTime then = new DateTime(lastModified);
        // The extra minute widens the window: minutes of 5 keeps a file fresh for six minutes
        // after lastModified.
        DateTime freshUntil = then.plusMinutes(minutes + 1);
        return freshUntil.isAfterNow();
    }

    /**
     * Renders the timestamp in the device's default time zone with mDateFormat, whose pattern ends
     * in the zone name.
     */
    public String toHTTPDateFormat(long date) {
        DateTime then = new DateTime(date);
        DateTimeZone zone = DateTimeZone.getDefault();
        return then.withZone(zone).toString(mDateFormat);
    }

    /**
     * Only a fully mounted state counts; a read-only mount returns false here but true in
     * isExternalStorageReadable.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    public interface Finder {
        File getFileByUri(String uri);
    }
    public void setFinder(Finder finder) {
        mFinder = finder;
    }

    public File getCacheDir() {
        return mCacheDirectory;
    }
}
