/*
 * Singleton over the private "erasmo_prefs" SharedPreferences file, holding the Erasmo token,
 * cached profile permissions, purchase and billing bookkeeping, and message payloads. Allowed
 * profiles are stored as one boolean key per profile id, next to the fixed keys. KEY_VALID_UNTIL
 * holds an epoch-millisecond expiry that isCacheStillValid compares with the clock. Each write
 * calls commit(), so it reaches storage before the method returns. removeAll and removeAllProfiles
 * both clear the whole file, so any fixed key that removeAllProfiles does not restore is lost
 * along with the profiles.
 */
package com.branetra.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.branetra.news.GlobalSettings;
import com.branetra.news.utils.log.Log;

import java.util.Date;
import java.util.Set;

import org.joda.time.DateTime;

public class ErasmoSettings {
    
    private static final String TAG = "ErasmoSettings";
    private static final String PREFS = "erasmo_prefs";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_CURRENT_PAYLOAD = "currentPayload";
    private static final String KEY_CURRENT_PROFILE_NAME = "currentProfileName";
    private static final String KEY_CURRENT_ORDER_ID = "currentOrderId";
    private static final String KEY_LAST_CHECKED = "keyLastChecked";
    private static final String KEY_CONSUME_STATE = "consumeState";
    private static final String KEY_VALID_UNTIL = "valid";
    private static final String KEY_ABO_READY_MESSAGE_PAYLOAD = "aboReadyPayload";
    private static final String KEY_SIGNED_DATA = "keySignedData";
    private static final String KEY_SIGNATURE = "keySignature";

    private static final String KEY_PURCHASE_SKUS_TO_BE_CHECKED_IN = "keyPurchaseSkus";
    private static final String KEY_PURCHASE_NEEDS_TO_BE_CHECKED_IN = "keyPurchaseCheckedIn";
    private static final String KEY_PURCHASE_NEEDS_TO_BE_CONSUMED = "keyPurchaseConsumed";
    private static final String KEY_PURCHASE_NEEDS_TO_BE_TRACKED = "keyPurchaseTracked";
    private static final String KEY_SKU = "keySku";

    // Key to temporarily store auth token
    private static final String KEY_TMP_TOKEN = "tmpToken";

    private SharedPreferences prefs;
    private final Context mContext;
    private static ErasmoSettings instance;

