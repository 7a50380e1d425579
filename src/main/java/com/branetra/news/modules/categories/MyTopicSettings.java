/*
 * Stores the user's own topics as Ressort items in a private SharedPreferences file, as a JSON
 * string of the form {"topics":[...]}, and reads them back with Gson. One shared instance per
 * process is created from the application context, with the same double-checked locking on
 * GlobalSettings.class as in CategoriesSettings.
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
import com.branetra.news.GlobalSettings;
import com.branetra.news.model.Ressort;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
* saves the list of own topics as Ressort items to internal SharedPreferences
**/
public class MyTopicSettings {
	
	private static final String PREFS = "topic_prefs";
	
	private static final String KEY_FLIP_TOPICS = "KEY_FLIP_TOPICS";
	
	private static MyTopicSettings instance = null;
	private Context mContext;
	private SharedPreferences prefs;
	
	private MyTopicSettings(Context context) {
		
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		mContext = context;
	}
	
	public static MyTopicSettings getInstance(Context context) {
		
		if (instance == null) {
			
			synchronized (GlobalSettings.class) {
				
				if (instance == null) {
					
					instance = new MyTopicSettings(context.getApplicationContext());
				}
			}
		}
		
		return instance;
	}
	
	public List<Ressort> getTopics() {
		
		String topics = prefs.getString(KEY_FLIP_TOPICS, null);
		
		if (TextUtils.isEmpty(topics)) {
			
			// NPE safety
			return new ArrayList<>();
		}

		// Malformed JSON throws here, outside the try, and reaches the caller.
		JsonObject json = new JsonParser().parse(topics).getAsJsonObject();
		JsonArray jsonArray = null;
		try {

			// Gson returns null when the topics key is missing, and the exception that follows is
			// caught. So callers get an empty list when nothing is stored, but null when the
			// stored value cannot be read as a topic array.
			jsonArray = json.getAsJsonArray("topics");
			Type listType = new TypeToken<List<Ressort>>(){}.getType();
			return new Gson().fromJson(jsonArray.toString(), listType);
		} catch (Exception e) {

			e.printStackTrace();
			return null;
		}
	}
	
	public void saveTopics(List<Ressort> topics) throws JSONException {
		
		// Builds the same wrapper that getTopics expects. Both writes below store the identical
		// string.
		String json = new Gson().toJson(topics);
		StringBuilder sb = new StringBuilder();
		sb.append("{\"topics\":");
		sb.append(json);
		sb.append("}");
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_FLIP_TOPICS, sb.toString());
		editor.apply();
		if (mContext.getApplicationContext() != null) {

			prefs.edit().putString(KEY_FLIP_TOPICS, sb.toString()).apply();
		}
	}
}
