/*
 * Shows a username and password form prefilled from WKSSOSettings, with a line stating which of
 * the news and epaper profiles the stored account may read. Log in clears the settings, stores the
 * typed credentials and runs the authenticator task for the article profile. The task's callback
 * re-enables the button, refreshes the message and leaves the screen on success. Log out clears
 * the settings and both fields, then refreshes the message.
 */
package com.branetra.auth.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.branetra.auth.WKSSOSettings;
import com.branetra.auth.WeserKurierAuthenticatorTask;
import com.branetra.news.R;
import com.branetra.news.modules.tracking.TrackingUtils;

public class WKLoginFragment extends Fragment {
	public static final String TAG = "WKLoginFragment";
	public static Fragment newInstance() {
		return new WKLoginFragment();
	}
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View result = inflater.inflate(R.layout.fragment_wklogin, container,
				false);
		String userName = WKSSOSettings.getInstance(getActivity()).getUsername();
		TextView userNameTV = (TextView) result.findViewById(R.id.userName);
		userNameTV.setText(userName);
		String password = WKSSOSettings.getInstance(getActivity()).getPassword();
		TextView passwordTV = (TextView) result.findViewById(R.id.password);
		passwordTV.setText(password);
		
		// Must be assigned before displayLoginMessage, which writes to this field.
		mLoginMessageTextView = (TextView) result.findViewById(R.id.loginStateTextView);
		displayLoginMessage(result);

		mLoginButton = (Button) result.findViewById(R.id.logIn);
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logIn();
			}
		});
		
		mLogoutButton = (Button)result.findViewById(R.id.logOut);
		mLogoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logOut();
				Toast.makeText(getActivity(), R.string.sso_logout,
						Toast.LENGTH_SHORT).show();
				                                 
			}
		});
		
		TrackingUtils.getTracker(getActivity()).trackView(R.string.tracking_event_label_login);
		
		return result;
	}
	
	/**
	 * The settings are cleared before the message is refreshed, so the message reflects the
	 * emptied account.
	 */
	private void logOut(){
		WKSSOSettings.getInstance(getActivity()).removeAll();
		WKSSOSettings.getInstance(getActivity()).getUsername();
		TextView userNameTV = (TextView)(getView()).findViewById(R.id.userName);
		userNameTV.setText(null);
		WKSSOSettings.getInstance(getActivity()).getPassword();
		TextView passwordTV = (TextView) (getView()).findViewById(R.id.password);
		passwordTV.setText(null);
		displayLoginMessage(getView());
	}
	
	private void logIn(){
		// Hides the message, shows the progress bar and disables the button until the callback
		// restores them, so the button cannot start a second login in the meantime.
		mLoginMessageTextView.setVisibility(View.GONE);
		getView().findViewById(R.id.loginProgressBar).setVisibility(View.VISIBLE);
		mLoginButton.setEnabled(false);
		WeserKurierAuthenticatorTask.Callback callback = new WeserKurierAuthenticatorTask.Callback() {

			@Override
			public void onResult(boolean success) {
				// The task may finish after the view is destroyed; in that case nothing is
				// updated.
				if (getView() == null) {
					return;
				}
				displayLoginMessage(getView());
				mLoginButton.setEnabled(true);
				mLoginMessageTextView.setVisibility(View.VISIBLE);
				getView().findViewById(R.id.loginProgressBar).setVisibility(
						View.GONE);
				if (success) {
					// Success leaves the screen as if back were pressed.
					getActivity().onBackPressed();
				}

			}
		};

		// Clears the stored settings, then saves the typed credentials before the task starts.
		WKSSOSettings.getInstance(getActivity()).removeAll();
		String username = ((EditText) getView().findViewById(R.id.userName))
				.getText().toString();
		String password = ((EditText) getView().findViewById(R.id.password))
				.getText().toString();
		WKSSOSettings.getInstance(this.getActivity()).storeCurrentAccount(
				username, password);		
		String articleProfile = this.getActivity().getResources().getString(R.string.weserkurier_profile_article);
		WeserKurierAuthenticatorTask task = new WeserKurierAuthenticatorTask(getActivity(), callback);

		task.execute(articleProfile);
	}
	
	/**
	 * Reads the news and epaper flags to build the message. Both allowed gives the sso_you_may_use
	 * text followed by " Nachrichten, E-Paper", news only drops the E-Paper part, and neither
	 * gives missing_login. The free-article line is hidden in every case.
	 */
	private void displayLoginMessage(View view){
		final WKSSOSettings wksettings = WKSSOSettings.getInstance(getActivity());
		boolean allowedToReadNews = wksettings.isProfileAllowed("news");
		boolean allowedToReadEpaper = wksettings.isProfileAllowed("epaper");

		String text = "";
		if (allowedToReadEpaper || allowedToReadNews) {
			text += getString(R.string.sso_you_may_use);
			if (allowedToReadNews) {
				text += " Nachrichten";
			}
			if (allowedToReadEpaper) {
				text += ", E-Paper";
			}
		} else {
			text = getString(R.string.missing_login);
		}
		((TextView)view.findViewById(R.id.freeArticleTextView)).setVisibility(View.GONE);
		mLoginMessageTextView.setText(text);
	}

	/**
	 * Declared here but assigned in onCreateView, so logIn and displayLoginMessage depend on that
	 * having run.
	 */
	private TextView mLoginMessageTextView;
	private Button mLoginButton;
	private Button mLogoutButton;
}