    private ErasmoSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mContext = context;
    }

    public static ErasmoSettings getInstance(Context context) {
        if (instance == null) {
            instance = new ErasmoSettings(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The udid comes from GlobalSettings, not from this preferences file.
     */
    public String getUdid(){
        return GlobalSettings.getInstance(mContext).getUuId();
    }

    /**
     * Profile ids are used directly as keys in the same file as the fixed keys; an id that was
     * never stored reads as false.
     */
    public boolean isProfileAllowed(String profileName) {
        return prefs.getBoolean(profileName, false);
    }

    public boolean isCacheStillValid() {
        // Defaults to -1 when the expiry was never stored or was cleared, so the cache then counts
        // as expired.
        long timestamp = prefs.getLong(KEY_VALID_UNTIL, -1);
        return timestamp > System.currentTimeMillis();
    }

    public void storeToken(String token) {

        // An empty token is only logged; it is still written.
        if(TextUtils.isEmpty(token)){
            Log.w(TAG, "storeToken() The token to save is empty.");
        }
        Log.d(TAG, "storeToken() token stored");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_TOKEN, token);
        editor.commit();
    }

    public String getToken() {
        // Logs the stored key names for diagnosis when the token is missing or empty; callers get
        // "" rather than null.
        if(TextUtils.isEmpty(prefs.getString(KEY_TOKEN, ""))){
            Log.d(TAG, "preferences keys: " + prefs.getAll().keySet());
        }
        return prefs.getString(KEY_TOKEN, "");
    }

    public void storeCurrentPayload(String payload) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_CURRENT_PAYLOAD, payload);
        editor.commit();
    }

    public String getPayload() {
        return prefs.getString(KEY_CURRENT_PAYLOAD, "");
    }

    public void storeOrderId(String orderId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_CURRENT_ORDER_ID, orderId);
        editor.commit();
    }

    public String getOrderId() {
        return prefs.getString(KEY_CURRENT_ORDER_ID, "");
    }

    public void updateLastChecked(DateTime dateTime) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_LAST_CHECKED, dateTime.getMillis());
        editor.commit();
    }

    public DateTime getLastChecked() {
        // With no stored value this returns the current time, not an epoch-zero date.
        return new DateTime(prefs.getLong(KEY_LAST_CHECKED, new Date().getTime()));
    }

    public boolean isConsumeProgressStarted() {
        // Reads false whenever the key is absent.
        return prefs.getBoolean(KEY_CONSUME_STATE, false);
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

        // New ids are only added as true flags and older ids are not removed, so callers clear
        // profiles first, as AuthenticatorTask does. An empty set still sets the expiry, so every
        // profile reads as denied until the cache expires.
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
     * clear() is applied before the puts when the editor commits, so the token and profile name
     * survive while everything else is dropped. Billing data, SKU, payloads and the temporary
     * token go too. A null saved value removes that key instead of storing it.
     */
    public void removeAllProfiles(){
        // Clear everything but keep the token and the current profile name
        String tmpToken = prefs.getString(KEY_TOKEN, null);
        String tmpProfileName = prefs.getString(KEY_CURRENT_PROFILE_NAME, null);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.putString(KEY_TOKEN, tmpToken);
        editor.putString(KEY_CURRENT_PROFILE_NAME, tmpProfileName);
        editor.commit();
    }


    public void storeBillingData(String signedData, String signature) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SIGNED_DATA, signedData);
        editor.putString(KEY_SIGNATURE, signature);
        editor.commit();
    }

    public boolean isTrackedOrTrackingDisabled() {
        // The flag is inverted: a key that was never set reads as tracked.
        return !prefs.getBoolean(KEY_PURCHASE_NEEDS_TO_BE_TRACKED, false);
    }

    public void needToBeTracked(final boolean needToBeTracked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_PURCHASE_NEEDS_TO_BE_TRACKED, needToBeTracked);
        editor.commit();
    }

    public boolean isPurchaseConsumed() {
        // The default depends on billing data. With signed data stored and no flag set, the
        // purchase reads as not consumed; with no signed data, it reads as consumed.
        boolean defValue = !TextUtils.isEmpty(prefs.getString(KEY_SIGNED_DATA, null));
        return !prefs.getBoolean(KEY_PURCHASE_NEEDS_TO_BE_CONSUMED, defValue);
    }

    public void needsToBeConsumed(final boolean needsToBeConsumed) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_PURCHASE_NEEDS_TO_BE_CONSUMED, needsToBeConsumed);
        editor.commit();
    }

    public String getPurchaseData() {
        return prefs.getString(KEY_SIGNED_DATA, null);
    }

    public String getSignature() {
        return prefs.getString(KEY_SIGNATURE, null);
    }

    public void storeSelectedSKU(String sku) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SKU, sku);
        editor.commit();
    }

    public void resetSelectedSKU() {
        SharedPreferences.Editor editor = prefs.edit();
        // Putting null removes the key, so getSelectedSKU returns null afterwards.
        editor.putString(KEY_SKU, null);
        editor.commit();
    }

    public String getSelectedSKU() {
        return prefs.getString(KEY_SKU, null);
    }

    public void removeBillingData() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SIGNATURE, null);
        editor.putString(KEY_SIGNED_DATA, null);
        editor.commit();
    }

    public void needsToShowAboMessageWithPayload(String payload) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ABO_READY_MESSAGE_PAYLOAD, payload);
        editor.commit();
    }

    public boolean isAboMessageNeededWithPayload(String payload) {
        // An empty stored payload never matches, even when the argument is also empty.
        String tmpPayload = prefs.getString(KEY_ABO_READY_MESSAGE_PAYLOAD, "");
        return !TextUtils.isEmpty(tmpPayload) && tmpPayload.equals(payload);
    }

    public void resetAboMessageNeeded() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ABO_READY_MESSAGE_PAYLOAD, "");
        editor.commit();
    }

    /**
     * Kept under its own key, separate from KEY_TOKEN; removeAllProfiles and removeAll erase it.
     */
    public void storeTmpToken(String token) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_TMP_TOKEN, token);
        editor.commit();
    }

    public String getTmpToken() {
        return prefs.getString(KEY_TMP_TOKEN, "");
    }

    public void removeTmpToken() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_TMP_TOKEN, null);
        editor.commit();
    }

}
