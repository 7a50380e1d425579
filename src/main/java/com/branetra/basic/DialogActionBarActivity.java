/*
 * Base activity that owns the app's shared dialogs: one alert, one loading spinner, and the
 * tracking consent and thank-you dialogs. Each dialog lives in a field that is null when none is
 * showing, and the open methods check that field so dialogs of one kind don't stack. The activity
 * registers with EventBus in onCreate and unregisters in onDestroy, so show and hide loading
 * events posted anywhere reach the overlay on the main thread. Accepting the advanced tracking
 * dialog leads to the thank-you dialog and then to the onAfterTrackingDialog hook, which
 * subclasses can override.
 */
package com.branetra.basic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.modules.tracking.NewscloudTracker;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.dialog.OnHideLoadingIndicatorEvent;
import com.branetra.news.utils.dialog.OnShowLoadingIndicatorEvent;
import com.branetra.news.utils.log.Log;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

public class DialogActionBarActivity extends AppCompatActivity {
    private static final String TAG = "DialogActionBarActivity";
    
    /**
     * Each dialog field holds the instance now showing or null. The open methods use it to replace
     * or skip, and onDestroy dismisses whatever is left.
     */
    protected AlertDialog mAlertDialog = null;
    protected AlertDialog mTrackingDialog = null;
    protected AlertDialog mThankYouDialog = null;
    public ProgressDialog mLoadingDialog = null;
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.initializeWithContext(this);
        // EventBus delivers the two onEventMainThread handlers below only while this activity is
        // registered.
        EventBus.getDefault().register(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Dialogs still showing when the activity is destroyed would leak its window, so all of
        // them are dismissed.
        for (AlertDialog dialog : new AlertDialog[] {mAlertDialog, mTrackingDialog, mThankYouDialog}) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        hideLoadingOverlay();
    }
    
    public void onEventMainThread(OnShowLoadingIndicatorEvent event) {
        showLoadingOverlay(event.getTitle(), event.getMessage());
    }
    
    public void onEventMainThread(OnHideLoadingIndicatorEvent event) {
        hideLoadingOverlay();
    }    
    
