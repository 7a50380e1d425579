/*
 * Opens the subscription web screen for the device instead of the login page. It reuses the
 * parent's WebView setup and callback but builds its own client and URL in loadScreen. When
 * offline it shows an alert whose button finishes the activity.
 */
package com.branetra.auth.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.branetra.auth.ErasmoSettings;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.utils.network.NetworkUtils;

import java.net.URLDecoder;

public class MyAboFragment extends UniversalScreenFragment {
	public static Fragment newInstance() {
    	Fragment fragment = new MyAboFragment();
    	// An empty Bundle still satisfies the parent's onCreate, which then reads a null profile
    	// name. A later fetchProfiles therefore just finishes the activity.
    	Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }
	
	@Override
	protected void loadScreen(){
		((DialogActionBarActivity) getActivity())
		.showLoadingOverlay(R.string.sync_settings_title,
				R.string.sync_settings_message);
		// The empty profile name is what storeTmpData saves for this screen.
		mWebClient = new CustomWebViewClient("", mClientCallback);
		mWebView.setWebViewClient(mWebClient);
		
		String udid = ErasmoSettings.getInstance(getActivity()).getUdid();
        String token = ErasmoSettings.getInstance(getActivity()).getToken();
        
        
    	if (NetworkUtils.getInstance(getActivity()).isOnline()) {

        String url;
        // Without a stored token the URL carries only the udid. Otherwise the decoded placeholders
        // take the token first and the udid second.
        if(TextUtils.isEmpty(token)){
        	url = String.format(URLDecoder.decode(System.getProperty("news.erasmo.gui.url", "https://erasmo.publisher.example/news_app/") + "gui%2Fmyabo%3Fudid%3D%25s"),
                    udid);
        }
		else{
			url = String.format(URLDecoder.decode(System.getProperty("news.erasmo.gui.url", "https://erasmo.publisher.example/news_app/") + "gui%2Fmyabo%3Fauthtoken%3D%25s%26udid%3D%25s"),
                token, udid);
		}

        mWebView.loadUrl(url);
    	}else{
			
			((DialogActionBarActivity)getActivity()).hideLoadingOverlay();
 			((DialogActionBarActivity)getActivity()).openAlertDialog(R.string.my_abo_title, R.string.device_is_offline, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getActivity().finish();    						
						}
					});
								
				}
				});
 	}
	
   
	}
	}
