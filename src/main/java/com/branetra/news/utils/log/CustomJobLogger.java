package com.branetra.news.utils.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.path.android.jobqueue.log.CustomLogger;

/**
 * The job queue's logger: writes the queue's lines through Log under the tag "JOBS"; debug lines
 * only while the app is debuggable.
 */
public class CustomJobLogger implements CustomLogger {

	private static final String TAG = "JOBS";

	private static CustomJobLogger INSTANCE;

	private final boolean mDebug;

	private CustomJobLogger(Context context) {
		mDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static synchronized CustomJobLogger getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new CustomJobLogger(context.getApplicationContext());
		}
		return INSTANCE;
	}

	@Override
	public boolean isDebugEnabled() {
		return mDebug;
	}

	@Override
	public void d(String text, Object... args) {
		Log.d(TAG, String.format(text, args));
	}

	@Override
	public void e(Throwable t, String text, Object... args) {
		Log.e(TAG, String.format(text, args), t);
	}

	@Override
	public void e(String text, Object... args) {
		Log.e(TAG, String.format(text, args));
	}
}
