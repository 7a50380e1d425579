/*
 * Keeps the device's push-category subscriptions in step with a REST server and with the copy
 * stored in GlobalSettings. getPushCategories asks the server which categories the push token is
 * subscribed to, rewrites the stored enabled flags, and then reports the stored list.
 * activateDefaultCategories sends the locally enabled categories to the server and records the
 * outcome through SettingsService. handleRegistration adds or removes a single channel. Every
 * server call runs asynchronously through Retrofit's enqueue, so results arrive only through the
 * caller's callback objects. The only shared state is the single instance and its application
 * context.
 */
package com.branetra.news.modules.push;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.branetra.news.GlobalSettings;
import com.branetra.news.model.PushCategory;
import com.branetra.news.utils.cache.SettingsService;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;
import com.branetra.news.utils.network.NewsNC2RESTClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GCMChannelClient {
    private static final String TAG = "GCMChannelClient";
    /**
     * Lazily created single instance, shared by every caller that goes through getInstance.
     */
    private static GCMChannelClient instance;
    private Context mContext;

    private GCMChannelClient(Context context) {
        this.mContext = context;
    }

    /**
     * Only the first call's context is kept, and as its application context, so the static
     * instance holds no Activity; later calls ignore their argument.
     */
    public static GCMChannelClient getInstance(Context context) {
        if (instance == null) {
            instance = new GCMChannelClient(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Each path ends in exactly one callback call: offline, no token, unreadable body, bad array
     * entry and transport error all go to onFailure, and a stored update goes to onSuccess.
     */
    public void getPushCategories(final OnPushChannelsSynchronized callback) {
        // at first check network status and if there is no connection report failure with local categories
        if (!NetworkUtils.getInstance(mContext).isOnline()) {
            // Failures still carry the locally stored categories, so the caller always has a list
            // to show.
            callback.onFailure(getLocalCategories(), new Exception("No network connection, unable to sync push categories"));
            return;
        }

        // load token number and if there is no number device is not registered, and we can't access api
        String androidPushToken = GlobalSettings.getInstance(mContext).getPushRegistrationId();
        // Without a stored token the server request cannot name the device, so it is never sent.
        if (TextUtils.isEmpty(androidPushToken)) {
            callback.onFailure(getLocalCategories(), new Exception("No gcm token, unable to sync push categories"));
            return;
        }


        // if we reach here there is network connection and device is registered for push
        Call<ResponseBody> task = NewsNC2RESTClient.getInstance().getPushChannelsRegisteredFor(androidPushToken);
        task.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                JSONArray categoryNames;
                try {
                    // A non-2xx response has a null body in Retrofit, and the resulting
                    // NullPointerException lands in the catch below as a failure. Example body:
                    // {"categories":["sport","local"]} gives a two-entry array.
                    JSONObject result = new JSONObject(response.body().string());
                    categoryNames = result.getJSONArray("categories");
                } catch (Exception e) {
                    Log.e(TAG, "JSON parsing failed", e);
                    callback.onFailure(getLocalCategories(), e);
                    return;
                }

                // Stored settings must be rewritten before onSuccess, because onSuccess reads them
                // back through getLocalCategories; a failed update has reported onFailure instead.
                if (updateLocalPushSettings(categoryNames, callback)) {
                    callback.onSuccess(getLocalCategories());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport errors, such as a timeout, also fall back to the stored list.
                callback.onFailure(getLocalCategories(), t);
            }
        });
    }

    /**
     * Sends the names of all locally enabled categories in one request; with none enabled, an
     * empty list is sent.
     */
    public void activateDefaultCategories() {
        final List<String> categoryNames = new ArrayList<>();

        ArrayList<PushCategory> categories = getLocalCategories();
        for (PushCategory category : categories) {
            if (category.isEnabled()) {
                categoryNames.add(category.getName());
            }
        }

        // ANDROID_ID serves as the device uid for the server.
        String uid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        Call<String> task = NewsNC2RESTClient.getInstance().addDeviceToPushChannels(categoryNames,
                GlobalSettings.getInstance(mContext).getPushRegistrationId(), "gcm", uid);
        task.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // The server signals success with the literal body "true": the categories sent are
                // enabled, the others stay disabled. Any other body leaves the local flags as they
                // were.
                if ("true".equals(response.body())) {
                    for (PushCategory category : categories) {
                        category.setEnabled(categoryNames.contains(category.getName()));
                    }
                }

                // The registered flag is written on every response, true only for a "true" body,
                // and the category list is stored either way, changed or not.
                SettingsService.startActionSetGCMDefaultsRegistered(mContext, "true".equals(response.body()));
                SettingsService.startActionSetGCMSettings(mContext, categories);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A failed request records the device as not registered and stores the categories
                // unchanged.
                SettingsService.startActionSetGCMDefaultsRegistered(mContext, false);
                SettingsService.startActionSetGCMSettings(mContext, categories);
            }
        });
    }

    /**
     * An empty channel name returns without calling any callback. The add flag passed to onFailure
     * tells the caller whether an enable or a disable failed.
     */
    public void handleRegistration(final String channelName, final boolean enabled, final OnPushChannelRegistrationChanged callback) {
        if (TextUtils.isEmpty(channelName)) {
            return;
        }

        String androidPushToken = GlobalSettings.getInstance(mContext).getPushRegistrationId();
        String uid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (enabled) {
            // Adding sends the uid as well as the token; removal below sends only the token and
            // the type.
            Call<String> task = NewsNC2RESTClient.getInstance().addDeviceToPushChannel(channelName, androidPushToken, "gcm", uid);
            task.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Only the literal body "true" counts as success; any other body, including
                    // null, reports failure.
                    if ("true".equals(response.body())) {
                        callback.onAdded(channelName);
                    } else {
                        callback.onFailure(new Exception("Push channel registration failed!"), true, channelName);
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    callback.onFailure(new Exception("Push channel registration failed!", t), true, channelName);
                }
            });
        } else {
            Call<String> task = NewsNC2RESTClient.getInstance().removeDeviceFromPushChannel(channelName, androidPushToken, "gcm");
            task.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if ("true".equals(response.body())) {
                        callback.onRemoved();
                    } else {
                        callback.onFailure(new Exception("Push channel de-registration failed!"), false, channelName);
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    callback.onFailure(new Exception("Push channel de-registration failed!", t), false, channelName);
                }
            });
        }
    }

    /**
     * Returns a new list on each call, so callers can reorder or add to it without changing the
     * stored one; the elements are those returned by getPushSettings.
     */
    private ArrayList<PushCategory> getLocalCategories() {
        return new ArrayList<>(GlobalSettings.getInstance(mContext).getPushSettings());
    }

    /**
     * Returns false after it has already called onFailure itself, so the caller must not report
     * again. Example: local [sport, politics, local] and server ["sport"] store {sport=true,
     * politics=false, local=false}.
     */
    private boolean updateLocalPushSettings(JSONArray subscribedCategoryNames, OnPushChannelsSynchronized callback) {
        int size = subscribedCategoryNames.length();

        ArrayList<PushCategory> pushCategories = getLocalCategories();

        List<String> subscribedIds = new ArrayList<String>();

        for (int i = 0; i < size; i++) {
            try {
                subscribedIds.add(subscribedCategoryNames.getString(i));
            } catch (JSONException e) {
                // One unreadable array entry aborts the whole update, and nothing is stored. The
                // caller in onResponse then skips onSuccess.
                callback.onFailure(pushCategories, e);
                return false;
            }
        }

        // now we have server ids and we check for each local category if it is among them
        // push is enabled only for categories the server reports as subscribed

        Map<String, Boolean> pushCategoriesEnabled = new HashMap<>();

        // Server names with no local category are ignored; only local names become keys.
        for (PushCategory category : pushCategories) {
            if (subscribedIds.contains(category.getName())) {
                pushCategoriesEnabled.put(category.getName(), true);
            } else {
                pushCategoriesEnabled.put(category.getName(), false);
            }
        }

        GlobalSettings.getInstance(mContext).storePushSettings(pushCategoriesEnabled);
        return true;
    }

    /**
     * The "title" value becomes the name passed to the constructor, while "name" becomes the id
     * set through setName. Boolean.parseBoolean turns a missing value, or anything other than a
     * case-insensitive "true", into false.
     */
    private PushCategory mapToPushCategory(Map<String, String> pushCategory) {
        String name = pushCategory.get("title");
        String id = pushCategory.get("name");
        boolean pushEnabled = Boolean.parseBoolean(pushCategory.get("enabled"));
        boolean pushDefault = Boolean.parseBoolean(pushCategory.get("default"));

        PushCategory category = new PushCategory(name);
        category.setEnabled(pushEnabled);
        category.setName(id);
        category.setDefaultActive(pushDefault);

        return category;
    }

    /**
     * Both outcomes deliver a category list, which on failure is the stored one.
     */
    public interface OnPushChannelsSynchronized {
        void onSuccess(ArrayList<PushCategory> pushCategories);

        void onFailure(ArrayList<PushCategory> pushCategories, Throwable exception);
    }

    /**
     * onFailure gets add=true when enabling failed and false when disabling failed, plus the
     * channel name.
     */
    public interface OnPushChannelRegistrationChanged {
        void onAdded(String channelId);

        void onRemoved();

        void onFailure(Throwable exception, boolean add, String channelId);
    }
}
