/*
 * Wraps one private SharedPreferences file as a process-wide singleton holding app settings:
 * e-paper zoom and sync time, a pending command, the push token and push category choices,
 * tracking consent, the breaking-news seen marker, disabled navigation items and generated ids.
 * Every accessor reads or writes that shared file directly, so values survive restarts and are
 * seen by all callers. Push categories are defined by the pushRessorts string resource and merged
 * with the user's stored JSON on each read. Most writes use blocking commit(), while the push
 * token uses apply().
 */
package com.branetra.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.model.PushCategory;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.push.GCMUtils;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalSettings {

	public static final String PREFS = "gloabl_prefs";
	public static final String KEY_TRACKING_ENABLED = "tracking_enabled";
	private static final String KEY_APP_VERSION = "APP_VERSION";
	private static final String KEY_APP_STARTS = "key_app_starts";
	private static final String KEY_PLISTA_UDID = "KEY_PLISTA_UDID";
	private static final String KEY_PUSH_REGISTRATION_ID = "push_registration_id";
	private static final String KEY_PUSH_NOTIFICATION_URL = "push_registration_url";
	private static final String KEY_PUSH_CATEGORIES = "push_categories";
	private static final String KEY_TOPICS = "KEY_TOPICS";
	private static final String KEY_LIST_ENABLED = "KEY_LIST_ENABLED";
	private static final String KEY_PUSH_DEFAULT_CATEGORIES_REGISTERED = "push_categories_registered";
	private static final String KEY_PUSH_REREGISTERED_20190903 = "KEY_PUSH_REREGISTERED_20190903";
	private static final String KEY_ARGUMENTS = "arguments";
	private static final String KEY_COMMAND = "command";
	private static final String KEY_AVAILABLE_ZOOMS = "zooms";
	private static final String KEY_CURRENT_ZOOM = "zoom";
	private static final String KEY_EPAPER_LAST_AUTH_SYNC = "last_sync";
	private static final String KEY_LAST_OPENED_BREAKING_NEWS = "KEY_LAST_OPENED_BREAKING_NEWS";
	private static final String KEY_TRACKING_INITIALIZED = "KEY_TRACKING_INITIALIZED";
	private static final String KEY_DISABLED_NAV_ITEMS = "KEY_DISABLED_NAV_ITEMS";
	private static final String KEY_TRACKING_DIALOG_SHOWN = "KEY_TRACKING_DIALOG_SHOWN";

	/**
	 * Volatile so the double-checked locking in getInstance() publishes a fully constructed object
	 * to other threads.
	 */
	private static volatile GlobalSettings instance;
	private SharedPreferences prefs;
	private String uuid;
	private Context mContext;

	private static final String TAG = "GlobalSettings";

	private GlobalSettings(Context context) {
		this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// ANDROID_ID is read once here, so getUuId() returns the value from construction time.
		this.uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		this.mContext = context;
	}

	/**
	 * @param context context; its application context is used
	 * @return a singleton instance of global settings
	 */
	public static GlobalSettings getInstance(Context context) {
		// Only the first caller's context is used; contexts passed on later calls are ignored. The
		// application context is stored so the cached instance does not keep an Activity alive.
		if (instance == null) {
			synchronized (GlobalSettings.class) {
				if (instance == null) {
					instance = new GlobalSettings(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	public String getUuId() {
		return uuid;
	}

	public DateTime getLastSync() {
		String date = this.prefs.getString(KEY_EPAPER_LAST_AUTH_SYNC, "");
		if (TextUtils.isEmpty(date)) {
			return null;
		}
		// Must use the same pattern as storeLastSync(); a stored value in any other shape makes
		// parseDateTime throw.
		return DateTimeFormat.forPattern("yyyyMMdd-HHmmss").parseDateTime(date);
	}

	/**
	 * Store the last authentication sync
	 * 
	 * @param dateTime
	 *            sync date
	 */
	public void storeLastSync(DateTime dateTime) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString(KEY_EPAPER_LAST_AUTH_SYNC, dateTime.toString(DateTimeFormat.forPattern("yyyyMMdd-HHmmss")));
		editor.commit();
	}

	/**
	 * @return stored zoom, "18" if none is stored
	 */
	public String getCurrentZoom() {
		final String zoom = this.prefs.getString(KEY_CURRENT_ZOOM, "18");
		Log.d(TAG, "current zoom: " + zoom);
		return zoom;
	}

	/**
	 * Store zoom
	 * 
	 * @param string
	 *            string value of zoom
	 */
	public void storeCurrentZoom(final String string) {
		final SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString(KEY_CURRENT_ZOOM, string);
		editor.commit();
	}

	/**
	 * @return a list of available zoom values
	 */
	public List<String> getAvailableZooms() {
		// With nothing stored, the default splits into three entries, "14", "18" and "22".
		// Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
		final String zooms = this.prefs.getString(KEY_AVAILABLE_ZOOMS, "14,18,22");
		Log.d(TAG, "available zooms " + zooms);
		return Arrays.asList(zooms.split(","));
	}

	/**
	 * Store available zooms
	 * 
	 * @param string
	 *            comma separated zoom values
	 */
	public void storeAvailableZooms(final String string) {
		final SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString(KEY_AVAILABLE_ZOOMS, string);
		editor.commit();
	}

	/**
	 * Store command values
	 * 
	 * @param command
	 *            command name
	 * @param arguments
	 *            command arguments
	 */
	public void storeCommandValues(String command, String arguments) {
		final SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString(KEY_ARGUMENTS, arguments);
		editor.putString(KEY_COMMAND, command);
		editor.commit();
		Log.d(TAG, "storeCommandValues() saved. arguments: " + arguments + "; command: " + command);
	}

	/**
	 * @return map of command arguments
	 */
	public Map<String, String> getCommandValues() {
		// Either value is null if storeCommandValues() never ran; the nulls are still put into the
		// map under both keys.
		String arguments = this.prefs.getString(KEY_ARGUMENTS, null);
		String command = this.prefs.getString(KEY_COMMAND, null);
		Log.d(TAG, "getCommandValues() arguments: " + arguments + "; command: " + command);
		Map<String, String> values = new HashMap<String, String>();
		values.put("com.branetra.auth.utils.Consts.EXTRA_ARGUMENTS", arguments);
		values.put("com.branetra.auth.utils.Consts.EXTRA_COMMAND", command);
		return values;
	}

	public int getAppVersion() {
		// Integer.MIN_VALUE signals that storePushRegistrationId() has never stored a version.
		return this.prefs.getInt(KEY_APP_VERSION, Integer.MIN_VALUE);
	}

	public String getPushRegistrationId() {
		return this.prefs.getString(KEY_PUSH_REGISTRATION_ID, "");
	}

	public boolean isDeviceRegisteredForPush() {
		return TextUtils.isEmpty(this.prefs.getString(KEY_PUSH_REGISTRATION_ID, ""));
	}

	/**
	 * Stores the registration id and app versionCode in the
	 * application's {@code SharedPreferences}.
	 * 
	 * @param registrationId
	 *            registration ID
	 */
	public void storePushRegistrationId(String registrationId) {
		// An empty id only logs a warning; it is still stored below, together with the current app
		// version.
		if (TextUtils.isEmpty(registrationId)) {
			Log.w(TAG, "storePushRegistrationId() Not registered for push currently");
		}
		Log.d(TAG, "storeToken() registrationId: " + registrationId);
		final SharedPreferences.Editor editor = this.prefs.edit();
		editor.putInt(KEY_APP_VERSION, GCMUtils.getInstance(mContext).getAppVersion());
		editor.putString(KEY_PUSH_REGISTRATION_ID, registrationId);
		// apply() writes to disk asynchronously, unlike the commit() calls elsewhere, though the
		// in-memory value is visible to readers at once.
		editor.apply();
	}

	/**
	 * Returns the flag's previous value and sets it to true in the same call, so the first call
	 * for a key returns false and every later call returns true.
	 */
	private boolean isOnceSettingDone(String key) {
		boolean alreadyDone = this.prefs.getBoolean(key, false);
		this.prefs.edit().putBoolean(key, true).apply();
		return alreadyDone;
	}

	public boolean isDeviceRegisteredForDefaultPushCategories() {
		// Called for its side effect: if any resource category lacks a stored user setting,
		// getPushSettings() clears the default-categories flag before it is read on the next line.
		getPushSettings();
		boolean defaultCategoryset = this.prefs.getBoolean(KEY_PUSH_DEFAULT_CATEGORIES_REGISTERED, false);
		// Because isOnceSettingDone() flips the flag, the very first call of this method returns
		// false even when the default-categories flag is set.
		boolean rereg20190903 = isOnceSettingDone(KEY_PUSH_REREGISTERED_20190903);
		return (defaultCategoryset && rereg20190903);
	}

	public void setDeviceRegisteredForDefaultPushCategories(boolean registered) {
		final SharedPreferences.Editor editor = this.prefs.edit();
		editor.putBoolean(KEY_PUSH_DEFAULT_CATEGORIES_REGISTERED, registered);
		editor.commit();
	}

	public void storeTrackingState(final boolean value) {
		Log.d(TAG, "storeTrackingState() enabled: " + value);
		final SharedPreferences.Editor editor = this.prefs.edit();
		editor.putBoolean(KEY_TRACKING_ENABLED, value);
		editor.commit();
	}

	/**
	 * isTrackingEnabled()
	 * 
	 * @return true if tracking is supposed to be active
	 */

	public boolean isTrackingEnabled() {
		// if tracking is opt in (preset = disabled), the default value is false.
		return this.prefs.getBoolean(KEY_TRACKING_ENABLED, !mContext.getResources().getBoolean(R.bool.trackingOptInEnabled));
	}

	public void storeNotificationURL(String url) {
		Log.d(TAG, "storeNotificationURL() url: " + url);
		final SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString(KEY_PUSH_NOTIFICATION_URL, url);
		editor.commit();
	}

	public String getNotificationURL() {
		return this.prefs.getString(KEY_PUSH_NOTIFICATION_URL, "");
	}

	public void incrementAppStarts() {
		// With nothing stored, getAppStarts() yields 1, so the first increment stores 2. The read
		// and write are separate steps, so concurrent callers can lose a count.
		long appStarts = getAppStarts();
		final SharedPreferences.Editor editor = this.prefs.edit();
		editor.putLong(KEY_APP_STARTS, appStarts + 1);
		editor.commit();
	}

	public long getAppStarts() {
		return this.prefs.getLong(KEY_APP_STARTS, 1);
	}

	/**
	 * @param categoryMap
	 *            map of push settings to store
	 */
	public void storePushSettings(Map<String, Boolean> categoryMap) {
		final SharedPreferences.Editor editor = this.prefs.edit();
		try {
			// Starts from the resource definition, not from stored choices, so the saved JSON
			// always lists exactly the resource's categories. Map keys that match no category are
			// dropped.
			String json = mContext.getString(R.string.pushRessorts);
			Log.d(TAG, "json: " + json);
			JSONObject rootObj = new JSONObject(json);
			JSONArray ressorts = rootObj.getJSONArray("ressorts");

			for (int i = 0; i < ressorts.length(); i++) {
				JSONObject ressort = ressorts.getJSONObject(i);
				String name = ressort.getString("pushCategoryName");
				if (categoryMap.containsKey(name)) {
					Boolean enabled = categoryMap.get(name);
					Log.d(TAG, name + " enabled: " + enabled);
					ressort.put("enabled", enabled);
				} else {
					// Categories missing from the map are saved as disabled rather than at their
					// default.
					ressort.put("enabled", false);
				}
			}
			editor.putString(KEY_PUSH_CATEGORIES, rootObj.toString());
			editor.commit();
		} catch (Exception e) {
			// Any parse or JSON failure leaves the previously stored categories unchanged.
			Log.e(TAG, "JSON parsing failed: ", e);
		}
	}

	/**
	 * Returns one PushCategory per usable resource entry, in resource order. The enabled state
	 * comes from the stored user entry with the same pushCategoryName, and defaultActive always
	 * comes from the resource. Example: the resource has A (default true) and B (default false),
	 * and only B is stored, as enabled. The result is A enabled and B enabled, and the
	 * default-categories flag is reset.
	 */
	public List<PushCategory> getPushSettings() {
		List<PushCategory> categoryList = new ArrayList<>();
		final String sOriginalRessorts = mContext.getString(R.string.pushRessorts);
		// "{}" has no "ressorts" array, so before anything is stored every category falls back to
		// its default.
		final String sUserRessorts = this.prefs.getString(KEY_PUSH_CATEGORIES, "{}");
		JSONObject originalRoot;
		JSONObject userRoot;

		try {
			originalRoot = new JSONObject(sOriginalRessorts);
			userRoot = new JSONObject(sUserRessorts);
		} catch (Exception e) {
			Log.d(TAG, "JSON parsing failed: ", e);
			// Unparseable resource or stored JSON yields an empty list, not an exception.
			return categoryList;
		}

		final JSONArray originalRessortsArray = originalRoot.optJSONArray("ressorts");
		if (originalRessortsArray == null || originalRessortsArray.length() == 0) {
			return categoryList;
		}

		// get user settings; add items without user setting using their defaults
		for (int i = 0, j = originalRessortsArray.length(); i < j; i++) {
			final JSONObject originalRessort = originalRessortsArray.optJSONObject(i);
			if (originalRessort == null)
				continue;

			final String catName = originalRessort.optString("pushCategoryName");
			final String pushCatName = originalRessort.optString("title");

			// Entries without a title are skipped entirely and get no default entry.
			if (catName == null || TextUtils.isEmpty(pushCatName))
				continue;

			boolean hasUserSetting = false;
			final JSONArray userRessortsArray = userRoot.optJSONArray("ressorts");
			if (userRessortsArray != null) {
				// find user settings for the catName
				for (int a = 0, b = userRessortsArray.length(); a < b; a++) {
					final JSONObject userRessort = userRessortsArray.optJSONObject(a);
					if (userRessort == null
							|| !catName.equals(userRessort.optString("pushCategoryName")))
						continue;

					PushCategory category = new PushCategory(pushCatName);
					category.setName(catName);
					category.setEnabled(userRessort.optBoolean("enabled"));
					category.setDefaultActive(originalRessort.optBoolean("default"));
					categoryList.add(category);
					hasUserSetting = true;
					break;
				}
			}

			if (!hasUserSetting) {
				PushCategory category = new PushCategory(pushCatName);
				category.setName(catName);
				category.setDefaultActive(originalRessort.optBoolean("default"));
				category.setEnabled(category.isDefaultActive());
				categoryList.add(category);
				// Marks the device as needing default-category registration again whenever a
				// category has no stored choice, as for a category newly added to the resource.
				setDeviceRegisteredForDefaultPushCategories(false);
			}
		}
		return categoryList;
	}

	public void storePushSettings(ArrayList<PushCategory> usersPushCategories) {
		// The Gson output replaces the stored "ressorts" array, and other top-level keys are kept.
		// getPushSettings() matches entries by "pushCategoryName" and reads "enabled", so
		// PushCategory's serialized field names must match for these choices to be found.
		String JSONString = new Gson().toJson(usersPushCategories);
		// Falls back to the resource JSON when nothing is stored yet, so the saved object keeps
		// the resource's other top-level keys.
		String json = this.prefs.getString(KEY_PUSH_CATEGORIES, mContext.getString(R.string.pushRessorts));
		try {
			JSONObject updatedRessortsObj = new JSONObject(json);
			updatedRessortsObj.put("ressorts", new JSONArray(JSONString));
			final SharedPreferences.Editor editor = this.prefs.edit();
			editor.putString(KEY_PUSH_CATEGORIES, updatedRessortsObj.toString());
			editor.commit();
		} catch (JSONException e) {
			Log.w(TAG, "Error while saving push settings");
		}
	}

	/**
	 * Each element is converted with toString(), so nested objects or arrays become JSON text. A
	 * null array gives an empty list.
	 */
	public ArrayList jsonToArrayList(JSONArray jsonArray) {
		ArrayList list = new ArrayList();
		if (jsonArray != null) {
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				try {
					list.add(jsonArray.get(i).toString());
				} catch (JSONException e) {
					Log.w(TAG, "JSON Error: ", e);
				}
			}
		}
		return list;
	}

	public String getPlistaId() {
		// A random UUID is generated on first use and persisted, so later calls return the same
		// id. It is independent of the ANDROID_ID in uuid.
		String udid = this.prefs.getString(KEY_PLISTA_UDID, "");

		if (TextUtils.isEmpty(udid)) {
			final SharedPreferences.Editor editor = this.prefs.edit();
			udid = UUID.randomUUID().toString();
			editor.putString(KEY_PLISTA_UDID, udid);
			editor.commit();
		}

		return udid;
	}

	public void saveTopics(final List<Ressort> topics) throws Exception {
		// One-element array lets the worker hand its exception back; join() guarantees the write
		// is visible after the worker ends.
		final Exception[] exception = new Exception[1];
		// Serialization and the blocking commit() run off the calling thread, which waits for
		// them below.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject result = new JSONObject();
				JSONArray jArray = new JSONArray();
				try {
					for (Ressort ressort : topics) {
						jArray.put(new JSONObject(new Gson().toJson(ressort)));
					}
					result.put("topics", jArray);
				} catch (JSONException e) {
					exception[0] = e;
				}
				prefs.edit().putString(KEY_TOPICS, result.toString()).commit();
			}
		});
		thread.start();
		// Checked once the worker has run, so a JSON error is rethrown. The topics are still
		// written, possibly as an empty or partial array.
		thread.join();
		if (exception[0] != null) throw exception[0];
	}

	public boolean isBreakingNewsNeededToShow(String newsId) {
		// Stored as "<ISO timestamp>|<newsId>" by setLastOpenedBreakingNews(); only the most
		// recently opened item is remembered.
		String sOpenedBreakingNews = this.prefs.getString(KEY_LAST_OPENED_BREAKING_NEWS, null);

		if (TextUtils.isEmpty(sOpenedBreakingNews) || TextUtils.isEmpty(newsId)) {
			return true;
		}

		String[] split = sOpenedBreakingNews.split("\\|");
		// A value without the separator counts as nothing opened, so the news is shown.
		if (split.length < 2) {
			return true;
		}

		String sDateTime = split[0];
		String id = split[1];
		DateTime openedDate = DateTime.parse(sDateTime);

		if (!newsId.equals(id)) {
			return true;
		}

		// For the same id, the news is shown again only after five days. Opened three days ago
		// gives false; six days ago gives true.
		return openedDate.isBefore(DateTime.now().minusDays(5));
	}

	public void setLastOpenedBreakingNews(String newsId) {
		final SharedPreferences.Editor editor = prefs.edit();
		// DateTime.toString() yields ISO-8601, which DateTime.parse() in
		// isBreakingNewsNeededToShow() reads back. Opening another item overwrites this single
		// entry.
		String sValue = DateTime.now().toString() + "|" + newsId;
		editor.putString(KEY_LAST_OPENED_BREAKING_NEWS, sValue);
		editor.commit();
	}

	public void setStartListEnabled(boolean enabled) {
		final SharedPreferences.Editor editor = this.prefs.edit();
		editor.putBoolean(KEY_LIST_ENABLED, enabled);
		editor.commit();
	}

	public boolean isStartListEnabled() {
		// Defaults to disabled until setStartListEnabled() stores a value.
		return this.prefs.getBoolean(KEY_LIST_ENABLED, false);
	}

	public boolean isTrackingInitialized() {
		return this.prefs.getBoolean(KEY_TRACKING_INITIALIZED, false);
	}

	public void setTrackingInitialized(boolean initialized) {
		this.prefs.edit().putBoolean(KEY_TRACKING_INITIALIZED, initialized).commit();
	}

	public void addDisabledNavItem(Integer navItemId) {
		SharedPreferences.Editor editor = this.prefs.edit();
		// The set returned by getStringSet must not be modified in place, so a copy is changed and
		// put back. The same applies in removeDisabledNavItem().
		Set<String> disabledNavItems = new HashSet<String>(this.prefs.getStringSet(KEY_DISABLED_NAV_ITEMS, new HashSet<String>()));
		disabledNavItems.add(navItemId.toString());
		editor.putStringSet(KEY_DISABLED_NAV_ITEMS, disabledNavItems);
		boolean result = editor.commit();
		Log.d(TAG, "success: " + result);
	}

	public void removeDisabledNavItem(Integer navItemId) {
		SharedPreferences.Editor editor = this.prefs.edit();
		Set<String> disabledNavItems = new HashSet<String>(this.prefs.getStringSet(KEY_DISABLED_NAV_ITEMS, new HashSet<String>()));
		disabledNavItems.remove(navItemId.toString());
		editor.putStringSet(KEY_DISABLED_NAV_ITEMS, disabledNavItems);
		boolean result = editor.commit();
		Log.d(TAG, "success: " + result);
	}

	public Set<Integer> getDisabledNavItems() {
		// Ids are stored as decimal strings by addDisabledNavItem() and parsed back here. The
		// returned set is a new object, so changing it does not change the stored ids.
		Set<String> stringSet = this.prefs.getStringSet(KEY_DISABLED_NAV_ITEMS, new HashSet<String>());
		Set<Integer> set = new HashSet<>();
		for(String s : stringSet) {
			set.add(Integer.parseInt(s));
		}
		return set;
	}

	public void trackingDialogDisplayed(boolean dialogDisplayed) {
		this.prefs.edit().putBoolean(KEY_TRACKING_DIALOG_SHOWN, dialogDisplayed).commit();
	}

	public boolean needsToDisplayTrackingDialog() {
		// The dialog is needed only in an opt-in build, and only until
		// trackingDialogDisplayed(true) has been stored; opt-out builds never show it.
		if (mContext.getResources().getBoolean(R.bool.trackingOptInEnabled)) {
			return !this.prefs.getBoolean(KEY_TRACKING_DIALOG_SHOWN, false);
		}
		return false;
	}
}
