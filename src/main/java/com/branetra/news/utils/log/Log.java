/*
 * All methods are static and pass the message through String.valueOf, so a null message is written
 * as the text "null". Only v and d consult sDebug.
 */
package com.branetra.news.utils.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app's logger over android.util.Log. Verbose and debug lines are written only while the app
 * is debuggable (known after initializeWithContext); warnings, errors and info lines always.
 */
public class Log {

	/**
	 * Starts true, so verbose and debug lines written before initializeWithContext are kept even
	 * in a release build.
	 */
	private static boolean sDebug = true;

	public static void initializeWithContext(Context context) {
		// Reads FLAG_DEBUGGABLE from the given context's application info. If called again, the
		// latest call wins.
		sDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void v(String tag, String msg) {
		if (sDebug) {
			android.util.Log.v(tag, String.valueOf(msg));
		}
	}

	public static void v(String tag, String msg, Throwable t) {
		if (sDebug) {
			android.util.Log.v(tag, String.valueOf(msg), t);
		}
	}

	public static void d(String tag, String msg) {
		if (sDebug) {
			android.util.Log.d(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg, Throwable t) {
		if (sDebug) {
			android.util.Log.d(tag, String.valueOf(msg), t);
		}
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg, Throwable t) {
		android.util.Log.i(tag, String.valueOf(msg), t);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg, Throwable t) {
		android.util.Log.w(tag, String.valueOf(msg), t);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable t) {
		android.util.Log.e(tag, String.valueOf(msg), t);
	}
}
