package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.branetra.news.utils.cache.SettingsService;
import com.branetra.stubs.StubServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * What the tests share (not a test): resetting the app's singletons, idling and waiting on the
 * main looper, starting and ending activities, running the started SettingsService.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** The declared field, made accessible. */
    public static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Clears the static field of each type: the app's singletons outlive a test. */
    public static void reset(String name, Class<?>... types) throws ReflectiveOperationException {
        for (Class<?> type : types) {
            field(type, name).set(null, null);
        }
    }

    /**
     * Starts the test on a fresh event bus: one whose main-thread delivery an earlier test's end
     * cut off delivers nothing more.
     */
    public static void freshEventBus() throws ReflectiveOperationException {
        reset("defaultInstance", EventBus.class);
    }

    /** The first-start dialogs (tracking consent, tutorial) count as shown. */
    public static void firstStartDone(Context context) {
        GlobalSettings.getInstance(context).trackingDialogDisplayed(true);
        context.getSharedPreferences("tutorial_prefs", Context.MODE_PRIVATE).edit().putBoolean("tutorial_shown_2", true).commit();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits in real time (SystemClock is Robolectric's). */
    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Idles until the result is there (not null), at most 15 s. */
    public static <T> T await(Supplier<T> result) {
        return await(15000, result);
    }

    public static <T> T await(long millis, Supplier<T> result) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            T value = result.get();
            if (value != null) {
                return value;
            }
            pause(20);
        }
        fail("timed out");
        return null;
    }

    /** Idles until the condition holds, at most 15 s. */
    public static void awaitTrue(BooleanSupplier condition) {
        await(() -> condition.getAsBoolean() ? true : null);
    }

    /** Starts the activity and keeps its controller for the tear-down. */
    public static <T extends Activity> T start(List<ActivityController<?>> controllers, Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    public static <T extends Activity> T start(List<ActivityController<?>> controllers, Class<T> type) {
        return start(controllers, type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Starts the activity the app asked for last, which must be of the given class. */
    public static <T extends Activity> T startNext(List<ActivityController<?>> controllers, Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(controllers, type, intent);
    }

    /** Ends the activities a test started (destroyed screens leave the EventBus). */
    public static void destroy(List<? extends ActivityController<?>> controllers) {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
    }

    /** Runs the requests started on SettingsService, as its worker thread would; how many. */
    public static int runStartedSettingsService() {
        Application app = RuntimeEnvironment.getApplication();
        int handled = 0;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (SettingsService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(SettingsService.class, intent).create().handleIntent();
                handled++;
            }
        }
        return handled;
    }

    /** Waits until a page of the article pager shows the headline. */
    public static void awaitHeader(FragmentActivity activity, String headline) {
        await(() -> {
            Fragment pager = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            for (Fragment f : pager.getChildFragmentManager().getFragments()) {
                View v = f.getView();
                if (v != null && v.findViewById(R.id.title) != null && headline.equals(text(v, R.id.title))) {
                    return true;
                }
            }
            return null;
        });
    }

    /** The page loaded is the asset, which calls the bridge. */
    public static void assertPage(ShadowWebView web, String url, String bridgeCall) {
        assertEquals(url, web.getLastLoadedUrl());
        try {
            String page = new String(Files.readAllBytes(new File("src/main/assets/"
                    + url.substring(url.lastIndexOf('/') + 1)).toPath()), StandardCharsets.UTF_8);
            assertTrue(page.contains(bridgeCall));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Requests under the path wait for the latch, then are answered from the server's files (a
     * file it lacks: 404) or closed unanswered.
     */
    public static CountDownLatch hold(StubServer server, String path, boolean answer) {
        CountDownLatch latch = new CountDownLatch(1);
        server.handle(path, exchange -> {
            try {
                latch.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            File file = server.file(exchange.getRequestURI().getPath());
            if (!answer) {
                return;
            } else if (file == null) {
                StubServer.send(exchange, 404, "text/plain", "not found");
            } else {
                StubServer.send(exchange, 200, "application/json; charset=utf-8", server.text(file));
            }
        });
        return latch;
    }
}
