/*
 * Base activity that manages the dialogs its subclasses show: one reusable alert, one loading
 * spinner, a tracking-consent dialog and a follow-up thank-you dialog. Each dialog is held in its
 * own field, and a non-null field marks that dialog as open. The alert is replaced when a new one
 * is requested, while the spinner, tracking and thank-you dialogs are skipped if one is already
 * open; the built-in close handlers reset their field to null. The activity registers with the
 * default EventBus in onCreate so loading show/hide events posted elsewhere reach it on the main
 * thread, and onDestroy unregisters and dismisses whatever is still open. Offline notices are
 * rate-limited through a timestamp kept on the application object.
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

import androidx.fragment.app.FragmentActivity;

import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.dialog.OnHideLoadingIndicatorEvent;
import com.branetra.news.utils.dialog.OnShowLoadingIndicatorEvent;
import com.branetra.news.utils.log.Log;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

public class DialogSimpleActivity extends FragmentActivity {
	private static final String TAG = "DialogSimpleActivity";

	/**
	 * The single alert shown by openAlertDialog; each new call dismisses the previous one before
	 * replacing it.
	 */
	protected AlertDialog mAlertDialog = null;
	/**
	 * Set while the spinner is up; showLoadingOverlay checks it so repeated show requests do not
	 * stack spinners.
	 */
	public ProgressDialog mLoadingDialog = null;
	/**
	 * Shared by both the advanced and the simple consent dialog, so only one of the two can be
	 * open at a time.
	 */
	protected AlertDialog mTrackingDialog = null;
	protected AlertDialog mThankYouDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.initializeWithContext(this);

		// Registering makes the onEventMainThread handlers below receive loading events; the
		// unregister in onDestroy is its pair, otherwise the bus would keep a reference to the
		// destroyed activity.
		EventBus.getDefault().register(this);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Open dialogs are dismissed so their windows do not outlive the activity; null entries
		// are dialogs that were never opened or were already closed.
		for (AlertDialog dialog : new AlertDialog[] {mAlertDialog, mTrackingDialog, mThankYouDialog}) {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
		hideLoadingOverlay();
	}

	/**
	 * Event Handling
	 */
	public void onEventMainThread(OnShowLoadingIndicatorEvent event) {
		showLoadingOverlay(event.getTitle(), event.getMessage());
	}

	public void onEventMainThread(OnHideLoadingIndicatorEvent event) {
		hideLoadingOverlay();
	}


	/**
	 * Shows the offline notice at most once per two-minute window. Example: if the last
	 * confirmation was at 10:00, a call at 10:01 is ignored and one at 10:03 opens the alert. The
	 * timestamp only moves when the user taps OK, so an unacknowledged notice does not restart the
	 * window.
	 */
	public void openOfflineDialog(int resourceId) {

		final CustomApplication application = (CustomApplication) getApplication();

		if (DateTime.now().minusMinutes(2).isAfter(application.mLastOfflineDialogShown)) {
			openAlertDialog(R.string.title_info, resourceId, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					application.mLastOfflineDialogShown = DateTime.now();
				}
			});
		}
	}


	/**
	 * Passing 0 as the single format value selects the plain, unformatted message branch in the
	 * full overload.
	 */
	public void openAlertDialog(int title, int text) {
		openAlertDialog(title, text, 0);
	}

	/**
	 * Each vararg is a string resource id whose text is substituted, in order, into the
	 * placeholders of the message.
	 */
	public void openAlertDialog(int title, int text, Integer... formatStrings) {
		openAlertDialog(title, text, null, null, Arrays.asList(formatStrings));
	}

	public void openAlertDialog(int title, int text, DialogInterface.OnClickListener positiveListener, Integer... formatStrings) {
		openAlertDialog(title, text, positiveListener, null, Arrays.asList(formatStrings));
	}

	public void openAlertDialog(int title, int text, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, Integer... formatStrings) {
		openAlertDialog(title, text, positiveListener, negativeListener, Arrays.asList(formatStrings));
	}

	/**
	 * Posts its work to the UI thread, so it may be called from background code. Example: a
	 * message with two %s placeholders and two ids has both placeholders filled with the resolved
	 * strings in list order. An empty list or a first value of 0 skips formatting, and any
	 * remaining values are then ignored. Exceptions while building or showing are logged and
	 * swallowed.
	 */
	public void openAlertDialog(	final int title,
											final int text,
											final DialogInterface.OnClickListener positiveListener,
											final DialogInterface.OnClickListener negativeListener,
											final List<Integer> formatStrings) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// Only one alert exists at a time: the previous one is dismissed and replaced
					// rather than stacked.
					if (mAlertDialog != null) {
						mAlertDialog.dismiss();
						mAlertDialog = null;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(DialogSimpleActivity.this);
					builder.setTitle(title);

					if (formatStrings == null || formatStrings.isEmpty() || formatStrings.get(0) == 0) {
						builder.setMessage(getString(text));
					} else {
						List<String> texts = new ArrayList<>();
						for (int value : formatStrings) {
							texts.add(getString(value));
						}

						builder.setMessage(String.format(getString(text), texts.toArray()));
					}

					// A caller-supplied listener replaces this handler, so in that case
					// mAlertDialog is only reset when the next alert replaces it.
					if (positiveListener == null) {
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								mAlertDialog = null;
							}
						});
					} else {
						builder.setPositiveButton(android.R.string.ok, positiveListener);
					}

					// Not cancelable, so back and outside taps cannot close it; the user has to
					// press a button.
					builder.setCancelable(false);

					if (negativeListener != null) {
						builder.setNegativeButton(android.R.string.cancel, negativeListener);
					}

					// An alert ends any loading state, so the spinner is closed before the alert
					// appears.
					hideLoadingOverlay();

					mAlertDialog = builder.create();
					mAlertDialog.show();

				} catch (Exception e) {
					Log.e(TAG, "Error while opening alert: ", e);
				}

			}
		});
	}

	public void showLoadingOverlay() {
		showLoadingOverlay(R.string.info, R.string.sync_data_title);
	}

	/**
	 * A 0 for either id falls back to the sync defaults, so showLoadingOverlay(0, 0) shows the
	 * sync title and message. If a spinner is already showing, the call is ignored and the first
	 * title and message stay.
	 */
	public void showLoadingOverlay(int title, int message) {
		if (mLoadingDialog != null) {
			return;
		}
		try {
			int titleResId = title == 0 ? R.string.sync_data_title : title;

			int messageResId = message == 0 ? R.string.sync_data_message : message;

			mLoadingDialog = new ProgressDialog(this);
			mLoadingDialog.setTitle(titleResId);
			mLoadingDialog.setMessage(getString(messageResId));
			mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Back may cancel the spinner, but touches outside do not; the cancel listener below
			// clears the field so a later show call is not blocked.
			mLoadingDialog.setCancelable(true);
			mLoadingDialog.setIndeterminate(true);
			mLoadingDialog.setCanceledOnTouchOutside(false);
			mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					// The identity check keeps a cancel from an older spinner from clearing the
					// field that holds a newer one.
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

	/**
	 * Does nothing when no spinner is showing, which is why onDestroy and openAlertDialog can call
	 * it unconditionally.
	 */
	public void hideLoadingOverlay() {
		if (mLoadingDialog == null) {
			return;
		}

		mLoadingDialog.dismiss();
		mLoadingDialog = null;

		Log.d(TAG, "mLoadingDialog hidden");

	}

	/**
	 * Does nothing while a tracking dialog is already open. Accepting records that the dialog was
	 * shown, enables tracking and then shows the thank-you dialog. Refusing records the same flag
	 * but disables tracking and ends the dialog at once.
	 */
	protected void createAdvancedTrackingDialog() {
		if (mTrackingDialog == null) {
			final GlobalSettings settings = GlobalSettings.getInstance(this);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder	.setPositiveButton(R.string.tracking_dialog_accept, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// Accepting records view value 10 with the on label, refusing below records 11
					// with the off label, the same pairs the simple dialog uses.
					TrackingUtils.getTracker(DialogSimpleActivity.this).trackView(	R.string.tracking_view_tracking,
																									10,
																									getString(R.string.tracking_view_tracking_on));

					TrackingUtils.getTracker(DialogSimpleActivity.this).toggleTracking(true);
					settings.trackingDialogDisplayed(true);

					mTrackingDialog.dismiss();
					mTrackingDialog = null;

					// onTrackingAccepted can be overridden; by default it opens the thank-you
					// dialog, which then calls onAfterTrackingDialog.
					onTrackingAccepted();
				}
			})

			.setNegativeButton(R.string.tracking_dialog_refuse, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					TrackingUtils.getTracker(DialogSimpleActivity.this).trackView(	R.string.tracking_view_tracking,
																									11,
																									getString(R.string.tracking_view_tracking_off));

					TrackingUtils.getTracker(DialogSimpleActivity.this).toggleTracking(false);
					settings.trackingDialogDisplayed(true);

					mTrackingDialog.dismiss();
					mTrackingDialog = null;

					onAfterTrackingDialog();
				}
			})

			.setCancelable(false).setTitle(R.string.info)
			.setView(getLayoutInflater().inflate(R.layout.tracking_dialog_advanced, null));

			// This lookup searches the activity's own layout before the dialog exists; the lookup
			// after show() below searches the dialog's inflated view.
			try {
				WebView trackingWebView = ((WebView) findViewById(R.id.trackingContent));

				if (trackingWebView != null) {
					trackingWebView.loadUrl(getString(R.string.tracking_dialog_advanced_text));
				}
			} catch (Exception e) {
				Log.w(TAG, "Error: ", e);
			}

			mTrackingDialog = builder.create();
			mTrackingDialog.show();

			// The dialog's views can only be found after show(), so its content is loaded here
			// rather than before create.
			try {
				WebView webView = ((WebView) mTrackingDialog.findViewById(R.id.trackingContent));

				if (webView != null) {
					webView.loadUrl(getString(R.string.tracking_dialog_advanced_text));
				}
			} catch (Exception e) {
				Log.w(TAG, "Error: ", e);
			}
		}
	}


	/**
	 * Unlike the advanced dialog, this one can be cancelled and has a checkbox; the choice is
	 * stored and applied only when OK is pressed, while cancelling just clears the field.
	 */
	public void createSimpleTrackingDialog() {
		if (mTrackingDialog == null) {
			final GlobalSettings settings = GlobalSettings.getInstance(this);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					try {
						// The checkbox state feeds the stored setting, the tracking event and the
						// tracker toggle: checked maps to 10 and the on label, unchecked to 11 and
						// the off label.
						CheckBox checkTrackingActive = (CheckBox) mTrackingDialog.findViewById(R.id.checkTrackingActive);
						settings.storeTrackingState(checkTrackingActive.isChecked());

						TrackingUtils.getTracker(DialogSimpleActivity.this).trackView(	R.string.tracking_view_tracking,
																										checkTrackingActive.isChecked() ? 10 : 11,
																										getString(checkTrackingActive.isChecked()	? R.string.tracking_view_tracking_on
																																												: R.string.tracking_view_tracking_off));


						TrackingUtils.getTracker(DialogSimpleActivity.this).toggleTracking(checkTrackingActive.isChecked());

						mTrackingDialog.dismiss();
						mTrackingDialog = null;
					} catch (Exception e) {
						Log.w(TAG, "Error: " + e);
					}
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Without this reset, closing by back would leave the field set and block
					// every later tracking dialog.
					mTrackingDialog = null;
				}
			}).setCancelable(true).setTitle(R.string.info)
				.setView(inflater.inflate(R.layout.tracking_dialog_simple, null));


			mTrackingDialog = builder.create();
			mTrackingDialog.show();

			// Seeds the checkbox from the stored setting, so pressing OK without changing it keeps
			// the current choice.
			try {
				((CheckBox) mTrackingDialog.findViewById(R.id.checkTrackingActive)).setChecked(settings.isTrackingEnabled());
				Log.d(TAG, "checked: " + ((CheckBox) mTrackingDialog.findViewById(R.id.checkTrackingActive)).isChecked());

				((WebView) mTrackingDialog.findViewById(R.id.trackingContent)).loadUrl(getString(R.string.tracking_dialog_simple_text));
			} catch (Exception e) {
				Log.w(TAG, "Error: ", e);
			}
		}
	}

	/**
	 * Switches the tracker as soon as the box is clicked, independent of the OK button; its public
	 * (View) signature is the form an XML onClick attribute requires.
	 */
	public void onCheckboxClicked(View view) {
		boolean isChecked = ((CheckBox) view).isChecked();

		TrackingUtils.getTracker(this).toggleTracking(isChecked);
	}

	/**
	 * Subclasses can override this to replace the thank-you step; onAfterTrackingDialog is then
	 * only reached if the override calls it.
	 */
	protected void onTrackingAccepted() {
		createThankYouDialog();
	}

	/**
	 * Guarded by mThankYouDialog, so a second acceptance while one is open only logs a warning.
	 */
	private void createThankYouDialog() {
		if (mThankYouDialog == null) {
			mThankYouDialog = new AlertDialog.Builder(this).setMessage(R.string.tracking_dialog_thankyou_text)
				.setPositiveButton(R.string.tracking_dialog_thankyou_button, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						mThankYouDialog = null;

						onAfterTrackingDialog();
					}
				})

				.setCancelable(false).show();
		} else {
			Log.w(TAG, "Tried to create sync failure dialog despite there already being one");
		}
	}

	/**
	 * Called when the advanced tracking dialog is done: after the thank-you dialog is confirmed,
	 * or right after a refusal.
	 */
	protected void onAfterTrackingDialog() {
		// may be implemented by subclasses
	}

}
