/*
 * Singleton over the private "wksso_prefs" SharedPreferences file for the WKSSO login. It holds
 * the username and password, the current profile name, a last-checked time, and cached profile
 * permissions stored as one boolean key per profile id. KEY_VALID_UNTIL holds an epoch-millisecond
 * expiry that isCacheStillValid compares with the clock. WeserKurierAuthenticatorTask reads the
 * account, clears profiles, writes the account back and then stores the new profile set. Each
 * write calls commit() and finishes before the method returns.
 */
package com.branetra.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.branetra.news.GlobalSettings;

import java.util.Date;
import java.util.Set;

import org.joda.time.DateTime;

public class WKSSOSettings {
    
    private static final String TAG = "WKSSOSettings";
    private static final String PREFS = "wksso_prefs";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_CURRENT_PROFILE_NAME = "currentProfileName";
    private static final String KEY_LAST_CHECKED = "keyLastChecked";
    private static final String KEY_VALID_UNTIL = "valid";

    private SharedPreferences prefs;
    private final Context mContext;
    private static WKSSOSettings instance;

    private WKSSOSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mContext = context;
    }

    public static WKSSOSettings getInstance(Context context) {
        if (instance == null) {
            instance = new WKSSOSettings(context.getApplicationContext());
        }
        return instance;
    }

    public String getUdid(){
        return GlobalSettings.getInstance(mContext).getUuId();
    }

    /**
     * Profile ids share the key space with the fixed keys; an unknown id reads as false.
     */
    public boolean isProfileAllowed(String profileName) {
        return prefs.getBoolean(profileName, false);
    }

    public boolean isCacheStillValid() {
        // A missing or cleared expiry reads as -1, so the cache then counts as expired.
        long timestamp = prefs.getLong(KEY_VALID_UNTIL, -1);
        return timestamp > System.currentTimeMillis();
    }

    public void updateLastChecked(DateTime dateTime) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_LAST_CHECKED, dateTime.getMillis());
        editor.commit();
    }

    public DateTime getLastChecked() {
        // With no stored value this returns the current time.
        return new DateTime(prefs.getLong(KEY_LAST_CHECKED, new Date().getTime()));
    }

    /**
     * Both values go to the same private preferences file as the profile flags.
     */
    public void storeCurrentAccount(String username, String password) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_PASSWORD, password);
        editor.commit();
    }

    public String getUsername() {
        return prefs.getString(KEY_USERNAME, null);
    }

    public String getPassword() {
        return prefs.getString(KEY_PASSWORD, null);
    }

    public void storeCurrentProfileName(String profileName) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_CURRENT_PROFILE_NAME, profileName);
        editor.commit();
    }

    public String getCurrentProfileName() {
        return prefs.getString(KEY_CURRENT_PROFILE_NAME, null);
    }

    /*
    Saves the profiles for the current user and sets the expiry date.
    */
    public void storeProfiles(Set<String> profileIds) {
        // Profiles expire 22h from now: 22*60*60*1000
        long validUntil = System.currentTimeMillis() + 79200000L;
        // Only adds true flags and never removes older ones, so callers clear profiles first. An
        // empty set still sets the expiry, which denies every profile for 22 hours.
        SharedPreferences.Editor editor = prefs.edit();
        for (String profileId : profileIds) {
            editor.putBoolean(profileId, true);
        }
        editor.putLong(KEY_VALID_UNTIL, validUntil);
        editor.commit();
    }

    public void removeAll(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * clear() is applied before the puts at commit time. A null saved value removes that key
     * rather than storing it, so an empty account stays empty.
     */
    public void removeAllProfiles(){
        // Clear everything but keep the account and the current profile name
        String tmpUsername = prefs.getString(KEY_USERNAME, null);
        String tmpPassword = prefs.getString(KEY_PASSWORD, null);
        String tmpProfileName = prefs.getString(KEY_CURRENT_PROFILE_NAME, null);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.putString(KEY_USERNAME, tmpUsername);
        editor.putString(KEY_PASSWORD, tmpPassword);
        editor.putString(KEY_CURRENT_PROFILE_NAME, tmpProfileName);
        editor.commit();
    }

}
