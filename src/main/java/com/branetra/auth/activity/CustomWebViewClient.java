/*
 * Intercepts WebView navigations whose scheme equals ERASMO_PROTOCOL and turns them into host
 * actions through a WebCallback. shouldOverrideUrlLoading sorts each such URL into fields by the
 * keywords it contains. manageClientStatus then reads those fields to pick one callback: billing,
 * settings reset, exit, token storage plus profile fetch, or an error dialog. The fields persist
 * between URLs, so anything the current URL does not set keeps its earlier value.
 */
package com.branetra.auth.activity;

import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branetra.news.R;
import com.branetra.news.utils.log.Log;

public class CustomWebViewClient extends WebViewClient {
	private static final String KEY_TOKEN = "authtoken";

	private static final String KEY_STATUS = "status";
	private static final String KEY_PRODUCT = "productkey";
	private static final String BOUGHT = "bought";
	private static final String ERASMO_PROTOCOL = "erasmo";
	private static final String SELECTED = "selected";
	private static final String LOGOUT = "logout";
	private static final String FAILED = "failed";
	private static final String SUCCEEDED = "succeeded";
	private static final String EXIT = "exit";
	private static final String CANCELED = "canceled";
	private static final String TAG = "CustomWebViewClient";

	/**
	 * Starts empty, so billing waits for a selected URL that carries a key. It is nulled once
	 * billing starts, so a later manageClientStatus run does not start it again.
	 */
	private String mProductKey;

	private String token;

	/**
	 * Keeps its value across URLs that carry no status query parameter.
	 */
	private int status;

	private boolean logout;

	private boolean succeeded;

	private static final int CODE_UNKNOWN = 1;

	private WebCallback mCallback;

	private String profileName;

	private boolean exited;

	public CustomWebViewClient(String profileName, WebCallback callback) {
		super();
		this.profileName = profileName;
		this.mCallback = callback;
		mProductKey = "";
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		Log.e(TAG, "onReceivedError: " + errorCode + ", " + description);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.w(TAG, "erasmo shouldOverride: " + url);

		if (url != null) {
			Uri uri = Uri.parse(url);
			// Returning true keeps the WebView from loading scheme URLs. All other URLs fall
			// through to the default handling, which lets the WebView load them.
			if (ERASMO_PROTOCOL.equals(uri.getScheme())) {
				// Keywords match anywhere in the URL, query included, and the first match wins. A
				// URL containing both succeeded and failed therefore counts as success.
				if (url.contains(SUCCEEDED) || url.contains(BOUGHT)) {
					succeeded = true;
					if (url.contains(LOGOUT))
						logout = true;
				}

				else if (url.contains(EXIT)) {
					succeeded = true;
					exited = true;
					logout = false;
				} else if (url.contains(SELECTED)) {
					String productKey = uri.getQueryParameter(KEY_PRODUCT);
					if (!TextUtils.isEmpty(productKey)) {
						succeeded = true;
						mProductKey = productKey;
						logout = false;
					}
				} else if (url.contains(FAILED)) {
					succeeded = false;
					logout = false;
				} else if (url.contains(CANCELED)) {
					// A cancel only counts as success when the URL contains status=2. Such a URL,
					// with no product key or logout pending, ends in exit through
					// manageClientStatus.
					succeeded = url.contains("status=2");
					exited = true;
					logout = false;
				} else {
					Log.e(TAG, "don't know how to handle " + url);
					succeeded = false;
					// A status query parameter read below overrides this marker. An unknown URL
					// with status=401 therefore ends in the access-denied dialog.
					status = CODE_UNKNOWN;
					logout = false;
				}

				String outStatus = uri.getQueryParameter(KEY_STATUS);
				if (outStatus != null)
					status = Integer.parseInt(outStatus);

				token = uri.getQueryParameter(KEY_TOKEN);
				Log.d(TAG, "succeeded: " + succeeded + ", status: " + status
						+ ", token present: " + (token != null));

				manageClientStatus();

				return true;
			}
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Log.d(TAG, "page finished: " + url);

		if (url.startsWith(ERASMO_PROTOCOL))
			manageClientStatus();

		mCallback.hideLoadingOverlay();

	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend,
			Message resend) {
		Log.d(TAG, "onFormResubmission: resending...");
		// Always resends the form, where the default WebViewClient behaviour is not to resend.
		resend.sendToTarget();
	}

	private void manageClientStatus() {
		Log.w(TAG, "manageClientStatus() started");
		// On success the temporary token and profile name are stored first. Then exactly one
		// branch runs, in priority order: pending product key, logout, exit, plain login.
		if (succeeded) {
			mCallback.storeTmpData(token, profileName);

			// Billing needs a network. When offline, failedMessage gets exit false, so the screen
			// stays open and the key is kept for a later run.
			if (mProductKey != null && !TextUtils.isEmpty(mProductKey)) {
				Log.w(TAG, "manageClientStatus() Product selected: "
						+ mProductKey);
				if (mCallback.isOnline()) {
					mCallback.startBilling(mProductKey);
					mProductKey = null;
				} else
					mCallback.failedMessage(false, R.string.info,
							R.string.device_is_offline);
			} else if (logout) {
				Log.w(TAG, "manageClientStatus() User logged out successful");
				mCallback.resetSettings();
				
			} else if(exited){
				Log.w(TAG, "User has exited my abo screen");
				mCallback.exit();
			} else {
				Log.w(TAG, "manageClientStatus() Login succeeded");
				mCallback.storeToken(token);

				mCallback.fetchProfiles();
			}

		}

		else {

			// A 401 gives a dialog that only dismisses. A 500, CODE_UNKNOWN or any other status
			// gives a dialog with a detail line whose button finishes the activity, as
			// UniversalScreenFragment implements failedMessage.
			if (status == 401) {

				Log.w(TAG, "manageClientStatus() Login failed, denied");
				mCallback.failedMessage(false,
						R.string.my_abo_title, R.string.access_denied);
			} else if (status == 500
					|| status == CODE_UNKNOWN) {
				Log.w(TAG, "manageClientStatus() Login failed, error");
				mCallback.failedMessage(true,
						R.string.my_abo_title,
						R.string.access_denied_why,
						R.string.error_auth_erasmo_server_error);
			} else {
				Log.w(TAG, "manageClientStatus() Unexpected Status: " + status);
				mCallback.failedMessage(
						true,
						R.string.my_abo_title,
						R.string.error_message_why,
						R.string.error_auth_erasmo_unexpected_status);
			}

		}

	}

	public interface WebCallback {

		public void startBilling(String product_key);

		public void fetchProfiles();

		public void failedMessage(boolean exit, int title, int message,
				Integer... detail_message);

		public void exit();

		public void storeToken(String token);

		public void storeTmpData(String token, String profileName);

		public void hideLoadingOverlay();

		public boolean isOnline();
		
		public void resetSettings();

	}

}
