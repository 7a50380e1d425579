/*
 * Shows the login server's page in a WebView and lets that page drive sign-in through a JavaScript
 * bridge named handler. The page URL comes from the wkLoginServer string resource. Each bridge
 * method first checks that the page now loading has the same scheme, host and port, and otherwise
 * answers empty or does nothing. Login clears stored accounts, stores the new credentials and runs
 * the authenticator task, whose callback closes the screen on success; logout clears the accounts
 * and closes it. The fragment is retained, locked to portrait, and saves its URL for recreation.
 */
package com.branetra.auth.wksso;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.branetra.auth.WKSSOSettings;
import com.branetra.auth.WeserKurierAuthenticatorTask;
import com.branetra.auth.utils.MeteredPaywall;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.Constants;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;

public class WKShop extends WebFragment {

    private static final String TAG = "WKShop";
    public static final String ARG_URL = "ARG_URL";
    private String mWebViewURL;
    /**
     * Set on the UI thread when a page starts and read from bridge calls on another thread, hence
     * volatile.
     */
    private volatile String mCurrentPageURL;

    /**
     * The URL argument is set only when the wkLoginServer string resource exists; otherwise the
     * arguments hold no URL.
     */
    public static Fragment newInstance(Context context) {
        final WKShop myFragment = new WKShop();
        Bundle bundle = new Bundle();

        // getIdentifier returns 0 when the app has no string resource of that name.
        int idInteger = context.getResources().getIdentifier("wkLoginServer", "string", context.getPackageName());
        
        if (idInteger != 0) {
            String url = context.getResources().getString(idInteger);
            bundle.putString(ARG_URL, url);
        }
        myFragment.setArguments(bundle);
        
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore the URL on configuration changes
        if (savedInstanceState != null) {
            mWebViewURL = savedInstanceState.getString(ARG_URL);
            mLoadingFailed = false;
        } else {
            // The URL is null when newInstance found no wkLoginServer resource.
            mWebViewURL = getArguments().getString(ARG_URL);
        }
        // The retained fragment survives configuration changes, and mode 1 requests portrait
        // orientation.
        setRetainInstance(true);
        lockScreenRotation(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads again the page the WebView last had, or calls reload() when it has no URL yet.
        String currentURL = mWebView.getUrl();
        if (currentURL != null) {
            mWebView.loadUrl(currentURL);
        } else {
            mWebView.reload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(
                R.layout.fragment_media, container, false);

        mWebView = (CustomWebView)inflatedView.findViewById(R.id.webview);
        initWebView();
        WebSettings webSettings = mWebView.getSettings();
        
        webSettings.setJavaScriptEnabled(true);
        
        // Exposed to page scripts as the handler object. Every method runs the isLoginServerPage
        // check first, so pages from other hosts get empty strings and trigger no login or logout.
        mWebView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public String isLoggedin(){
                // The result is an empty string off the login server, true if the news or epaper
                // profile is allowed, and false otherwise.
                String isLoggedInWK = "";
                if (!isLoginServerPage()) {
                    return isLoggedInWK;
                }
                boolean newsProfileValid = WKSSOSettings.getInstance(getActivity()).isProfileAllowed("news");
                boolean epaperProfileValid = WKSSOSettings.getInstance(getActivity()).isProfileAllowed("epaper");
                if(newsProfileValid || epaperProfileValid){
                    isLoggedInWK = "true";
                } else {
                    isLoggedInWK = "false";
                }
                return isLoggedInWK;
            }
            
            @JavascriptInterface
            public String paywall(){
                // An empty result means either a foreign page or an allowed news profile.
                String quota = "";
                if (!isLoginServerPage()) {
                    return quota;
                }
                boolean newsProfileValid = WKSSOSettings.getInstance(getActivity()).isProfileAllowed("news");
                if(!newsProfileValid){
                    // Empty when the news profile is allowed; otherwise e.g. "3 von 10 ..." with 3
                    // from the paywall size and the limit of 10 allowed articles.
                    quota = Integer.toString(MeteredPaywall.getInstance(getActivity()).size()) + " von " + Integer.toString(Constants.PAYWALL_MAX_ALLOWED_ARTICLES) +" kostenlos zugänglichen Artikeln in den vergangenen 30 Tagen gelesen";
                }
                return quota;
            }
            
            @JavascriptInterface
            public void login(String username, String password){
                if (!isLoginServerPage()) {
                    return;
                }
                logIn(username,password);
            }
            
            @JavascriptInterface
            public void logout(){
                if (!isLoginServerPage()) {
                    return;
                }
                // Bridge calls come on a background thread; the logout works on the views.
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        logOut();
                    }
                });
            }

        }, "handler");

        // Always load the configured login server if available
        int idInteger = this.getActivity().getResources().getIdentifier("wkLoginServer", "string", this.getActivity().getPackageName());
        // The resource wins over a URL restored in onCreate, so the saved URL is only used when
        // the resource is missing.
        if (idInteger != 0) {
            String url = getActivity().getResources().getString(idInteger);;
            mWebViewURL = url;
        }
        mWebView.loadUrl(mWebViewURL);
        
        // Show loading  view on activity
        ((DialogActionBarActivity) getActivity()).showLoadingOverlay();
        
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Updated at the start of every load, so the bridge check follows the page now
                // loading.
                mCurrentPageURL = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // interpret url
                view.loadUrl(url);
                // The URL is loaded in this same WebView, so links never leave the fragment.
                return false;
            }            
        });
        
        return inflatedView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The overlay shown in onCreateView is hidden here, so it covers only view creation, not
        // the page load itself.
        mActivityLoaded = true;
        
        // Hide loading  view on activity
        ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();

        handleTemplateState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate when the fragment is recreated from saved state.
        outState.putString(ARG_URL, mWebViewURL);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initWebView() {
        super.initWebView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Other orientation values leave the action bar as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }
    }
    
    /**
     * Null when no WebView has been set yet.
     */
    public CustomWebView getWebView(){
        if (this.mWebView != null){
            return this.mWebView;
        }
        return null;
    }
    
    private boolean isLoginServerPage() {
        // Both fields are read once into locals, so the checks below use one consistent pair of
        // values.
        String pageURL = mCurrentPageURL;
        String serverURL = mWebViewURL;
        if (pageURL == null || serverURL == null) {
            return false;
        }
        Uri page = Uri.parse(pageURL);
        Uri server = Uri.parse(serverURL);
        return server.getHost() != null
                && server.getHost().equalsIgnoreCase(page.getHost())
                && server.getScheme() != null
                && server.getScheme().equalsIgnoreCase(page.getScheme())
                && server.getPort() == page.getPort();
    }

    private void lockScreenRotation(int mode) {
        // Modes 1 and 2 both request portrait; any other value releases the lock.
        switch (mode) {
            case 1:
                this.getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                this.getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                this.getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

    }
    
    /**
     * Runs on the UI thread via post. It forgets every stored SSO account, reloads the page, then
     * leaves the screen with a back press.
     */
    private void logOut(){
        WKSSOSettings.getInstance(getActivity()).removeAll();
        Toast.makeText(getActivity(), "Sie sind nun ausgeloggt", Toast.LENGTH_LONG).show();
        mWebView.reload();
        getActivity().onBackPressed();;
    }
    
    private void logIn(String username, String password){
        
        // The task may finish after the fragment is detached, so the callback returns early when
        // no activity is attached. On success it closes the screen; on failure it stays.
        WeserKurierAuthenticatorTask.Callback callback = new WeserKurierAuthenticatorTask.Callback(){
            @Override
            public void onResult(boolean result){
                if (getActivity() == null) {
                    return;
                }
                if(result){
                    Toast.makeText(getActivity(), "Sie sind nun eingeloggt", Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();;
                }else{
                    Toast.makeText(getActivity(), "Login fehlgeschlagen", Toast.LENGTH_LONG).show();
                }
            }
        };            
        // remove all current SSO Accounts
        WKSSOSettings.getInstance(getActivity()).removeAll();
        
        // store current account
        WKSSOSettings.getInstance(getActivity()).storeCurrentAccount(username, password);
        
        // refresh account informations
        String articleProfile = getActivity().getResources().getString(R.string.weserkurier_profile_article);
        
        // The article profile name is passed to the task, whose outcome comes back through the
        // callback above. The new credentials are stored before it starts.
        WeserKurierAuthenticatorTask authenticatorTask = new WeserKurierAuthenticatorTask(getActivity(),callback);
        authenticatorTask.execute(articleProfile);
    }
}
