/*
 * Hosts one of two authentication screens in a single-fragment activity. The static launchers
 * store a completion callback in a shared static field and start the activity with an extra that
 * picks the screen. createFragment reads that extra and builds either the subscription fragment or
 * the universal screen fragment for a profile name. Back presses are routed into the fragment's
 * web view, and activity results are re-posted on the default EventBus. Authentication outcomes go
 * to the stored callback, so a launcher must run before onAllowed or onNotAllowed is called.
 */
package com.branetra.auth.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.branetra.auth.Authenticator;
import com.branetra.auth.wksso.WKShop;
import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.utils.WebViewUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;

import de.greenrobot.event.EventBus;

public class AuthActivity extends SingleFragmentActionBarActivity implements Authenticator.OnAuthenticationFinished {

    private static final String TAG = "AuthActivity";

    public static final String SCREEN_TO_OPEN = "SCREEN_TO_OPEN";
    public static final int SCREEN_MY_ABO = 0;
    public static final int SCREEN_UNIVERSAL_SCREEN = 1;

    private static final String EXTRA_PROFILE_NAME = "com.branetra.auth.utils.Consts.EXTRA_PROFILE_NAME";

    /**
     * Static, so every instance shares the callback from the most recent launcher call, and a
     * second launch replaces the first one's callback; onAllowed and onNotAllowed call it
     * directly, so it must be set first.
     */
    private static Authenticator.OnAuthenticationFinished AUTH_CALLBACK;
    private Fragment mTheFragment;

    public interface WebInterface {

        WebView getWebView();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after creation so the activity enters with a slide-in-left and
        // slide-out-right animation.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public static void openUniversalScreen(final Context ctx, int positionId,
                                           Authenticator.OnAuthenticationFinished callback) {

        // With a null context the method returns before storing the callback, so any earlier
        // callback stays in place.
        if (ctx == null) {
            return;
        }
        AUTH_CALLBACK = callback;

        final String profileName;
        String articleProfile = ctx.getResources().getString(R.string.erasmo_profile_article);
        // -1 means no position was given; the article profile is used instead of mapping the
        // position through Authenticator.
        if (positionId == -1) {
            profileName = articleProfile;
        } else {
            profileName = Authenticator.getInstance(ctx).transformPositionIdToAuthId(positionId);
        }

        Intent intent = new Intent(ctx, AuthActivity.class);
        // This launcher accepts any Context, and starting an activity from a non-Activity context
        // requires the new-task flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SCREEN_TO_OPEN, SCREEN_UNIVERSAL_SCREEN);
        intent.putExtra(EXTRA_PROFILE_NAME, profileName);
        ctx.startActivity(intent);

    }

    public static void openMyAboScreen(final Context context,
                                       Authenticator.OnAuthenticationFinished callback) {
        AUTH_CALLBACK = callback;
        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra(SCREEN_TO_OPEN, SCREEN_MY_ABO);
        context.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setTitle(getString(R.string.my_abo_title));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public Fragment createFragment() {

        // A missing extra defaults to the universal screen, and any value other than SCREEN_MY_ABO
        // (for example 1 or 7) also builds UniversalScreenFragment; its profile name is null if
        // that extra was not set.
        int screenToOpen = getIntent().getIntExtra(SCREEN_TO_OPEN, SCREEN_UNIVERSAL_SCREEN);
        if (screenToOpen != SCREEN_MY_ABO) {
            mTheFragment = UniversalScreenFragment.newInstance(getIntent().getStringExtra(EXTRA_PROFILE_NAME));
        } else {
            mTheFragment = MyAboFragment.newInstance();
        }

        return mTheFragment;
    }

    @Override
    public void onBackPressed() {
        // For web fragments, the application's fetchingInProgress flag is cleared first. Without a
        // web view or when offline, the activity closes normally; when online, the page is told
        // through JavaScript to cancel the universal flow instead.
        if (mTheFragment instanceof WebInterface) {

            WebView theWebView = ((WebInterface) mTheFragment).getWebView();
            Log.d(TAG, "onBackPressed(), mWebView is there: " + Boolean.toString(theWebView != null));
            ((CustomApplication) getApplication()).fetchingInProgress.set(false);

            if (theWebView == null || !NetworkUtils.getInstance(AuthActivity.this).isOnline()) {
                super.onBackPressed();
                return;
            }

            if (NetworkUtils.getInstance(AuthActivity.this).isOnline()) {
                Log.d(TAG, "Hardware back button pressed, now calling JavaScript");
                WebViewUtils.evaluateJavascript(theWebView, "emoGUI.action( 'universal.cancel' );");
            } else if (theWebView.canGoBack()) {
                theWebView.goBack();
            } else {
                super.onBackPressed();
            }

        } else if (mTheFragment instanceof WKShop) {
            CustomWebView theWebView = ((WKShop) mTheFragment).getWebView();

            if (theWebView.canGoBack()) {
                theWebView.goBack();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results reach listeners only as this event on the default EventBus, carrying the request
        // code, result code and data intent unchanged.
        EventBus.getDefault().post(new OnActivityResultEvent(requestCode, resultCode, data));
    }

    /**
     * Immutable holder that is built once per result and read through its getters by EventBus
     * subscribers.
     */
    public static class OnActivityResultEvent {

        private final int requestCode;
        private final int resultCode;
        private final Intent data;

        public OnActivityResultEvent(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResultCode() {
            return resultCode;
        }

        public Intent getData() {
            return data;
        }

    }

    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAllowed(Context context) {
        // Forwards the outcome to the callback stored by the last launcher call, passing the
        // caller's context through.
        AUTH_CALLBACK.onAllowed(context);
    }

    @Override
    public void onNotAllowed() {
        AUTH_CALLBACK.onNotAllowed();
    }
}
