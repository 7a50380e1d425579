/*
 * Stores the ordered category list in a private SharedPreferences file as a JSON string of the
 * form {"categories":[...]}, and reads it back into Ressort objects with Gson. One shared instance
 * per process holds the application context. Saving also compares MD5 hashes of the old and new
 * strings to raise the application's mConfigurationChanged flag.
 */
package com.branetra.news.modules.categories;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.log.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
* saves the ordered ressort configuration to internal SharedPreferences
**/
public class CategoriesSettings {
	
	private static final String TAG = "CategoriesSettings";
	
	private static final String PREFS = "category_prefs";
	
	private static final String KEY_FLIP_CATEGORIES = "KEY_FLIP_CATEGORIES";
	
	private static CategoriesSettings instance = null;
	private Context mContext;
	private SharedPreferences prefs;
	
	private CategoriesSettings(Context context) {
		
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		mContext = context;
	}
	
	/**
	 * Double-checked creation under a lock on GlobalSettings.class. Later calls ignore their
	 * context argument and return the first instance.
	 */
	public static CategoriesSettings getInstance(Context context) {
		
		if (instance == null) {
			
			synchronized (GlobalSettings.class) {
				
				if (instance == null) {
					
					instance = new CategoriesSettings(context.getApplicationContext());
				}
			}
		}
		
		return instance;
	}
	
	public List<Ressort> getConfiguration() {
		
		String config = prefs.getString(KEY_FLIP_CATEGORIES, null);
		// A missing or empty value yields an empty list rather than null.
		if (TextUtils.isEmpty(config)) {
			
			return new ArrayList<>();
		}
		
		JsonObject json = new JsonParser().parse(config).getAsJsonObject();
		// The array is read from the wrapper object that saveConfiguration writes.
		JsonArray jsonArray = json.getAsJsonArray("categories");
		Type listType = new TypeToken<List<Ressort>>(){}.getType();
		List<Ressort> categories = new Gson().fromJson(jsonArray.toString(), listType);
		
		Log.e(TAG, "getConfiguration() - configuration fetched");
		return categories;
	}
	
	public void saveConfiguration(List<Ressort> config) {
		
		String oldConfig = prefs.getString(KEY_FLIP_CATEGORIES, "");
		String oldConfigMD5 = MiscUtils.md5(oldConfig);
		
		String json = new Gson().toJson(config);
		StringBuilder sb = new StringBuilder();
		sb.append("{\"categories\":");
		sb.append(json);
		sb.append("}");

		// check for changes
		if (mContext.getApplicationContext() != null) {
			
			String newConfig = sb.toString();
			String newConfigMD5 = MiscUtils.md5(newConfig);
			CustomApplication app = ((CustomApplication) mContext.getApplicationContext());
			
			// This method only ever raises the flag and never clears it, so a change stays
			// recorded until other code resets it. When no value is stored, the old string is
			// taken as empty.
			if (!app.mConfigurationChanged.get()) {
				
				app.mConfigurationChanged.set(!TextUtils.equals(oldConfigMD5, newConfigMD5));
			}
			
			// The write sits inside the context check, so nothing is stored when that check fails.
			// apply() writes to disk in the background.
			prefs.edit().putString(KEY_FLIP_CATEGORIES, newConfig).apply();
			Log.e(TAG, "saveConfiguration() - configuration saved");
		}
	}
}
