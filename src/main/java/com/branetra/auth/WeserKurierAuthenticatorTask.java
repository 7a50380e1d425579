/*
 * Background task that decides whether a profile name is allowed from the WKSSO profile cache.
 * When the cache has expired, it refreshes the cache with a blocking isValid call using the stored
 * username and password. doInBackground does the work off the main thread, and onPostExecute
 * passes the boolean to the callback on the main thread. Any non-null response rewrites the cache
 * with a new 22-hour expiry. A missing account, a null body or an exception leaves no cached
 * profiles and denies access.
 */
package com.branetra.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.branetra.auth.wksso.WKSSORESTClient;
import com.branetra.auth.wksso.WKSSOResult;
import com.branetra.news.utils.log.Log;

import java.util.HashSet;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

public class WeserKurierAuthenticatorTask extends AsyncTask<String, Void, Boolean> {
    private final static String TAG = "WeserKurierAuthenticatorTask";

    private WKSSOSettings mWKSSOSettings;

    public interface Callback {
        void onResult(boolean isAllowed);
    }

    private final Callback mCallback;

    @SuppressWarnings("WeakerAccess")
    public WeserKurierAuthenticatorTask(Context context, Callback callback){
        mCallback = callback;
        mWKSSOSettings = WKSSOSettings.getInstance(context);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // params[0] is the profile name, so at least one argument is required.
        return validateProfile(params[0]);
    }

    @Override
    protected void onPostExecute(Boolean isAllowed) {
        super.onPostExecute(isAllowed);
        mCallback.onResult(isAllowed);
    }

    private boolean validateProfile(String profileName) {
        final WKSSORESTClient.WKSSO wkSSO = WKSSORESTClient.getInstance();
        if (mWKSSOSettings.isCacheStillValid()) { //No fetch required
            return mWKSSOSettings.isProfileAllowed(profileName);
        } else { //fetch required
            if (fetchProfiles(wkSSO)) {
                return mWKSSOSettings.isProfileAllowed(profileName); //Profiles saved, check if the requested ones are contained
            }
        }
        // Reached only when the fetch failed; the cache then stays expired, so the next call tries
        // again.
        return false;
    }

    private boolean fetchProfiles(final WKSSORESTClient.WKSSO wkSSO) {
        boolean success = false;

        final String udid = mWKSSOSettings.getUdid();
        final String username = mWKSSOSettings.getUsername();
        final String password = mWKSSOSettings.getPassword();

        // Without stored credentials, no request is made; profiles are cleared and the result is
        // false.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            mWKSSOSettings.removeAllProfiles();
        } else {
            try {
                final Call<WKSSOResult> isValidCall = wkSSO.isValid(username,password,"news");
                final Response<WKSSOResult> wkSSOResultResponse = isValidCall.execute();
                final WKSSOResult wkSSOResult = wkSSOResultResponse.body();

                if (wkSSOResult == null) {
                    Log.w(TAG, "Error during WKSSO response");
                } else {
                    Log.d(TAG, "SSO result message: " + wkSSOResult.getMessage());
                    Set<String> profileIds = new HashSet<>();
                    // Maps the response to profile ids: prod "news" gives {news}, and "newsepaper"
                    // gives {news, epaper}. A state other than "OK", or any other prod, gives an
                    // empty set, which is still stored and denies every profile until it expires.
                    if (wkSSOResult.getState().equals("OK")) {
                        if (wkSSOResult.getProd().equals("news")) {
                            profileIds.add("news");
                        } else if (wkSSOResult.getProd().equals("newsepaper")) {
                            profileIds.add("news");
                            profileIds.add("epaper");
                        }
                    }
                    // Clearing first drops flags from earlier fetches. Writing the account again
                    // afterwards keeps the credentials in place for the next refresh.
                    mWKSSOSettings.removeAllProfiles();
                    mWKSSOSettings.storeCurrentAccount(username, password);
                    mWKSSOSettings.storeProfiles(profileIds);
                    // Success means a response arrived, not that access was granted;
                    // validateProfile then reads the flag for the requested profile.
                    success = true;
                }
            } catch (Exception e) {
                mWKSSOSettings.removeAllProfiles();
                Log.w(TAG, "Error while getting profiles, ", e);
            }
        }
        return success;
    }
}
