/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (the
 * device's Play services are not here): the stand-in services are always available, so no error
 * needs the user's help; the error dialog just names the code.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
