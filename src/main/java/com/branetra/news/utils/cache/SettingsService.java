/*
 * Moves storage and settings writes off the calling thread. Each static startAction method packs
 * its arguments into an Intent with an action string and extras and starts the service.
 * onHandleIntent then unpacks them on the IntentService worker thread and dispatches to the
 * matching handleAction method. onCreate fetches the Cache, CachePreferences and GlobalSettings
 * instances the handlers use, and it runs before any intent is handled. Handlers write text, JSON
 * or images into the Cache, pass values to the settings classes, or post an EventBus event when
 * image caching ends. Intents are handled one at a time, in the order they arrive.
 */
package com.branetra.news.utils.cache;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.Image;
import com.branetra.news.model.PushCategory;
import com.branetra.news.model.Ressort;
import com.branetra.news.model.Section;
import com.branetra.news.model.StartData;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.modules.download.OnImageDownloadFinishedEvent;
import com.branetra.news.utils.log.Log;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SettingsService extends IntentService {
    private static final String TAG = "SettingsService";


    /**
     * Each starter and its branch in onHandleIntent are linked only through these constants, so
     * both sides must use the same one. An action with no branch is ignored.
     */
    private static final String ACTION_MARK_AS_READ = "com.branetra.news.utils.cache.action.MARK_AS_READ";
    private static final String ACTION_CACHE_IMAGES = "com.branetra.news.utils.cache.action.CACHE_IMAGES";
    private static final String ACTION_STORE_START_DATA = "com.branetra.news.utils.cache.action.STORE_START_DATA";
    private static final String ACTION_CACHE_TEXT = "com.branetra.news.utils.cache.action.CACHE_TEXT";
    private static final String ACTION_CACHE_IMAGE = "com.branetra.news.utils.cache.action.CACHE_IMAGE";
    private static final String ACTION_CACHE_CONFIGURATION = "com.branetra.news.utils.cache.action.CACHE_CONFIGURATION";
    private static final String ACTION_STORE_FAVOURITES = "com.branetra.news.utils.cache.action.STORE_FAVOURITES";
    private static final String ACTION_CACHE_LOCAL_IMAGE_PATH = "com.branetra.news.utils.cache.action.CACHE_LOCAL_IMAGE_PATH";
    private static final String ACTION_SET_GCM_DEFAULTS_REGISTERED = "com.branetra.news.utils.cache.action.SET_GCM_DEFAULTS_REGISTERED";
    private static final String ACTION_SAVE_GCM_SETTINGS = "com.branetra.news.utils.cache.action.SET_GCM_GCM_SETTINGS";
    private static final String ACTION_SET_CURRENT_FONT_SIZE = "com.branetra.news.utils.cache.action.SAVE_CURRENT_FONT_SIZE";

    /**
     * Extra keys are shared by the starters and onHandleIntent. EXTRA_START_DATA carries a
     * Parcelable StartData for CACHE_IMAGES but a JSON string for STORE_START_DATA, so the action
     * decides how it is read.
     */
    private static final String EXTRA_ARTICLE = "com.branetra.news.utils.cache.extra.ARTICLE_URL_TO_JSON_IN_CLOUD";
    private static final String EXTRA_START_DATA = "com.branetra.news.utils.cache.extra.START_DATA";
    private static final String EXTRA_COMPLETE_URL = "com.branetra.news.utils.cache.extra.COMPLETE_URL";
    private static final String EXTRA_COMPLETE_URL_LIST = "com.branetra.news.utils.cache.extra.COMPLETE_URL_LIST";
    private static final String EXTRA_PLAIN_TEXT = "com.branetra.news.utils.cache.extra.PLAIN_TEXT";
    private static final String EXTRA_TYPE = "com.branetra.news.utils.cache.extra.TYPE";
    private static final String EXTRA_ID = "com.branetra.news.utils.cache.extra.ID";
    private static final String EXTRA_CONFIGURATION = "com.branetra.news.utils.cache.extra.CONFIGURATION";
    private static final String EXTRA_FAVOURITES = "com.branetra.news.utils.cache.extra.FAVOURITES";
    private static final String EXTRA_NEXT_ITEM = "com.branetra.news.utils.cache.extra.NEXT_ITEM";
    private static final String EXTRA_TUTORIAL_NAME = "com.branetra.news.utils.cache.extra.TUTORIAL_NAME";
    private static final String EXTRA_LOCAL_PATH = "com.branetra.news.utils.cache.extra.LOCAL_PATH";
    private static final String EXTRA_GCM_DEFAULTS_REGISTERED = "com.branetra.news.utils.cache.extra.GCM_DEFAULTS_REGISTERED";
    private static final String EXTRA_GCM_SETTINGS = "com.branetra.news.utils.cache.extra.GCM_SETTINGS";
    private static final String EXTRA_FONT_SIZE = "com.branetra.news.utils.cache.extra.FONT_SIZE";


    /**
     * Set in onCreate and read by the handlers on the worker thread.
     */
    private Cache mCache;
    /**
     * Held in a field so onDestroy can cancel it. Each CACHE_IMAGES intent replaces it with a new
     * task.
     */
    private SimpleImageFetcherTask mSimpleImageFetcherTask;
    private CachePreferences mCacheSettings;
    private GlobalSettings mGlobalSettings;

    /**
     * Every starter returns silently when context is null. Otherwise it only queues the work and
     * returns at once, without waiting for the handler. The article goes in as a Parcelable and is
     * read back with getParcelableExtra.
     */
    public static void startActionMarkAsRead(final Context context,
                                             final Article article) {
        if (context == null) {
            return;
        }
        final Intent intent = new Intent(context, SettingsService.class);
        intent.setAction(ACTION_MARK_AS_READ);
        intent.putExtra(EXTRA_ARTICLE, article);
        context.startService(intent);
    }

    public static void startActionCacheStartDataImages(final Context context,
                                                       final StartData startData) {
        if (context == null) {
            return;
        }
        final Intent intent = new Intent(context, SettingsService.class);
        intent.setAction(ACTION_CACHE_IMAGES);
        intent.putExtra(EXTRA_START_DATA, startData);
        context.startService(intent);
    }

    /**
     * Here the start data travels as raw JSON. onHandleIntent parses it with Gson, and the handler
     * serializes it again before writing it under completeUrl.
     */
    public static void startActionStoreStartData(final Context context,
                                                 final String json,
                                                 final String completeUrl) {
        if (context == null) {
            return;
        }
        final Intent intent = new Intent(context, SettingsService.class);
        intent.setAction(ACTION_STORE_START_DATA);
        intent.putExtra(EXTRA_START_DATA, json);
        intent.putExtra(EXTRA_COMPLETE_URL, completeUrl);
        context.startService(intent);
    }

    public static void startActionCachePlainText(final Context context,
                                                 final String text,
                                                 final String completeUrl) {
        if (context == null) {
            return;
        }
        final Intent intent = new Intent(context, SettingsService.class);
        intent.setAction(ACTION_CACHE_TEXT);
        intent.putExtra(EXTRA_PLAIN_TEXT, text);
        intent.putExtra(EXTRA_COMPLETE_URL, completeUrl);
        context.startService(intent);
    }

    /**
     * type and requestTag are not used for fetching. They are handed back in
     * OnImageDownloadFinishedEvent, so a listener can tell which request has finished.
     */
    public static void startActionCacheImages(final Context context,
                                              final ArrayList<String> completeURLs,
                                              final int type,
                                              final String requestTag) {
        if (context == null) {
            return;
        }
        final Intent intent = new Intent(context, SettingsService.class);
        intent.setAction(ACTION_CACHE_IMAGE);
        intent.putExtra(EXTRA_COMPLETE_URL_LIST, completeURLs);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_ID, requestTag);
        context.startService(intent);
    }


    public static void startActionCacheConfiguration(final Context context,
                                                     final ArrayList<Ressort> configuration) {

        if (context == null) {
            return;
        }
        final Intent intent = new Intent(context, SettingsService.class);
        intent.setAction(ACTION_CACHE_CONFIGURATION);
        intent.putExtra(EXTRA_CONFIGURATION, configuration);
        context.startService(intent);
    }


    public static void startActionStoreFavourites(final Context context,
                                                  final ArrayList<String> favouriteURLs) {

        if (context == null) {
            return;
        }
        final Intent intent = new Intent(context, SettingsService.class);
        intent.setAction(ACTION_STORE_FAVOURITES);
        intent.putExtra(EXTRA_FAVOURITES, favouriteURLs);
        context.startService(intent);
    }

    public static void startActionSetGCMDefaultsRegistered(final Context context,
                                                           final boolean registered) {
        if (context == null) {
            return;
        }
        final Intent intent = new Intent(context, SettingsService.class);
        intent.setAction(ACTION_SET_GCM_DEFAULTS_REGISTERED);
        intent.putExtra(EXTRA_GCM_DEFAULTS_REGISTERED, registered);
        context.startService(intent);
    }

    public static void startActionSetGCMSettings(final Context context, final ArrayList<PushCategory> settings) {
        if (context == null) {
            return;
        }
        final Intent intent = new Intent(context, SettingsService.class);
        intent.setAction(ACTION_SAVE_GCM_SETTINGS);
        intent.putExtra(EXTRA_GCM_SETTINGS, settings);
        context.startService(intent);
    }

    /**
     * Save the current Zoom Level for the next Start
     *
     * @param context
     * @param level   the level as a String
     */
    public static void startActionSetCurrentFontSize(final Context context, final String level) {
        if (context == null) {
            return;
        }
        final Intent intent = new Intent(context, SettingsService.class);
        intent.setAction(ACTION_SET_CURRENT_FONT_SIZE);
        intent.putExtra(EXTRA_FONT_SIZE, level);
        context.startService(intent);
    }


    /**
     * IntentService needs a name for its worker thread, and TAG is used for it.
     */
    public SettingsService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mCache = Cache.getInstance(this);
        mCacheSettings = CachePreferences.getInstance(this);
        mGlobalSettings = GlobalSettings.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Log.d(TAG, "intent received");
        // A null intent is ignored, as is any action that matches no branch below.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_MARK_AS_READ.equals(action)) {
                final Article article = intent
                        .getParcelableExtra(EXTRA_ARTICLE);
                handleActionMarkAsRead(article);
            } else if (ACTION_CACHE_IMAGES.equals(action)) {
                final StartData startData = intent.getParcelableExtra(EXTRA_START_DATA);
                handleActionCacheImages(startData);
            } else if (ACTION_STORE_START_DATA.equals(action)) {
                final String json = intent.getStringExtra(EXTRA_START_DATA);
                final String completeUrl = intent.getStringExtra(EXTRA_COMPLETE_URL);
                // The JSON is parsed here on the worker thread, not in the starter, so the caller
                // never pays for parsing.
                final Gson gson = new Gson();
                final StartData startData = gson.fromJson(json, StartData.class);
                handleActionCacheStartData(startData, completeUrl);

            } else if (ACTION_CACHE_TEXT.equals(action)) {
                final String text = intent.getStringExtra(EXTRA_PLAIN_TEXT);
                final String completeUrl = intent.getStringExtra(EXTRA_COMPLETE_URL);
                handleActionCacheText(text, completeUrl);
            } else if (ACTION_CACHE_IMAGE.equals(action)) {
                final List<String> completeURLs = intent.getStringArrayListExtra(EXTRA_COMPLETE_URL_LIST);
                // A missing type extra reads as 0.
                final int type = intent.getIntExtra(EXTRA_TYPE, 0);
                final String requestTag = intent.getStringExtra(EXTRA_ID);
                handleActionCacheImage(completeURLs, type, requestTag);
            } else if (ACTION_CACHE_CONFIGURATION.equals(action)) {
                final ArrayList<Ressort> configuration = intent.getParcelableArrayListExtra(EXTRA_CONFIGURATION);
                handleActionCacheConfiguration(configuration);
            } else if (ACTION_STORE_FAVOURITES.equals(action)) {
                final ArrayList<String> favouriteList = intent.getStringArrayListExtra(EXTRA_FAVOURITES);
                handleActionStoreFavourites(favouriteList);
            } else if (ACTION_SET_GCM_DEFAULTS_REGISTERED.equals(action)) {
                final boolean registered = intent.getBooleanExtra(EXTRA_GCM_DEFAULTS_REGISTERED, false);
                handleActionSetGCMDefaultsRegistered(registered);
            } else if (ACTION_SAVE_GCM_SETTINGS.equals(action)) {
                final ArrayList<PushCategory> pushCategories = intent.getParcelableArrayListExtra(EXTRA_GCM_SETTINGS);
                handleActionSaveGCMSettings(pushCategories);
            } else if (ACTION_SET_CURRENT_FONT_SIZE.equals(action)) {
                final String level = intent.getStringExtra(EXTRA_FONT_SIZE);
                handleActionSaveFontSize(level);
            }
        }
    }

    private void handleActionSaveFontSize(final String level) {
        mGlobalSettings.storeCurrentZoom(level);
    }

    private void handleActionSaveGCMSettings(final ArrayList<PushCategory> pushCategories) {
        mGlobalSettings.storePushSettings(pushCategories);
    }


    private void handleActionSetGCMDefaultsRegistered(final boolean registered) {
        mGlobalSettings.setDeviceRegisteredForDefaultPushCategories(registered);
    }


    /**
     * Does nothing unless both the article and its source update date are present. The read mark
     * is stored under the article's JSON URL, with that date given in epoch milliseconds.
     */
    private void handleActionMarkAsRead(final Article article) {
        if (article == null) {
            return;
        }
        final DateTime publicDate = article.getSourceUpdatedDateTime();
        if (publicDate == null) {
            return;
        }
        // Any exception from markAsRead is logged together with the article and the date, then
        // swallowed, so later intents are still handled.
        try {
            mCacheSettings.markAsRead(article.getCompleteURLToJSON(),
                    publicDate.getMillis());
        } catch (final Exception e) {
            Log.w(TAG, "handleActionMarkAsRead() article:" + article);
            Log.w(TAG, "handleActionMarkAsRead() publicDate:" + publicDate);
            Log.e(TAG, "Exception while action markAsRead()", e);
        }

    }

    /**
     * doInBackground is called directly rather than through execute. The images are therefore
     * fetched synchronously on this worker thread, and the next queued intent waits until all of
     * them are done.
     */
    private void handleActionCacheImages(final StartData startData) {
        final String[] imageURLs = getStartDataImages(startData);

        mSimpleImageFetcherTask = new SimpleImageFetcherTask(this, null);
        mSimpleImageFetcherTask.doInBackground(imageURLs);
    }

    /**
     * Only non-empty JSON is written, keyed by the complete URL it was fetched from.
     */
    private void handleActionCacheStartData(final StartData startData, final String completeUrl) {
        final Gson gson = new Gson();
        final String json = gson.toJson(startData);
        if (!TextUtils.isEmpty(json)) {
            mCache.writeToCache(completeUrl, json);
        }
    }


    /**
     * TextUtils.isEmpty covers both null and empty text, and neither is written to the cache.
     */
    private void handleActionCacheText(final String text, final String completeUrl) {
        if (!TextUtils.isEmpty(text)) {
            mCache.writeToCache(completeUrl, text);
        }
    }

    /**
     * Each non-empty URL is written to the cache in list order and its duration is logged. Null or
     * empty entries are skipped. The finished event is posted once after the loop, whether or not
     * anything was written. For example, [a, "", b] gives two writes and then one event.
     */
    private void handleActionCacheImage(final List<String> completeURLs, final int type, final String requestTag) {
        for (final String completeURL : completeURLs) {
            if (!TextUtils.isEmpty(completeURL)) {
                long now = System.currentTimeMillis();
                mCache.writeToCache(completeURL);
                Log.d(TAG, "Bild: " + completeURL + " Time: " + (System.currentTimeMillis() - now) + "ms");
            }
        }
        EventBus.getDefault().post(new OnImageDownloadFinishedEvent(type, requestTag));
    }

    /**
     * The list is passed straight to CategoriesSettings, which does the storing.
     */
    private void handleActionCacheConfiguration(ArrayList<Ressort> configuration) {
        CategoriesSettings.getInstance(this).saveConfiguration(configuration);
    }

    /**
     * Rebuilds the favourites list from articles already stored on disk. For each URL,
     * CachePreferences gives a local path and the file there is parsed. Title, subtitle and
     * thumbnail are filled in before the article is added. The whole Ressort is then written to
     * the Cache as JSON under the favourites title string.
     */
    private void handleActionStoreFavourites(ArrayList<String> favouriteList) {
        Ressort favourites;
        ArrayList<Article> articles = new ArrayList<Article>();
        // create list of favourite articles

        favourites = new Ressort();
        favourites.addArticles(articles);

        Gson gson = new Gson();
        String localPath;
        Article article;
        for (String urlToArticle : favouriteList) {
            // URLs with no stored local path are skipped, so only favourites that were saved
            // locally appear.
            localPath = CachePreferences.getInstance(this).getLocalPath(urlToArticle, true);
            if (TextUtils.isEmpty(localPath)) {
                continue;
            }
            article = readArticle(new File(localPath), gson);
            if (article != null) {
                // Title and subtitle are filled from the first and second headlines.
                article.setSubTitle(article.getSecondHeadline());
                article.setTitle(article.getFirstHeadline());
                article.setAuthor(article.getAuthor());
                final Image leadingImage = article.getLeadingImage();
                // The thumbnail is the leading image's alias source. When there is no leading
                // image, or its alias source is empty, the first gallery image is tried instead.
                // For example, a leading image with an empty alias plus a gallery whose first
                // image has alias X gives X. With neither, the thumbnail is null.
                String imageURL = leadingImage != null ? leadingImage.getAliasSource() : null;
                if(TextUtils.isEmpty(imageURL)) {
                    if(leadingImage == null) {
                        imageURL = getFirstGalleryImageIfAvailable(article);
                    } else if(TextUtils.isEmpty(leadingImage.getAliasSource())) {
                        imageURL = getFirstGalleryImageIfAvailable(article);
                    }
                }
                article.setThumbnailURL(imageURL);
                article.getCompleteURLToJSON();
                favourites.addArticle(article);
            }
        }

        String json = gson.toJson(favourites);
        // The cache key is the favourites title string resource, so code that reads the favourites
        // back must look up the same resource to find them.
        mCache.writeToCache(getResources().getString(R.string.titleFavourites), json);

    }

    /**
     * Takes only the first image of the first gallery; without one the thumbnail stays null.
     */
    private String getFirstGalleryImageIfAvailable(final Article article) {
        String imageURL = null;
        // galleries.get(0) depends on hasGalleries being true only when the list has at least one
        // gallery.
        if (article.hasGalleries()) {
            final List<Gallery> galleries = article.getGalleries();
            final Gallery gallery = galleries.get(0);
            final Image image = gallery.getImages().isEmpty() ? null : gallery.getImages().get(0);
            if (image != null) {
                imageURL = image.getAliasSource();
            }
        }
        return imageURL;
    }

    /**
     * Collects URLs in a fixed order: images of the top-level ressorts, then images of each
     * section's ressorts, then flip images of the top-teaser articles. Null or empty URLs are
     * added unchanged. For example, 2 ressorts, one section with 3 ressorts and 4 top teasers give
     * an array of 9.
     */
    private String[] getStartDataImages(final StartData startData) {
        final List<String> imageURLs = new ArrayList<String>();
        for (final Ressort ressort : startData.getRessorts()) {
            final String imageURL = ressort.getRessortImage();
            imageURLs.add(imageURL);
        }
        for (final Section section : startData.getSections()) {
            for (final Ressort ressort : section.getRessorts()) {
                final String imageURL = ressort.getRessortImage();
                imageURLs.add(imageURL);
            }
        }

        // Top teasers may be absent, and then only the ressort images are returned.
        final Ressort topTeasers = startData.getTopTeasers();
        if (topTeasers != null) {
            for (final Article article : topTeasers.getArticles()) {
                final String imageURL = article.getFlipImageURL();
                imageURLs.add(imageURL);
            }
        }

        final String[] result = new String[imageURLs.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = imageURLs.get(i);
        }
        return result;
    }

    private Article readArticle(final File file, final Gson gson) {
        Article article = null;
        BufferedReader reader = null;
        // A missing file, an IO error or malformed JSON gives null, and the caller skips that
        // favourite.
        if (file.exists()) {
            try {
                // InputStreamReader is built without a charset, so the file is decoded with the
                // platform default.
                FileInputStream inputStream = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(inputStream));
                article = gson.fromJson(reader, Article.class);
            } catch (IOException | JsonParseException e) {
                Log.w(TAG, "Error while reading file" + file.getAbsolutePath());
            } finally {
                // Closing the reader also closes the FileInputStream it wraps.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.w(TAG, "Error while closing reader of " + file.getAbsolutePath(), e);
                    }
                }
            }
        }
        return article;
    }

    /**
     * Cancels the last image fetch task, if there is one, before the service is torn down.
     */
    @Override
    public void onDestroy() {
        if (mSimpleImageFetcherTask != null) {
            mSimpleImageFetcherTask.cancel(true);
        }
        super.onDestroy();
    }
}
