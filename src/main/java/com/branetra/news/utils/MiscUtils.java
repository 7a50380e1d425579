/*
 * Combines a lazily created singleton with stateless static helpers. The singleton holds the
 * application context for checking and launching other apps and for opening tutorial screens. The
 * static helpers cover network checks, MD5 hex strings, stream reading, view snapshots, joining
 * and partitioning lists, and argument checks. App launching follows a fixed fallback path: a deep
 * link first if one is given, then the package's launch intent, with an OnFailedListener told when
 * the app is missing or cannot be started. Tutorials are guarded by the static IS_TUTORIAL_OPEN
 * flag, which each opening sets and nothing in this class clears.
 */
package com.branetra.news.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.branetra.news.modules.tutorial.TutorialActivity;
import com.branetra.news.utils.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MiscUtils {

    private final static String TAG = "MiscUtils";

    private Context mContext;

    private static MiscUtils instance;

    private MiscUtils(Context ctx) {
        mContext = ctx;
    }

    /**
     * The first caller's application context is stored and contexts passed later are ignored;
     * using the application context keeps no activity referenced.
     */
    public static MiscUtils getInstance(Context ctx) {
        if (null == instance) {
            instance = new MiscUtils(ctx.getApplicationContext());
        }
        return instance;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only the currently active network counts, and only when it is connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            // Scans every network the manager reports and returns true at the first one in
            // CONNECTED state; a missing manager or a missing array gives false.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        Log.d(TAG, "isConnectingToInternet: Connected To Internet");
                        return true;
                    }

        }
        return false;
    }

    public boolean isAppInstalled(int packageNameResId) {
        PackageManager pm = mContext.getPackageManager();
        boolean app_installed;
        try {
            // The resource id resolves to the package name; an unknown package raises
            // NameNotFoundException, which maps to false.
            pm.getPackageInfo(mContext.getString(packageNameResId), PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "App not found", e);
            app_installed = false;
        }
        return app_installed;
    }

    public void startApp(int packageNameResId, OnFailedListener listener) {
        startApp(packageNameResId, 0, listener);
    }

    public void startApp(int packageNameResId, int deepLinkResId, OnFailedListener listener) {
        PackageManager pm = mContext.getPackageManager();
        try {
            // A deepLinkResId of 0 means there is no deep link. If viewing the link throws, for
            // instance when no activity handles it, the catch falls back to the package's launch
            // intent.
            if (deepLinkResId != 0) {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(mContext.getString(deepLinkResId))));
            } else {
                launchWithPackageName(packageNameResId, pm, listener);
            }
        } catch (Exception e) {
            launchWithPackageName(packageNameResId, pm, listener);
        }
    }

    private void launchWithPackageName(int packageNameResId, PackageManager pm,
                                       OnFailedListener listener) {
        try {
            // getLaunchIntentForPackage returns null for a package without a launcher entry; the
            // resulting exception is caught like any other start failure and reported through
            // onStartingAppFailed.
            Intent launchIntent = pm.getLaunchIntentForPackage(mContext.getString(packageNameResId));
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mContext.startActivity(launchIntent);
        } catch (Exception ex) {
            Log.e(TAG, "Error while starting app.", ex);
            listener.onStartingAppFailed();
        }
    }


    public void startAppIfInstalled(int packageNameResId, OnFailedListener listener) {
        startAppIfInstalled(packageNameResId, 0, listener);
    }

    public void startAppIfInstalled(int packageNameResId, int deepLinkResId, OnFailedListener listener) {
        // An installed app goes through startApp; otherwise only onNotInstalled is called and
        // nothing is launched.
        if (isAppInstalled(packageNameResId))
            startApp(packageNameResId, deepLinkResId, listener);
        else
            listener.onNotInstalled();
    }

    public static String md5(String s) {
        String ret = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(s.getBytes());
            byte[] a = digest.digest();
            for (int i = 0; i < a.length; i++) {
                // Masking with 0xff turns a negative byte such as -1 into 255, which gives "ff";
                // single-digit values get a leading zero, so 0x0a becomes "0a" and the result is
                // 32 hex characters long.
                String h = Integer.toHexString(0xff & a[i]);
                if (h.length() == 1)
                    ret += "0";
                ret += h;
            }
        } catch (NoSuchAlgorithmException e) {

        }
        // If MD5 is unavailable, the exception comes from getInstance before any digit is added,
        // so the empty ret is returned.
        return ret;
    }

    /**
     * Returns true, if available and version is up to date
     */
    public boolean playServicesAvailable() {
        int playServiceState = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        return (playServiceState == ConnectionResult.SUCCESS);
    }

    public interface OnFailedListener {
        void onNotInstalled();
        void onStartingAppFailed();
    }

    public String readInputStream(String name, InputStream stream) {
        BufferedReader reader = null;
        String response = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder builder = new StringBuilder();
            String line = null;
            // readLine drops line terminators and nothing adds them back, so "a\nb" comes back as
            // "ab".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            response = builder.toString();
        } catch (Exception e) {
            Log.w(TAG, "Error while reading response " + name);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w(TAG, "Error while closing reader of " + name, e);
                }
            }
        }
        // A read failure is logged and yields null; in either case, closing the BufferedReader
        // also closes the given stream.
        return response;
    }

    public static Bitmap loadBitmapFromView(View v) {
        if (v.getMeasuredHeight() <= 0) {
            v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A snapshot is drawn only when the view already has a positive laid-out width and height,
        // otherwise null is returned; at ARGB_8888 each pixel takes 4 bytes, so a 100 by 50 view
        // needs 20,000 bytes.
        if (v.getHeight() > 0 && v.getWidth() > 0) {
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            v.draw(c);
            return b;
        }
        return null;
    }

    /**
     * Selectors for openTutorialScreen; any other value returns without posting anything or
     * setting IS_TUTORIAL_OPEN.
     */
    public static final int TUTORIAL_ARTICLE = 0;
    public static final int TUTORIAL_MENU = 1;
    public static final int TUTORIAL_HOME = 2;

    public static boolean IS_TUTORIAL_OPEN = false;

    public void openTutorialScreen(int whichTutorial, Handler handler) {
        // Uses a delay of 1000 ms, which applies to the home and article tutorials; the menu
        // tutorial is posted without delay.
        openTutorialScreen(whichTutorial, handler, 1000);
    }

    public void openTutorialScreen(int whichTutorial, Handler handler, int postDelayed) {
        // The flag is set before posting, so a second request that arrives before the tutorial
        // starts is already ignored.
        if (IS_TUTORIAL_OPEN)
            return;
        switch (whichTutorial) {
            case TUTORIAL_MENU:
                IS_TUTORIAL_OPEN = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TutorialActivity.startMenuTutorial(mContext, null);
                    }
                });
                break;
            case TUTORIAL_HOME:
                IS_TUTORIAL_OPEN = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!navigationIsOpen())
                            TutorialActivity.startHomeTutorial(mContext, null);
                    }
                }, postDelayed);
                break;
            case TUTORIAL_ARTICLE:
                IS_TUTORIAL_OPEN = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TutorialActivity.startArticleTutorial(mContext, null);
                    }
                }, postDelayed);
                break;
        }
    }

    private boolean navigationIsOpen() {
        return false;
    }

    public static String joiner(String joiner, Object... objects) {
        return joiner(joiner, Arrays.asList(objects));
    }

    public static String joiner(String joiner, List<?> list) {
        StringBuilder stringBuilder = new StringBuilder();
        int size = list.size();

        for (int i = 0; i < size; i++) {
            // Each element's toString is appended, with the separator only between elements, so
            // joiner(", ", 1, "a") gives "1, a"; a null element throws NullPointerException.
            stringBuilder.append(list.get(i).toString());
            if (i < size - 1) {
                stringBuilder.append(joiner);
            }
        }
        return stringBuilder.toString();
    }

    public static <T> List<List<T>> partitionList(List<T> list, int size) {
        List<List<T>> listGroup = new ArrayList<List<T>>();
        // Groups are consecutive and all have the given size except possibly a shorter last one: 5
        // elements with size 2 give [a, b], [c, d], [e]. size must be positive for i to advance.
        for (int i = 0; i < list.size(); i += size) {
            List<T> group = new ArrayList<T>();
            for (int j = 0; j < size; ++j) {
                if (i + j < list.size()) {
                    group.add(list.get(i + j));
                }
            }
            listGroup.add(group);
        }
        return listGroup;
    }

    public static void checkArgument(boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
        if (!expression) {
            // The message is built with String.format only when the check fails.
            throw new IllegalArgumentException(String.format(errorMessageTemplate, errorMessageArgs));
        }
    }

}
