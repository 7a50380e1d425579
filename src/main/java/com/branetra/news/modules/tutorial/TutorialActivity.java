/*
 * Shows a single tutorial image, chosen by the int extra, with a close button. The static helpers
 * look in TutorialSettings before starting anything. A tutorial already seen is skipped, and the
 * open flag is cleared at once. Otherwise the activity starts, records the tutorial as seen in
 * onCreate, and clears the flag only when it really finishes.
 */
package com.branetra.news.modules.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.branetra.news.R;
import com.branetra.news.utils.MiscUtils;

/**
 * One tutorial screen (article, menu or home; see MiscUtils.TUTORIAL_*), shown once: it is marked
 * as shown when it opens, a tutorial already shown is not opened again, and closing it clears
 * MiscUtils.IS_TUTORIAL_OPEN so that the next tutorial can open.
 */
public class TutorialActivity extends Activity {

    public static final String EXTRA_TUTORIAL = "EXTRA_TUTORIAL";

    public static void startArticleTutorial(Context context, Bundle extras) {
        start(context, MiscUtils.TUTORIAL_ARTICLE, extras);
    }

    public static void startMenuTutorial(Context context, Bundle extras) {
        start(context, MiscUtils.TUTORIAL_MENU, extras);
    }

    public static void startHomeTutorial(Context context, Bundle extras) {
        start(context, MiscUtils.TUTORIAL_HOME, extras);
    }

    private static void start(Context context, int tutorial, Bundle extras) {
        if (TutorialSettings.getInstance(context).didShowTutorial(tutorial)) {
            // The activity never opens in this case, so its onDestroy cannot clear the flag; it is
            // cleared here instead.
            MiscUtils.IS_TUTORIAL_OPEN = false;
            return;
        }
        Intent intent = new Intent(context, TutorialActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Put after the caller's extras, so it overrides any EXTRA_TUTORIAL those extras carry.
        intent.putExtra(EXTRA_TUTORIAL, tutorial);
        // started from the application context
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // A missing extra falls back to the home tutorial. An unknown value also shows the home
        // image but is recorded under its own number.
        int tutorial = getIntent().getIntExtra(EXTRA_TUTORIAL, MiscUtils.TUTORIAL_HOME);
        ImageView image = findViewById(R.id.tutorialImage);
        switch (tutorial) {
            case MiscUtils.TUTORIAL_ARTICLE:
                image.setImageResource(R.drawable.tutorial_article);
                break;
            case MiscUtils.TUTORIAL_MENU:
                image.setImageResource(R.drawable.tutorial_menu);
                break;
            default:
                image.setImageResource(R.drawable.tutorial_home);
                break;
        }
        // Recorded as soon as the screen is created, so the tutorial counts as seen even if it is
        // closed at once.
        TutorialSettings.getInstance(this).setTutorialShown(tutorial);

        findViewById(R.id.tutorialClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // isFinishing() is false when the activity is recreated for a configuration change, so the
        // flag stays set while it is still showing.
        if (isFinishing()) {
            MiscUtils.IS_TUTORIAL_OPEN = false;
        }
        super.onDestroy();
    }
}