    public void openOfflineDialog(int resourceId, boolean force) {
        final CustomApplication application = (CustomApplication) getApplication();
        // Unless forced, the dialog is shown at most once per two minutes. If it was last shown at
        // 10:00, a call at 10:01 is skipped and one at 10:03 shows. The time is only stamped when
        // the user presses OK.
        if (force || DateTime.now().minusMinutes(2).isAfter(application.mLastOfflineDialogShown)) {
            openAlertDialog(R.string.title_info, resourceId, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id) {
                    application.mLastOfflineDialogShown = DateTime.now();
                }
            });
        }
    }
    
    public void openAlertDialog(final int titleResourceId, final int messageResourceId) {
        // A single 0 id marks the message as having no format arguments.
        openAlertDialog(titleResourceId, messageResourceId, Integer.valueOf(0));
    }
    
    public void openAlertDialog(final int titleResourceId, final int messageResourceId, final Integer... formatArgumentResourceIds) {
        // The varargs ids are handed on as a list to the full overload.
        openAlertDialog(titleResourceId, messageResourceId, null, null, Arrays.asList(formatArgumentResourceIds));
    }
    
    public void openAlertDialog(final int titleResourceId, final int messageResourceId, final DialogInterface.OnClickListener yesOnClickListener, final Integer... formatArgumentResourceIds) {
        openAlertDialog(titleResourceId, messageResourceId, yesOnClickListener, null, Arrays.asList(formatArgumentResourceIds));
    }
    
    public void openAlertDialog(final int titleResourceId, final int messageResourceId, final DialogInterface.OnClickListener yesOnClickListener, final DialogInterface.OnClickListener noOnClickListener, final Integer... formatArgumentResourceIds) {
        openAlertDialog(titleResourceId, messageResourceId, yesOnClickListener, noOnClickListener, Arrays.asList(formatArgumentResourceIds));
    }
    
    public void openAlertDialog(final int titleResourceId, final int messageResourceId, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener, final List<Integer> formatArgumentResourceIds) {
        // Posted to the UI thread so that any thread can open an alert.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only one alert is kept; a new one replaces any that is still open.
                    if (mAlertDialog != null) {
                        // .. if its showing, then dismiss and clean up
                        mAlertDialog.dismiss();
                        mAlertDialog = null;
                    }           

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DialogActionBarActivity.this);
                    dialogBuilder.setTitle(titleResourceId);
                    

                    // If the first id is 0, the message is used as is and any later ids are
                    // ignored. Otherwise each id is turned into its string and passed to
                    // String.format. For example, a message with two %s placeholders and ids for
                    // two strings fills both slots in order.
                    if ((formatArgumentResourceIds == null) || formatArgumentResourceIds.isEmpty() || formatArgumentResourceIds.get(0) == 0) {
                        dialogBuilder.setMessage(getString(messageResourceId));
                    } else {
                        List<String> translatedArguments = new ArrayList<String>();
                        for(int translationResourceId : formatArgumentResourceIds) {
                            translatedArguments.add(getString(translationResourceId));
                        }
                        
                        Log.d(TAG, "trans: " + translatedArguments);
                        
                        // toArray yields an Object array, which String.format takes as its
                        // varargs.
                        dialogBuilder.setMessage(String.format(getString(messageResourceId), translatedArguments.toArray())); 
                    }
                    
                    // Only the default OK button clears mAlertDialog. With a custom listener, the
                    // field keeps the closed dialog until the next alert replaces it.
                    if (positiveListener == null) {
                        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                mAlertDialog = null;
                            }
                        });
                    } else {
                        dialogBuilder.setPositiveButton(android.R.string.ok, positiveListener);
                    }
                    
                    
                    // Not cancelable, so back or an outside touch cannot close it; a button press
                    // is required.
                    dialogBuilder.setCancelable(false);
                    if (negativeListener != null) {
                        dialogBuilder.setNegativeButton(android.R.string.cancel, negativeListener);
                    }
                    
                    // The spinner is removed first so it does not sit on top of the alert.
                    hideLoadingOverlay();
                    mAlertDialog = dialogBuilder.create();
                    
                    mAlertDialog.show();
                    
                } catch (Exception e) {
                    // Errors while building or showing the alert are logged and not rethrown.
                    Log.e(TAG, "Error while opening alert: ", e);
                }
            }
        });
    }

    public void showLoadingOverlay() {
        // Uses the default title and message, and lets the user cancel.
        showLoadingOverlay(R.string.info, R.string.sync_data_title);
    }

    public void showLoadingOverlay(int titleResourceId, int messageResourceId) {
        showLoadingOverlay(titleResourceId, messageResourceId, true);
    }

    
    public void showLoadingOverlay(int titleResourceId, int messageResourceId, boolean canBeAborted) {
        // While one spinner is showing, later calls are ignored, even ones with other texts.
        if (mLoadingDialog != null) {
            return;
        }
       
        try {
            // A 0 id falls back to the sync_data title or message.
            if (titleResourceId == 0 ) {
                titleResourceId = R.string.sync_data_title;
            }
            
            if (messageResourceId == 0) {
                messageResourceId = R.string.sync_data_message;
            }
                
                
            mLoadingDialog = new ProgressDialog(this);
            mLoadingDialog.setTitle(titleResourceId);
            mLoadingDialog.setMessage(getString(messageResourceId));
            mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // canBeAborted lets the back key cancel the spinner; outside touches never do.
            mLoadingDialog.setCancelable(canBeAborted);
            mLoadingDialog.setIndeterminate(true);
            mLoadingDialog.setCanceledOnTouchOutside(false);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    // Clears the field only if it still points at this dialog, so a newer spinner
                    // is not forgotten.
                    if (mLoadingDialog == dialog) {
                        mLoadingDialog = null;
                    }
                }
            });
            mLoadingDialog.show();
        } catch (Exception e) {
            Log.e(TAG, "Error: ", e);
        }
            
        Log.d(TAG, "mLoadingDialog initialized");
    }

    public void hideLoadingOverlay() {
        // Returns quietly when no spinner is showing, so repeated calls have no effect.
        if (mLoadingDialog == null) {
            return;
        }
        
        // dismiss does not run the cancel listener, so the field is cleared here.
        mLoadingDialog.dismiss();
        mLoadingDialog = null;
        Log.d(TAG, "mLoadingDialog hidden");
    }
    
    /**
     * Shown only when no tracking dialog is open. It is not cancelable, so one of its two buttons
     * must be pressed.
     */
    protected void createAdvancedTrackingDialog() {
        if (mTrackingDialog == null) {
            final GlobalSettings settings = GlobalSettings.getInstance(this);
            
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            
            final NewscloudTracker tracker = TrackingUtils.getTracker(this);
            
            dialogBuilder
                .setPositiveButton(R.string.tracking_dialog_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Tracking is switched on before the acceptance view is tracked.
                        tracker.toggleTracking(true);
                        tracker.trackView(R.string.tracking_view_tracking, 10, getString(R.string.tracking_view_tracking_on));

                        // Called with true on both buttons, whatever the choice.
                        settings.trackingDialogDisplayed(true);

                        dialog.dismiss();
                        mTrackingDialog = null;
                        onTrackingAccepted();
                        
                    }
                }).setNegativeButton(R.string.tracking_dialog_refuse, new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int id) {
                        // The order is the reverse of the accept branch: the refusal view is
                        // tracked first, then tracking is turned off.
                        tracker.trackView(R.string.tracking_view_tracking, 11, getString(R.string.tracking_view_tracking_off));
                        tracker.toggleTracking(false);
                        
                        settings.trackingDialogDisplayed(true);

                        dialog.dismiss();
                        mTrackingDialog = null;
                        onAfterTrackingDialog();
                    }
                })
                      .setCancelable(false)
                      .setTitle(R.string.info)
                      .setView(getLayoutInflater().inflate(R.layout.tracking_dialog_advanced, null));
            
            try {
                // This looks in the activity's own views. The dialog's layout is only attached
                // after show, so the lookup is repeated on the dialog below.
                WebView web = (WebView)findViewById(R.id.trackingContent);
                if (web != null) {
                    web.loadUrl(getString(R.string.tracking_dialog_advanced_text));
                }
            } catch (Exception e) {
                Log.w(TAG, "Error: ", e);
            }
            
            mTrackingDialog = dialogBuilder.create();
            mTrackingDialog.show();
            
            try {
                // After show, the inflated tracking layout belongs to the dialog, so its WebView
                // can be found and loaded here.
                WebView web = (WebView)mTrackingDialog.findViewById(R.id.trackingContent);
                if (web != null) {
                    web.loadUrl(getString(R.string.tracking_dialog_advanced_text));
                }
            } catch (Exception e) {
                Log.w(TAG, "Error: ", e);
            }
        }
        
    }
    
    /**
     * Opens the simple tracking dialog if none is open. It holds a checkbox preset from the saved
     * setting, which is applied when the user presses OK; cancelling only clears the field.
     */
    public void createSimpleTrackingDialog() {
        if (mTrackingDialog == null) {
            final GlobalSettings settings = GlobalSettings.getInstance(this);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            
            LayoutInflater inflater = getLayoutInflater();
            
            dialogBuilder
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The checkbox is read when OK is pressed, so the last state the user
                            // left it in is applied.
                            CheckBox chkTracking = (CheckBox)mTrackingDialog.findViewById(R.id.checkTrackingActive);
                            boolean checked = chkTracking.isChecked();
                            NewscloudTracker tracker = TrackingUtils.getTracker(DialogActionBarActivity.this);

                            if (checked) {
                                tracker.toggleTracking(true);
                                tracker.trackView(R.string.tracking_view_data_privacy, 10, getString(R.string.tracking_view_tracking_on));
                            } else {
                                tracker.trackView(R.string.tracking_view_data_privacy, 11, getString(R.string.tracking_view_tracking_off));
                                tracker.toggleTracking(false);
                            }

                            mTrackingDialog.dismiss();
                            mTrackingDialog = null;
                        } catch (Exception e) {
                            Log.w(TAG, "Error: " + e);
                        }
                    }
                })
                      .setOnCancelListener(new DialogInterface.OnCancelListener() {
                          public void onCancel(DialogInterface dialog) {
                              // Clearing the field on cancel lets the dialog be opened again.
                              mTrackingDialog = null;
                          }
                      })
                      .setCancelable(true)
                      .setTitle(R.string.info)
                      .setView(inflater.inflate(R.layout.tracking_dialog_simple, null));
            
            mTrackingDialog = dialogBuilder.create();
            mTrackingDialog.show();
            
            try {
                // The views exist only after show, so the checkbox and the text are set up here.
                CheckBox chk = (CheckBox)mTrackingDialog.findViewById(R.id.checkTrackingActive);
                
                boolean isEnabled = settings.isTrackingEnabled();
                chk.setChecked(isEnabled);
                
                Log.d(TAG, "checked: " + chk.isChecked());
                
                WebView web = (WebView)mTrackingDialog.findViewById(R.id.trackingContent);
                web.loadUrl(getString(R.string.tracking_dialog_simple_text));
                
            } catch (Exception e) {
                Log.w(TAG, "Error: ", e);
            }
        }
    }
    
    public void onCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        NewscloudTracker tracker = TrackingUtils.getTracker(this);
        // Switches tracking at once on each click, without waiting for OK.
        tracker.toggleTracking(checked);
    }
    
    protected void onTrackingAccepted() {
        // The default reaction to acceptance is the thank-you dialog; subclasses may override it.
        createThankYouDialog();
    }
    
    /**
     * Hook run when the advanced tracking dialog is done: after the thank-you dialog closes, or
     * right after a refusal; empty by default.
     */
    protected void onAfterTrackingDialog() {
    }
    
    private void createThankYouDialog() {
        // A second call while the thank-you dialog is open only logs a warning.
        if (mThankYouDialog == null) {
            mThankYouDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.tracking_dialog_thankyou_text)
                                                     
                .setPositiveButton(R.string.tracking_dialog_thankyou_button, new DialogInterface.OnClickListener() {
                        
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        mThankYouDialog = null;
                        onAfterTrackingDialog();
                    }
                })
                .setCancelable(false)
                .show();
        } else {
            Log.w(TAG, "Tried to create sync failure dialog despite there already being one");
        }
    }    
}
