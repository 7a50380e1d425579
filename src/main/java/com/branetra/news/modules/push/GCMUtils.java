package com.branetra.news.modules.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.branetra.news.GlobalSettings;
import com.branetra.news.utils.log.Log;

import java.io.IOException;

/**
 * GCM helper class, implemented as singleton to provide services to different parts of application
 */
public class GCMUtils {

    private static final String TAG = "GCMUtils";

    private static GCMUtils instance;

    private Context mContext;

    /**
     * Lazy singleton with no synchronization; it keeps the application context, not the caller's.
     */
    public static GCMUtils getInstance(Context context) {
        if (instance == null) {
            instance = new GCMUtils(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Constructor to initialise required members.
     *
     * @param applicationContext The application context to initialise {@link #mContext} member variable.
     */
    public GCMUtils(Context applicationContext) {
        mContext = applicationContext;
    }

    /**
     * registration procedure is performed here, first device must be able to communicate with google services
     * to register hardware with gcm. if that is not possible registration is not performed and the callback is
     * notified with the error code
     *
     * @param onRegistrationChangedCallback
     */
    public void handleGCMInit(OnGCMRegistrationFinished onRegistrationChangedCallback) {
        // Registration runs only when Play Services reports SUCCESS. Any other code goes straight
        // to onFailure.
        int errorCode = arePlayServicesSupportedByDevice();

        if (errorCode == ConnectionResult.SUCCESS) {
            registerInBackground(onRegistrationChangedCallback);
        } else {
            onRegistrationChangedCallback.onFailure(errorCode);
        }
    }

    // check if google play services is supported on this device
    public int arePlayServicesSupportedByDevice() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
    }

    /**
     * Gets the current registration id for application on GCM service, if it exists. If result is empty string, there
     * is no valid registration. any other value can be used as registration id.
     */
    public String getRegistrationId() {
        final GlobalSettings globalSettings = GlobalSettings.getInstance(mContext);
        String registrationId = globalSettings.getPushRegistrationId();

        if (TextUtils.isEmpty(registrationId)) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration id
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = globalSettings.getAppVersion();
        int currentVersion = getAppVersion();

        // A stored id from an older app version counts as missing, so the caller registers again.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }

    /**
     * get app version code
     * @return
     */
    public int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // versionCode is the number compared against the version saved in GlobalSettings.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID in the global settings.
     */
    public void registerInBackground(final OnGCMRegistrationFinished onRegistrationChangedCallback) {
        new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                    String regid = gcm.register(GCMSenderIds.SENDER_ID);
                    final GlobalSettings globalSettings = GlobalSettings.getInstance(mContext);
                    // The id is stored on the background thread before the callback runs, so
                    // onSuccess can read it back from GlobalSettings.
                    globalSettings.storePushRegistrationId(regid);
                    return regid;
                } catch (IOException ex) {
                    Log.e(TAG, "Error while gcm registration", ex);
                    // If there is an error, don't just keep trying to register.
                    // Require the user to click a button again or perform
                    // exponential back-off.

                    return null;
                }
            }

            @Override
            protected void onPostExecute(String registrationId) {
                if (TextUtils.isEmpty(registrationId)) {
                    // 500 is passed to onFailure for a failed register call. GCMFragment hands it
                    // to isUserRecoverableError.
                    onRegistrationChangedCallback.onFailure(500);
                } else {
                    onRegistrationChangedCallback.onSuccess();
                }
            }

        }.execute(null, null, null);
    }

    public interface OnGCMRegistrationFinished {
        void onSuccess();

        void onFailure(int errorCode);
    }
}
