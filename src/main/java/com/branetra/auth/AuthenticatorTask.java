/*
 * Background task that decides whether a profile name is allowed, using the cached flags in
 * ErasmoSettings and blocking calls through the Erasmo REST client. doInBackground runs
 * validateProfile off the main thread, and onPostExecute passes the boolean to the callback on the
 * main thread. A still-valid cache answers directly. Otherwise profiles are fetched with the
 * stored token, renewing once on HTTP 401, and the task falls back to an anonymous token for the
 * device udid. Each successful fetch clears the cached profiles, stores the new set and resets its
 * expiry.
 */
package com.branetra.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.branetra.auth.erasmo.ErasmoRESTClient;
import com.branetra.auth.erasmo.ErasmoResult;
import com.branetra.news.utils.log.Log;

import java.io.IOException;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

public class AuthenticatorTask extends AsyncTask<String,Void,Boolean>{

    private final static String TAG = "AuthenticatorTask";
    private ErasmoSettings mErasmoSettings;

    public interface Callback {
        void onResult(boolean isAllowed);
    }

    private final Callback mCallback;

    @SuppressWarnings("WeakerAccess")
    public AuthenticatorTask(Context context, Callback callback){
        mCallback = callback;
        mErasmoSettings = ErasmoSettings.getInstance(context);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // params[0] is the profile name, so the task must be executed with at least one argument.
        return validateProfile(params[0]);
    }

    @Override
    protected void onPostExecute(Boolean isAllowed) {
        super.onPostExecute(isAllowed);
        mCallback.onResult(isAllowed);
    }

    /**
     * Example: the cache has expired and a token is stored, but the server answers 401 and renewal
     * fails. fetchProfiles then returns false, and anonymToken gets a new anonymous token and
     * fetches again without renewal.
     */
    private boolean validateProfile(String profileName) {
        final ErasmoRESTClient.Erasmo erasmo = ErasmoRESTClient.getInstance();
        if (mErasmoSettings.isCacheStillValid()) { //No fetch required
            return mErasmoSettings.isProfileAllowed(profileName);

        } else { //fetch required
            String token = mErasmoSettings.getToken();
            if (TextUtils.isEmpty(token)) {
                return anonymToken(profileName, erasmo); //Problem getting token or no token yet
            } else { //Got token, now fetch the profile Ids
                if (fetchProfiles(token, erasmo, true)) {
                    return mErasmoSettings.isProfileAllowed(profileName); //Profiles saved, check if the requested ones are contained
                } else {
                    return anonymToken(profileName, erasmo); //Token expired?
                }
            }
        }
    }

    /**
     * The anonymous token is stored without checking its status code, and profiles are then
     * fetched with tryRenew false, so no renewal loop can start. Any exception, including a null
     * body, leaves the result false.
     */
    private boolean anonymToken(String profileName, final ErasmoRESTClient.Erasmo erasmo) {
        boolean result = false;
        final String udid = mErasmoSettings.getUdid();

        try {
            final Call<ErasmoResult> statusCall = erasmo.anonymous(udid);
            final Response<ErasmoResult> erasmoResultResponse = statusCall.execute();
            final ErasmoResult erasmoResult = erasmoResultResponse.body();

            mErasmoSettings.storeToken(erasmoResult.getAuthToken());
            result = fetchProfiles(erasmoResult.getAuthToken(), erasmo, false);
            // Both the fetch and the stored flag must be true, so a stored set that lacks this
            // profile denies access.
            result = result && mErasmoSettings.isProfileAllowed(profileName);
        } catch (final Exception ignored) {}
        return result;
    }

    /**
     * Only a body status of 201 stores the new token and returns true; the caller in
     * renewAuthToken ignores this return value.
     */
    private boolean fetchAnonymToken(final ErasmoRESTClient.Erasmo erasmo) {
        final String udid = mErasmoSettings.getUdid();

        boolean result = false;

        try {
            final Call<ErasmoResult> statusCall = erasmo.anonymous(udid);
            final Response<ErasmoResult> erasmoResultResponse = statusCall.execute();
            final ErasmoResult erasmoResult = erasmoResultResponse.body();
            if (erasmoResult.getStatusCode() == 201) {
                mErasmoSettings.storeToken(erasmoResult.getAuthToken());
                Log.w(TAG, erasmoResult.toString());
                result = true;
            }
        } catch (Exception ignored) {}

        return result;
    }

    /**
     * Returns true only when the body status is 201. On any other status or exception, the stored
     * token is replaced with an anonymous one if that call succeeds, and false is returned so
     * fetchProfiles falls through to its error branch.
     */
    private boolean renewAuthToken(final String token, final ErasmoRESTClient.Erasmo erasmo) {
        final String udid = mErasmoSettings.getUdid();

        try {
            final Call<ErasmoResult> statusCall = erasmo.renewAuthToken(udid, token);
            final Response<ErasmoResult> erasmoResultResponse = statusCall.execute();
            final ErasmoResult erasmoResult = erasmoResultResponse.body();
            if (erasmoResult.getStatusCode() == 201) { //Fetching succeeded
                mErasmoSettings.storeToken(erasmoResult.getAuthToken());
                return true;
            }
        } catch (Exception e) {
        }
        fetchAnonymToken(erasmo); //Problem getting new token
        return false;
    }

    /**
     * Branches on the HTTP code first and on the status code inside the body second. tryRenew
     * allows at most one renewal, because the retry passes false.
     */
    private boolean fetchProfiles(final String token, final ErasmoRESTClient.Erasmo erasmo, boolean tryRenew) {
        final String udid = mErasmoSettings.getUdid();
        try {
            final Call<ErasmoResult> statusCall = erasmo.getProfileIds(udid, token);
            final Response<ErasmoResult> response = statusCall.execute();

            switch (response.code()) {

                case 200:
                    final ErasmoResult erasmoResult = response.body();

                    // Profiles are cleared before the body is checked, so a null or non-200 body
                    // leaves no profile allowed.
                    mErasmoSettings.removeAllProfiles();

                    if (erasmoResult == null) {
                        Log.w(TAG, "Error while serialization erasmo response");
                        return false;
                    } else if (erasmoResult.getStatusCode() == 200) { //Fetching succeeded
                        final Set<String> profileIds = erasmoResult.getProfiles();
                        mErasmoSettings.storeProfiles(profileIds);
                        return true;
                    } else {
                        return false;
                    }
                case 401: //expired
                    // Without renewal, or when renewal fails, the case deliberately falls through
                    // to default, which clears profiles and returns false.
                    if (tryRenew && renewAuthToken(token, erasmo)) {
                        // Reads the token back from settings because renewAuthToken has just
                        // stored the new one.
                        return fetchProfiles(mErasmoSettings.getToken(), erasmo, false);
                    }
                default:
                    mErasmoSettings.removeAllProfiles();
                    Log.w(TAG, "Error while getting profiles, statusCode=" + response.code());
                    return false;
            }
        } catch (IOException e) {
            Log.w(TAG, "Error while getting profiles. Offline?", e.getCause());
            return true;
        } catch (Exception e) {
            mErasmoSettings.removeAllProfiles();
            Log.w(TAG, "Error while getting profiles, ", e.getCause());
            return false;
        }

    }
}
