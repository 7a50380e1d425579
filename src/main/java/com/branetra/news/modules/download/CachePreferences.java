package com.branetra.news.modules.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.branetra.news.utils.cache.SettingsService;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;

/**
 * What the app keeps about cached content, keyed by the content's URI (an article's
 * Article.getCompleteURLToJSON()): the local file it was cached to, when it was last read and
 * whether it is a favourite.
 */
public class CachePreferences {

    private static final String PREFS = "cache_prefs";
    private static final String PREFIX_LOCAL_PATH = "path:";
    private static final String PREFIX_LAST_READ = "read:";
    private static final String KEY_FAVOURITES = "favourites";

    private static CachePreferences INSTANCE;

    private final SharedPreferences mPrefs;

    private CachePreferences(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized CachePreferences getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new CachePreferences(context.getApplicationContext());
        }
        return INSTANCE;
    }

    public void markAsDownloaded(String uri, String localPath) {
        mPrefs.edit().putString(PREFIX_LOCAL_PATH + uri, localPath).apply();
    }

    public String getLocalPath(String uri) {
        return getLocalPath(uri, false);
    }

    /**
     * @param onlyIfPresent when true, a path whose file is gone gives null
     */
    public String getLocalPath(String uri, boolean onlyIfPresent) {
        String path = mPrefs.getString(PREFIX_LOCAL_PATH + uri, null);
        if (onlyIfPresent && path != null && !new File(path).isFile()) {
            return null;
        }
        return path;
    }

    /**
     * @param timestamp the article's source update time, in ms, of the version read
     */
    public void markAsRead(String uri, long timestamp) {
        mPrefs.edit().putLong(PREFIX_LAST_READ + uri, timestamp).apply();
    }

    /**
     * @return the timestamp given to markAsRead, 0 when never read
     */
    public long getTimeStampLastRead(String uri) {
        return mPrefs.getLong(PREFIX_LAST_READ + uri, 0L);
    }

    public synchronized boolean isFavourite(String uri) {
        return !TextUtils.isEmpty(uri) && getFavourites().contains(uri);
    }

    /**
     * Adds the URI to the favourites and has the favourites list rebuilt.
     *
     * @return true when the URI is a favourite now
     */
    public synchronized boolean markAsFavourite(Context context, String uri) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        ArrayList<String> favourites = getFavourites();
        if (!favourites.contains(uri)) {
            favourites.add(uri);
            storeFavourites(context, favourites);
        }
        return true;
    }

    /**
     * Removes the URI from the favourites and has the favourites list rebuilt.
     *
     * @return true when the URI was removed
     */
    public synchronized boolean removeFavouritesMark(Context context, String uri) {
        ArrayList<String> favourites = getFavourites();
        if (!favourites.remove(uri)) {
            return false;
        }
        storeFavourites(context, favourites);
        return true;
    }

    private ArrayList<String> getFavourites() {
        ArrayList<String> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(mPrefs.getString(KEY_FAVOURITES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
        } catch (JSONException e) {
            // a broken list counts as empty
        }
        return result;
    }

    private void storeFavourites(Context context, ArrayList<String> favourites) {
        mPrefs.edit().putString(KEY_FAVOURITES, new JSONArray(favourites).toString()).commit();
        SettingsService.startActionStoreFavourites(context, favourites);
    }
}
