/*
 * Drives the tracking-consent dialogs of DialogActionBarActivity and DialogSimpleActivity under
 * Robolectric, using small host subclasses that count calls to onAfterTrackingDialog. Each test
 * repeats the same steps on both hosts in turn: build the activity, prepare GlobalSettings, open a
 * dialog, then take the latest AlertDialog from ShadowAlertDialog to click it and check what was
 * stored. The second host's results are checked with the settings object fetched for the first
 * host, so the tests rely on GlobalSettings.getInstance giving back shared state. Each helper
 * calls idle after a click, before its asserts.
 */
package com.branetra.basic;

import static com.branetra.news.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.branetra.news.GlobalSettings;
import com.branetra.news.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The tracking consent dialogs of both base activities store the user's choice; the advanced one
 * ends in onAfterTrackingDialog, after the thank-you dialog or right after a refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingConsentTest {

    /**
     * Counts onAfterTrackingDialog calls in after, so a test can check that the dialog chain ended
     * exactly once and at the right moment.
     */
    public static class ActionBarHost extends DialogActionBarActivity {
        int after;

        @Override
        protected void onAfterTrackingDialog() {
            after++;
        }
    }

    public static class SimpleHost extends DialogSimpleActivity {
        int after;

        @Override
        protected void onAfterTrackingDialog() {
            after++;
        }
    }

    @Test
    public void simpleDialogStoresTheCheckedChoice() throws Exception {
        ActivityController<ActionBarHost> actionBar = Robolectric.buildActivity(ActionBarHost.class).setup();
        GlobalSettings settings = GlobalSettings.getInstance(actionBar.get());
        // Storing false first means the box must open unchecked; the helper then checks it, so
        // true is saved.
        settings.storeTrackingState(false);
        actionBar.get().createSimpleTrackingDialog();
        assertSimpleDialog(actionBar.get(), settings, false, true);
        actionBar.pause().stop().destroy();

        // This host reads the choice the first host just saved. The box must show true, and
        // unchecking it stores false.
        ActivityController<SimpleHost> simple = Robolectric.buildActivity(SimpleHost.class).setup();
        simple.get().createSimpleTrackingDialog();
        assertSimpleDialog(simple.get(), settings, true, false);
        simple.pause().stop().destroy();
    }

    @Test
    public void simpleDialogOpensAgainAfterItWasCancelled() {
        ActivityController<ActionBarHost> actionBar = Robolectric.buildActivity(ActionBarHost.class).setup();
        actionBar.get().createSimpleTrackingDialog();
        // The method reference is bound to this activity, so the reopen builds the dialog on the
        // same host.
        cancelAndReopen(actionBar.get()::createSimpleTrackingDialog);
        actionBar.pause().stop().destroy();

        ActivityController<SimpleHost> simple = Robolectric.buildActivity(SimpleHost.class).setup();
        simple.get().createSimpleTrackingDialog();
        cancelAndReopen(simple.get()::createSimpleTrackingDialog);
        simple.pause().stop().destroy();
    }

    @Test
    public void advancedDialogAcceptedThanksThenEnds() {
        ActivityController<ActionBarHost> actionBar = Robolectric.buildActivity(ActionBarHost.class).setup();
        GlobalSettings settings = prepareAdvanced(actionBar.get(), false);
        actionBar.get().createAdvancedTrackingDialog();
        answerAdvanced(actionBar.get(), DialogInterface.BUTTON_POSITIVE);
        // After the consent is accepted, after is still 0. onAfterTrackingDialog only runs once
        // the thank-you dialog is closed.
        assertEquals(0, actionBar.get().after);
        thank();
        assertEquals(1, actionBar.get().after);
        assertTrue(settings.isTrackingEnabled());
        assertFalse(settings.needsToDisplayTrackingDialog());
        actionBar.pause().stop().destroy();

        ActivityController<SimpleHost> simple = Robolectric.buildActivity(SimpleHost.class).setup();
        prepareAdvanced(simple.get(), false);
        simple.get().createAdvancedTrackingDialog();
        answerAdvanced(simple.get(), DialogInterface.BUTTON_POSITIVE);
        thank();
        assertEquals(1, simple.get().after);
        assertTrue(settings.isTrackingEnabled());
        assertFalse(settings.needsToDisplayTrackingDialog());
        simple.pause().stop().destroy();
    }

    @Test
    public void advancedDialogRefusedStoresAndEndsWithoutThanks() {
        ActivityController<ActionBarHost> actionBar = Robolectric.buildActivity(ActionBarHost.class).setup();
        GlobalSettings settings = prepareAdvanced(actionBar.get(), true);
        actionBar.get().createAdvancedTrackingDialog();
        AlertDialog consent = answerAdvanced(actionBar.get(), DialogInterface.BUTTON_NEGATIVE);
        // A refusal shows no thank-you dialog: the latest dialog is still the consent, yet after
        // already counts 1.
        assertEquals(consent, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, actionBar.get().after);
        assertFalse(settings.isTrackingEnabled());
        assertFalse(settings.needsToDisplayTrackingDialog());
        actionBar.pause().stop().destroy();

        ActivityController<SimpleHost> simple = Robolectric.buildActivity(SimpleHost.class).setup();
        prepareAdvanced(simple.get(), true);
        simple.get().createAdvancedTrackingDialog();
        answerAdvanced(simple.get(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, simple.get().after);
        assertFalse(settings.isTrackingEnabled());
        assertFalse(settings.needsToDisplayTrackingDialog());
        simple.pause().stop().destroy();
    }

    /** Checks the box as shown from the stored state, flips it and presses OK. */
    private static void assertSimpleDialog(Activity activity, GlobalSettings settings, boolean stored, boolean chosen) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String page = activity.getString(R.string.tracking_dialog_simple_text);
        assertEquals(page, shadowOf((WebView) dialog.findViewById(R.id.trackingContent)).getLastLoadedUrl());
        activity.getAssets().open(page.replace("file:///android_asset/", "")).close();
        CheckBox box = dialog.findViewById(R.id.checkTrackingActive);
        // stored is what the box must show when the dialog opens; chosen is what is saved and then
        // read back.
        assertEquals(stored, box.isChecked());
        box.setChecked(chosen);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(chosen, settings.isTrackingEnabled());
    }

    /** Leaves the shown dialog with the back key; opening it again shows a new one. */
    private static void cancelAndReopen(Runnable open) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The back key cancels the dialog without pressing OK.
        dialog.onBackPressed();
        idle();
        assertFalse(dialog.isShowing());
        open.run();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // Reference inequality proves a new dialog was built rather than the cancelled one being
        // shown again.
        assertTrue(again != dialog);
        assertTrue(again.isShowing());
    }

    /**
     * Sets both the stored choice and the displayed flag, so needsToDisplayTrackingDialog is true
     * before each advanced dialog. The returned instance is the one the test asserts against.
     */
    private static GlobalSettings prepareAdvanced(Activity activity, boolean trackingEnabled) {
        GlobalSettings settings = GlobalSettings.getInstance(activity);
        settings.storeTrackingState(trackingEnabled);
        settings.trackingDialogDisplayed(false);
        assertTrue(settings.needsToDisplayTrackingDialog());
        return settings;
    }

    /**
     * Checks that the advanced text is loaded, then clicks the given button. It returns the closed
     * consent dialog so the refusal test can compare it with the latest dialog.
     */
    private static AlertDialog answerAdvanced(Activity activity, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        WebView text = dialog.findViewById(R.id.trackingContent);
        assertEquals(activity.getString(R.string.tracking_dialog_advanced_text), shadowOf(text).getLastLoadedUrl());
        dialog.getButton(button).performClick();
        idle();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    private static void thank() {
        // After an acceptance, the latest dialog is taken to be the thank-you dialog; its positive
        // button closes it.
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(thanks.isShowing());
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(thanks.isShowing());
    }
}
