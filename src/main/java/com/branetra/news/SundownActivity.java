/*
 * Checks a sundown endpoint in the background and shows a screen that sends the user to another
 * app's store listing. check() queues a high-priority CheckerJob on the application's job manager.
 * The job calls the REST client's sundown request and posts an OnCompleteEvent on the default
 * EventBus saying whether the response was successful. Cancelling the job posts an event carrying
 * false. The activity itself only inflates its layout and handles the button.
 */
package com.branetra.news;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.branetra.news.utils.cache.BaseJob;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.network.NewsCloudRESTClient;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

public class SundownActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sundown);
    }

    /**
     * Public with a single View parameter, the form an XML onClick attribute needs; the listing's
     * package name comes from a string resource.
     */
    public void onPrimaryAction(final View view) {

        final Uri appUri = Uri.parse("https://play.google.com/store/apps/details?id=" + getString(R.string.sundown_new_app_package_name));
        final Intent intent = new Intent(Intent.ACTION_VIEW, appUri);
        // Pinning the intent to the com.android.vending package opens the store app rather than a
        // browser or app chooser.
        intent.setPackage("com.android.vending");
        startActivity(intent);
    }

    public static void check() {
        CustomApplication.getInstance().getJobManager().addJobInBackground(new CheckerJob(new Params(Priority.HIGH)));
    }

    static class CheckerJob extends BaseJob {

        protected CheckerJob(final Params params) {
            super(params);
        }

        private void complete(final boolean isSundownActive) {
            final OnCompleteEvent event = new OnCompleteEvent(isSundownActive);
            EventBus.getDefault().post(event);
        }

        @Override
        public void onRun() throws Throwable {

            // execute() runs the request synchronously on the job's worker thread, so onRun blocks
            // until the response arrives. An unsuccessful HTTP response yields an event with
            // false. An exception from the call leaves onRun without posting anything.
            complete(NewsCloudRESTClient.getInstance().getSundown().execute().isSuccessful());
        }

        @Override
        protected void onCancel() {
            complete(false);
        }

        static class OnCompleteEvent {

            public final boolean isSundownActive;

            OnCompleteEvent(final boolean isSundownActive) {
                this.isSundownActive = isSundownActive;
            }
        }
    }
}
