/*
 * Runs the launcher activity under Robolectric with native graphics against the local stub server,
 * then reports what it shows. It idles the main looper in real time until the flip view has pages
 * and the top-teaser pager exists, or the activity is finishing. It then waits about two seconds
 * more, prints the visible texts of the fragment container, the drawer entries and any dialog
 * still showing, and draws the decor view into a PNG. The finally block stops the server whatever
 * fails on the way.
 */
package com.branetra.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.branetra.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.flipview.FlipView;

/**
 * The start command (README), not a test: starts the stub server with its sample data and the
 * launcher MainActivity under Robolectric pointed at it, prints what the main screen shows and
 * saves a screenshot (-Dshot=FILE, default target/main-screen.png). Its name keeps it out of the
 * normal test run; run it with {@code mvn test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            // The 30 s limit is wall-clock time, because Robolectric's clock only moves when the
            // looper is idled. On timeout the loop simply ends, and printing goes on with whatever
            // has loaded.
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end && !started(activity)) {
                // Each pass runs the queued main-thread work, then sleeps so background threads
                // can post their results for the next pass.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // a little longer for the pictures
            for (int i = 0; i < 40; i++) {
                // 40 passes of 50 ms advance Robolectric's clock by 2 s in total and also wait
                // about 2 s of real time, so delayed posts and image loads can land.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }

            System.out.println("==== main screen ====");
            print(activity.findViewById(R.id.fragmentContainer));
            System.out.println("==== drawer ====");
            ListView drawer = activity.findViewById(R.id.drawerList);
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                // Enabled entries are indented by two spaces and disabled ones are printed flush
                // left, so the two kinds can be told apart in the output.
                System.out.println((drawer.getAdapter().isEnabled(i) ? "  " : "") + drawer.getAdapter().getItem(i));
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog may already be dismissed, hence the isShowing check before
            // printing it.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("==== dialog ====");
                print(dialog.getWindow().getDecorView());
            }

            View root = activity.getWindow().getDecorView();
            // The decor view must already be laid out for a non-zero size. The NATIVE graphics
            // mode on the class makes the draw below produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // A relative default path resolves against the working directory of the test run.
            File shot = new File(System.getProperty("shot", "target/main-screen.png"));
            try (FileOutputStream out = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("==== screenshot: " + shot.getAbsolutePath() + " ====");
        } finally {
            server.stop();
        }
    }

    /**
     * Finishing counts as started so the wait ends early when the activity closes itself and
     * nothing more will load.
     */
    private static boolean started(MainActivity activity) {
        FlipView flip = activity.findViewById(R.id.flip_view);
        return activity.isFinishing()
                || (flip != null && flip.getPageCount() > 0 && activity.findViewById(R.id.viewpagerTopTeasers) != null);
    }

    /** The texts on screen. */
    private static void print(View view) {
        // getGlobalVisibleRect is false for a view lying wholly off screen. Returning before the
        // child loop skips that view's whole subtree, so only on-screen text is printed.
        if (view == null || !view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
