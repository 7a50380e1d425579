/*
 * Background job that loads start-page data, either the list variant or the flip variant, and
 * posts the result, possibly null, as an OnStartDataFetchedEvent on the default EventBus. Each
 * loader uses its request URL as the cache key. It returns the cached file without a request when
 * the file was written within the last nine minutes and the job's priority is not HIGH. Otherwise
 * it fetches, writes the body to the cache and parses the data back from the cached file. The flip
 * path first tries the NC2 service with the configured ressorts and falls back to the cloud flip
 * view when that yields null.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.Ressort;
import com.branetra.news.model.StartData;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;
import com.branetra.news.utils.network.NewsNC2RESTClient;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

public class StartDataFetcherJob extends BaseJob {

    /**
     * Values for the data selector; the posted event reports FLIP_DATA through isFlip().
     */
    public static final int LIST_DATA = 0;
    public static final int FLIP_DATA = 1;

    private static final String TAG = "StartDataFetcherJob";

    private final Context mContext;
    /**
     * Selects the loader in onRun; a value other than LIST_DATA or FLIP_DATA posts a null result.
     */
    private final int mDataToLoad;

    private final FileUtils mFileUtils;
    private Cache mCache;
    private CategoriesSettings mSettings;

    /**
     * The priority changes behaviour: HIGH skips the fresh-cache shortcut and, for flip data,
     * reloads the categories before fetching.
     */
    public StartDataFetcherJob(int dataToLoad, int priority, Context context) {
        super(new Params(priority));

        mDataToLoad = dataToLoad;
        mContext = context;

        mCache = Cache.getInstance(context);
        mFileUtils = FileUtils.getInstance(context);
        mSettings = CategoriesSettings.getInstance(context);
    }

    @Override
    public void onRun() throws Throwable {
        StartData startData = null;

        switch (mDataToLoad) {
            case LIST_DATA:
                startData = fetchListStartData();
                break;
            case FLIP_DATA:
                startData = fetchFlipStartData();
                break;
        }

        // Posted after every completed run, including a null result, so subscribers learn that the
        // job finished even when nothing could be loaded or read from cache.
        EventBus.getDefault().post(new OnStartDataFetchedEvent(startData, mDataToLoad));
    }

    @Override
    protected void onCancel() {
        // Cancellation is reported as a null result of the same type, so a subscriber waiting on
        // this job still receives an event.
        EventBus.getDefault().post(new OnStartDataFetchedEvent(null, mDataToLoad));
    }

    /**
     * Builds the flip data from the NC2 service for the given ressorts; returns null when neither
     * the network nor an existing cache file yields data, which lets getStartData fall back to the
     * cloud.
     */
    private StartData loadStartDataFlipFromNC2(List<Ressort> ressorts) {
        List<Ressort> ressortList = new ArrayList<>();
        List<Ressort> topicList = new ArrayList<>();

        // Only active, non-special ressorts are requested; topics are sent as tag ids, the others
        // as ressort paths.
        for (final Ressort ressort : ressorts) {
            if (ressort.isActiveRessort() && !ressort.isSpecialRessort()) {
                if (!ressort.isTopic()) {
                    ressortList.add(ressort);
                } else {
                    topicList.add(ressort);
                }
            }
        }

        StartData startData = null;
        // The request URL doubles as the cache key; a last-modified value of -1 or below means no
        // cached file exists.
        String cacheLocation = NewsNC2RESTClient.BASE_URL + "/flipapi/getflipview";
        long lastModified = mCache.getLastModified(cacheLocation);
        boolean isCached = lastModified > -1;

        // a recent cached copy is reused unless the job was started with high priority
        if (isCached && (getPriority() != Priority.HIGH)) {
            if (mCache.lastModificationWithinMinutes(9, lastModified)) {
                return getCachedStartData(cacheLocation);
            }
        }

        try {
            List<String> ressortPaths = new ArrayList<>();
            for (Ressort ressort : ressortList) {
                ressortPaths.add(ressort.getRessortPath());
            }


            ResponseBody cloudData;
            // Without topics the request carries only paths; otherwise each topic's search item is
            // sent as a tag id as well.
            if (topicList.isEmpty()) {
                cloudData = NewsNC2RESTClient.getInstance().getStartData(ressortPaths).execute().body();
            } else {
                List<String> tagIds = new ArrayList<>();
                for (Ressort ressort : topicList) {
                    tagIds.add(ressort.getSearchItem());
                }

                cloudData = NewsNC2RESTClient.getInstance().getStartData(ressortPaths, tagIds).execute().body();
            }

            // A null body leaves the existing cache file untouched, so the read below returns the
            // previous copy, or null if there is none.
            if (cloudData != null) {
                mCache.writeToCache(cacheLocation, cloudData.source());
            }

            // The result is always parsed back from the cache file, so the StartData's local path
            // points at that file.
            startData = getCachedStartData(cacheLocation);
        } catch (Exception e) {
            Log.w(TAG, "Error while loading startDataFlip " + cacheLocation + ". Trying to use cached file..", e);
            if (isCached) {
                startData = getCachedStartData(cacheLocation);
            }
        }

        return startData;
    }

    /**
     * Loads the cloud flip view under the same nine-minute cache rule; when a file exists, its
     * modification time is passed with the request as an HTTP date.
     */
    private StartData loadStartDataFlipFromCloud() {
        StartData startData = null;
        String cacheLocation = NewsCloudRESTClient.BASE_URL + "/flip/flipView.json";
        long lastModified = mCache.getLastModified(cacheLocation);
        boolean isCached = lastModified > -1;

        if (isCached && (getPriority() != Priority.HIGH)) {
            if (mCache.lastModificationWithinMinutes(9, lastModified)) {
                return getCachedStartData(cacheLocation);
            }
        }

        try {
            ResponseBody cloudData;
            if (isCached) {
                cloudData = NewsCloudRESTClient.getInstance().getStartDataFlip(mCache.toHTTPDateFormat(lastModified)).execute().body();
            } else {
                cloudData = NewsCloudRESTClient.getInstance().getStartDataFlip().execute().body();
            }
            if (cloudData != null) {
                mCache.writeToCache(cacheLocation, cloudData.source());
            }

            startData = getCachedStartData(cacheLocation);
        } catch (Exception e) {
            Log.w(TAG, "Error while loading startDataFlip " + cacheLocation);
            if (isCached) {
                startData = getCachedStartData(cacheLocation);
            }
        }

        return startData;
    }

    /**
     * Same flow as the cloud flip loader, against the list endpoint. Example: under normal
     * priority, a file written five minutes ago is returned without any request, while one written
     * twenty minutes ago triggers a fetch that carries that file's time.
     */
    private StartData fetchListStartData() {
        StartData startData = null;
        String cacheLocation = NewsCloudRESTClient.BASE_URL + "/start/start.json";
        long lastModified = mCache.getLastModified(cacheLocation);
        boolean isCached = lastModified > -1;

        if (isCached && (getPriority() != Priority.HIGH)) {
            if (mCache.lastModificationWithinMinutes(9, lastModified)) {
                return getCachedStartData(cacheLocation);
            }
        }

        try {
            ResponseBody cloudData;
            if (isCached) {
                cloudData = NewsCloudRESTClient.getInstance().getStartDataList(mCache.toHTTPDateFormat(lastModified)).execute().body();
            } else {
                cloudData = NewsCloudRESTClient.getInstance().getStartDataList().execute().body();
            }
            if (cloudData != null) {
                mCache.writeToCache(cacheLocation, cloudData.source());
            }

            startData = getCachedStartData(cacheLocation);
        } catch (Exception e) {
            Log.w(TAG, "Error while loading startDataList " + cacheLocation);
            if (isCached) {
                startData = getCachedStartData(cacheLocation);
            }
        }

        return startData;
    }

    /**
     * Uses the saved ressort configuration, or, for HIGH priority, a fresh list from a
     * CategoriesFetcherTask run synchronously on this job's thread.
     */
    private StartData fetchFlipStartData() {
        List<Ressort> ressorts = mSettings.getConfiguration();
        if (getPriority() == Priority.HIGH) {
            CategoriesFetcherTask categoriesFetcherTask = new CategoriesFetcherTask(mContext, null);
            ressorts = categoriesFetcherTask.doInBackground();
        }

        // When the list's contains check finds no special ressort, one is appended and the
        // configuration is saved; the NC2 request still filters special ressorts out.
        Ressort special = CategoriesFetcherTask.createSpecialRessort(mContext);
        if (!ressorts.contains(special)) {
            ressorts.add(special);
            mSettings.saveConfiguration(ressorts);
        }

        return getStartData(ressorts);
    }

    private StartData getStartData(List<Ressort> ressorts) {
        StartData startData;

        // falls back to the cloud flip view when NC2 delivers nothing
        startData = loadStartDataFlipFromNC2(ressorts);
        if (startData == null) {
            startData = loadStartDataFlipFromCloud();
        }

        return startData;
    }

    /**
     * Reads and parses the cache file for a key; a missing file, empty content or any read or
     * parse error gives null, and errors are only logged.
     */
    private StartData getCachedStartData(String cacheLocation) {
        StartData startData = null;

        try {
            File file = mCache.getFileFromCache(cacheLocation);
            if (file == null) {
                return null;
            }

            String jsonData = mFileUtils.read(file).asString();
            if (!TextUtils.isEmpty(jsonData)) {
                startData = new Gson().fromJson(jsonData, StartData.class);
                startData.setLocalPath(file.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while loading cached startData " + cacheLocation, e);
        }

        return startData;
    }

    /**
     * Result carrier posted by the job; only this class can construct it, and startData may be
     * null.
     */
    public static class OnStartDataFetchedEvent {

        private final StartData startData;
        private final int type;

        private OnStartDataFetchedEvent(StartData startData, int type) {
            this.startData = startData;
            this.type = type;
        }

        public StartData getStartData() {
            return startData;
        }

        public boolean isFlip() {
            return type == FLIP_DATA;
        }

    }

}
