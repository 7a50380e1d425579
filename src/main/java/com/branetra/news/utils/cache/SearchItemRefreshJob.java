/*
 * Reloads one named search item through NewsNC2RESTClient, marks it as a topic and posts it as an
 * OnRessortFetchedEvent with 0 on the default EventBus. The event is posted even when the reload
 * failed, so listeners must handle a null Ressort.
 */
package com.branetra.news.utils.cache;

import com.branetra.news.model.Ressort;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsNC2RESTClient;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

public class SearchItemRefreshJob extends BaseJob {

    private static final String TAG = "SearchItemRefreshJob";

    private final String mName;

    public SearchItemRefreshJob(final String name) {
        super(new Params(Priority.HIGH));
        mName = name;
    }

    @Override
    public void onRun() throws Throwable {
        final Ressort ressort = getRessort();
        EventBus.getDefault().post(new RessortFetcherJob.OnRessortFetchedEvent(ressort, 0));
    }

    private Ressort getRessort() {
        Ressort ressort = null;
        try {
            // Any exception from the call or from reading the body is caught and logged. The
            // result then stays null instead of failing the job.
            ressort = NewsNC2RESTClient.getInstance().reloadSearchItem(mName).execute().body();
        } catch (final Exception e) {
            Log.w(TAG, "Error while reloading search item " + mName);
        }
        if(ressort != null) { // a reloaded search item is tagged as topic again
            ressort.setTopic(true);
        }
        return ressort;
    }

}
