/*
 * Decides what happens to links opened inside a WebView hosted by a DialogActionBarActivity,
 * instead of always loading them in place. shouldOverrideUrlLoading checks each URL in a fixed
 * order. URLs starting with the app scheme are consumed, and the toggle-tracking command posts an
 * EventBus event. http and https links go to an external viewer through ACTION_VIEW. mailto links
 * become an email intent from createEmailIntent, with the app name and version put in front of the
 * subject. Anything else, and any mailto whose intent fails, falls back to the default WebView
 * handling. Load errors only produce a toast while a video view is open.
 */
package com.branetra.news.utils.network;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.modules.article.events.OnToggleTrackingDialogEvent;
import com.branetra.news.utils.log.Log;

import java.util.List;

import de.greenrobot.event.EventBus;

public class CustomWebViewClient extends WebViewClient {

    private static final String TAG = "CustomWebViewClient";

    /**
     * Used to start intents, read strings and the package manager, and open the tracking dialog;
     * the client keeps it for its whole lifetime.
     */
    private final DialogActionBarActivity mActivity;

    public CustomWebViewClient(DialogActionBarActivity activity) {
        super();
        mActivity = activity;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // A toast appears only if the application flag says a video view is open and the error
        // description contains the marker text; every other error is ignored here.
        if (((CustomApplication) mActivity.getApplication()).isVideoViewOpenNow.get() &&
                description.contains("brightcove")) {
            Toast.makeText(mActivity, R.string.webview_error_video, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "page loading loading status: 'loaded'");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if (!url.contains("Utils.log")) {
            Log.d(TAG, "shouldOverrideUrlLoading() controlling new url: " + url);
        }

        // app protocol-handler links are handled internally and never loaded
        if (url.startsWith("newscopenewsapp")) {
            // Only the toggle-tracking command triggers an action, but every app-scheme URL
            // returns true, so the WebView never tries to load that scheme.
            if (url.contains("TrackCommand.toggleTracking")) {
                EventBus.getDefault().post(new OnToggleTrackingDialogEvent());
            }
            return (true);
        }

        // Both outcomes return true, so web links never load inside this WebView; when no app can
        // take the intent, the failure is only logged.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                mActivity.startActivity(i);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "Error while opening " + url, e);
            }
            return (true);
        } else if (url.contains("newscopenewsapp://TrackCommand.toggleTracking")) {
            this.mActivity.createSimpleTrackingDialog();
            return true;
        } else if (MailTo.isMailTo(url)) {
            try {
                Intent mailIntent = createEmailIntent(Uri.parse(url));
                // The subject is the prefix, then a space and the mailto subject if it is
                // non-empty; for example app name "News", versionName "2.1" and subject "Hi" give
                // "News (Android App Version 2.1) Hi".
                StringBuilder subjectBuilder = new StringBuilder();
                subjectBuilder.append(this.mActivity.getString(R.string.app_name)).append(
                        " (Android App Version ").append(
                        mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName).append(")");
                String intentSubject = mailIntent.getStringExtra(Intent.EXTRA_SUBJECT);
                if (intentSubject != null) {
                    if (!TextUtils.isEmpty(intentSubject)) {
                        subjectBuilder.append(" ").append(intentSubject);
                    }
                }
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectBuilder.toString());
                this.mActivity.startActivity(mailIntent);
                return true;
            } catch (Exception e) {
            }
        }

        // Reached for all other schemes and for mailto links whose package lookup or launch threw,
        // because the empty catch block swallows that exception.
        return (super.shouldOverrideUrlLoading(view, url));
    }

    /**
     * Returns the ACTION_SENDTO intent with the mailto URI when any activity resolves it.
     * Otherwise it parses the mailto into recipient, subject and body, puts them on an ACTION_SEND
     * text/plain intent, and wraps that in a chooser titled "E-Mail", so the caller may get a
     * chooser rather than the send intent.
     */
    public Intent createEmailIntent(Uri mailOrMailto) {
        Intent result;
        Intent checkCallable = new Intent(Intent.ACTION_SENDTO);
        checkCallable.setData(mailOrMailto);
        // With flags 0 the query lists every matching activity; an empty list means no app handles
        // SENDTO for this URI.
        if (!mActivity.getPackageManager().queryIntentActivities(checkCallable, 0).isEmpty()) {
            result = checkCallable;
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            MailTo mt = MailTo.parse(mailOrMailto.toString());

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
            intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
            intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
            result = Intent.createChooser(intent, "E-Mail");
        }
        return result;
    }

    private void startVideo(String videoId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
        List<ResolveInfo> intentActivities =
                mActivity.getPackageManager().queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        if (intentActivities.size() == 0) {
            Log.w(TAG, "Player not supported");
        }

        // NEW_TASK starts the player in its own task rather than on top of this activity's stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }

}
