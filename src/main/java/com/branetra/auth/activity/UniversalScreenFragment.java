/*
 * Hosts a web login page in a CustomWebView and reacts to the page's scheme URLs through
 * mClientCallback. onCreateView configures the WebView and calls loadScreen. loadScreen builds a
 * CustomWebViewClient for the profile name taken from the arguments and loads a URL made from the
 * stored udid and token. After a plain login succeeds, the callback stores the token, requests
 * profile ids over REST and replaces the stored profiles. It then finishes the activity, calling
 * onAllowed first when the requested profile is allowed. The host activity is cast to AuthActivity
 * throughout.
 */
package com.branetra.auth.activity;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.branetra.auth.Authenticator;
import com.branetra.auth.ErasmoSettings;
import com.branetra.auth.erasmo.ErasmoRESTClient;
import com.branetra.auth.erasmo.ErasmoResult;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.utils.network.NetworkUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Set;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UniversalScreenFragment extends BillingFragment implements AuthActivity.WebInterface  {
	private static final String TAG = "UniversalScreenFragment";

	private String mProfileName;
	protected CustomWebViewClient mWebClient;
	protected CustomWebView mWebView;
	/**
	 * Created with the fragment, so each method calls getActivity() only when it is invoked. Only
	 * some of these methods return early when the fragment has no activity.
	 */
	protected CustomWebViewClient.WebCallback mClientCallback = new CustomWebViewClient.WebCallback() {
		@Override
		public void startBilling(String product_key) {
			UniversalScreenFragment.this.startBilling(product_key);
		}

		@Override
		public void fetchProfiles() {
			// Reads the token that storeToken saved just before manageClientStatus calls this
			// method, so that call order must hold.
			final String udid = ErasmoSettings.getInstance(getActivity()).getUdid();
			final String token = ErasmoSettings.getInstance(getActivity())
					.getToken();
			ErasmoRESTClient.getInstance().getProfileIds(udid, token)
			.enqueue(new Callback<ErasmoResult>() {
				@Override
				public void onResponse(@NonNull Call<ErasmoResult> call, @NonNull Response<ErasmoResult> response) {

					// Retrofit gives a null body for unsuccessful responses as well as empty ones.
					// The dialog's button then finishes the activity.
					final ErasmoResult result = response.body();
					if (result == null) {
						if (getActivity() == null) {
							return;
						}
						((AuthActivity) getActivity()).openAlertDialog(R.string.my_abo_title,
								R.string.access_denied_why,
								 new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										UniversalScreenFragment.this.getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												UniversalScreenFragment.this.getActivity().finish();    						
											}
										});
													
									}
									}, R.string.error_auth_erasmo_response_serialization_failed);
					} else {
						Set<String> profiles = result.getProfiles();

						final ErasmoSettings settings = ErasmoSettings
								.getInstance(getActivity());
						// Clearing first makes the stored set match the server's reply instead of
						// adding to earlier profiles.
						settings.removeAllProfiles();
						settings.storeProfiles(profiles);
						if (getActivity() == null) {
							return;
						}
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// An empty profile name, as from MyAboFragment, only finishes the
								// activity. Otherwise an allowed profile triggers onAllowed, shows
								// a toast and finishes. A denied profile shows a dialog that
								// finishes on its button.
								if (TextUtils.isEmpty(mProfileName))
									getActivity().finish();                                 
								else {
									if (settings.isProfileAllowed(mProfileName)) {
										((Authenticator.OnAuthenticationFinished)getActivity()).onAllowed(getActivity().getApplicationContext());
										Toast.makeText(getActivity(),
												"Ihr Abonnement wurde erfolgreich synchronisert...",
												Toast.LENGTH_LONG).show();
										getActivity().finish();  
									} else {
										((AuthActivity) getActivity()).openAlertDialog(
												R.string.my_abo_title,
												R.string.access_denied,
												 new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														UniversalScreenFragment.this.getActivity().runOnUiThread(new Runnable() {
															@Override
															public void run() {
																UniversalScreenFragment.this.getActivity().finish();    						
															}
														});
																	
													}
													});
									}
								}
							}
						});
					}                            
				}

				@Override
				public void onFailure(@NonNull Call<ErasmoResult> call, @NonNull final Throwable e) {
					if (getActivity() == null) {
						return;
					}
					// An IOException means the request did not complete, so an offline dialog is
					// shown and the activity stays. Any other failure shows the serialization
					// detail and finishes on the button.
					if(e instanceof IOException) {
						((AuthActivity) getActivity()).openAlertDialog(R.string.my_abo_title,
								R.string.device_is_offline);
					} else
						((AuthActivity) getActivity()).openAlertDialog(R.string.my_abo_title,
								R.string.access_denied_why, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								UniversalScreenFragment.this.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										UniversalScreenFragment.this.getActivity().finish();    						
									}
								});
											
							}
							}, R.string.error_auth_erasmo_response_serialization_failed);
				}
			});
		}

		@Override
		public boolean isOnline() {
			return NetworkUtils.getInstance(getActivity()).isOnline();
		}

		@Override
		public void hideLoadingOverlay() {
			if (getActivity() == null) {
				return;
			}

			((AuthActivity) getActivity()).hideLoadingOverlay();
		}

		// With exit set, the button finishes the activity; otherwise it only dismisses the dialog.
		// The detail ids are passed on unchanged.
		@Override
		public void failedMessage(final boolean exit, final int title,
				final int message, final Integer... detail_message) {
			((AuthActivity) getActivity()).openAlertDialog(title, message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (exit) 
								getActivity().finish();
							else
								dialog.dismiss();
						}
					}, detail_message);
		}

		@Override
		public void exit() {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getActivity().finish();  				
				}
			});
			      
		}

		@Override
		public void storeToken(String token) {
			ErasmoSettings.getInstance(getActivity()).storeToken(token);
		}

		@Override
		public void storeTmpData(String token, String profileName) {
			// Runs for every succeeded URL before the branch that follows, so exits and logouts
			// also overwrite the temporary token and current profile name.
			ErasmoSettings settings = ErasmoSettings.getInstance(getActivity());
			settings.storeTmpToken(token);
			settings.storeCurrentProfileName(profileName);

		}

		@Override
		public void resetSettings() {
			ErasmoSettings.getInstance(getActivity()).removeAll();
		}

	};

	/**
	 * This argument key must stay identical to the one read in onCreate.
	 */
	public static Fragment newInstance(String profileName) {
		Fragment fragment = new UniversalScreenFragment();
		Bundle arguments = new Bundle();
		arguments.putString("com.branetra.auth.utils.Consts.EXTRA_PROFILE_NAME", profileName);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is non-null for instances made by either newInstance. A missing key
		// yields a null name.
		mProfileName = getArguments().getString("com.branetra.auth.utils.Consts.EXTRA_PROFILE_NAME");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.webview, container, false);
		mWebView = ((CustomWebView) view.findViewById(R.id.webview));

		WebSettings webSettings = mWebView.getSettings();

		// JavaScript is enabled for the web page and form data is not saved. Password saving is
		// switched off only on releases below KitKat.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(false);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			webSettings.setSavePassword(false);

		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Runs after mWebView is assigned, because both loadScreen and its override in
		// MyAboFragment call setWebViewClient on it.
		loadScreen();

		return view;
	}
	
	

	/**
	 * Placeholders are filled in the order udid, profile name as area, then token when one is
	 * stored. Each call installs a fresh client, so the per-URL fields start over.
	 */
	protected void loadScreen() {
		String token = ErasmoSettings.getInstance(getActivity()).getToken();
        final String udid = ErasmoSettings.getInstance(getActivity()).getUdid();
        
		mWebClient = new CustomWebViewClient(mProfileName, mClientCallback);
		mWebView.setWebViewClient(mWebClient);
		if (NetworkUtils.getInstance(getActivity()).isOnline()) {
        String url;
		if(TextUtils.isEmpty(token)){
			url = String.format(URLDecoder.decode(System.getProperty("news.erasmo.gui.url", "https://erasmo.publisher.example/news_app/") + "gui%2Flogin%3Fudid%3D%25s%26area%3D%25s"),
                udid, mProfileName);
		}
		else{
			url = String.format(URLDecoder.decode(System.getProperty("news.erasmo.gui.url", "https://erasmo.publisher.example/news_app/") + "gui%2Flogin%3Fudid%3D%25s%26area%3D%25s%26authtoken%3D%25s"),
                udid, mProfileName, token);
		}

        mWebView.loadUrl(url);
    } else {
    	((AuthActivity)getActivity()).hideLoadingOverlay();
					((AuthActivity) getActivity()).openAlertDialog(
							R.string.my_abo_title,
							R.string.device_is_offline_complete,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Sets mLastOfflineDialogShown on the application object to
									// the current time, then finishes.
									if (getActivity() != null) {
										((CustomApplication) getActivity()
												.getApplication()).mLastOfflineDialogShown = DateTime
												.now();
										getActivity().finish();
									}
								}
							});	
	}
	}

	/**
	 * Gives AuthActivity, through its WebInterface, access to this fragment's WebView.
	 */
	@Override
	public WebView getWebView() {
		return mWebView;
	}
}
