/*
 * Keeps one boolean per tutorial id in a private preferences file. The key is the prefix plus the
 * id, so id 2 maps to tutorial_shown_2. getInstance builds a new wrapper on every call, and all of
 * them read the same file.
 */
package com.branetra.news.modules.tutorial;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Which tutorials (MiscUtils.TUTORIAL_ARTICLE, _MENU, _HOME) the user has seen.
 */
public class TutorialSettings {

    private static final String PREFS = "tutorial_prefs";
    private static final String KEY_SHOWN = "tutorial_shown_";

    private final SharedPreferences mPrefs;

    private TutorialSettings(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static TutorialSettings getInstance(Context context) {
        return new TutorialSettings(context);
    }

    public boolean didShowTutorial(int tutorial) {
        // A key that was never written reads as false, meaning not shown.
        return mPrefs.getBoolean(KEY_SHOWN + tutorial, false);
    }

    void setTutorialShown(int tutorial) {
        // apply() writes to disk in the background.
        mPrefs.edit().putBoolean(KEY_SHOWN + tutorial, true).apply();
    }
}
