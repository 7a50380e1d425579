package com.branetra.news.utils.cache;

import android.content.Context;

import com.branetra.news.model.Ressort;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

/**
 * Fetches one ressort page (ressorts/{path}, see RessortFetcherTask) and posts an
 * OnRessortFetchedEvent with it, its ressortPath set to the path it was fetched by, or with null
 * when it could not be had. High priority skips a fresh cached copy.
 */
public class RessortFetcherJob extends BaseJob {

    private final String mPath;
    private final int mPosition;
    private final Context mContext;

    public RessortFetcherJob(String path, int priority, Context context) {
        this(path, priority, 0, context);
    }

    /**
     * @param position handed back in the event: the page's place among several fetched at once
     */
    public RessortFetcherJob(String path, int priority, int position, Context context) {
        super(new Params(priority));
        mPath = path;
        mPosition = position;
        mContext = context.getApplicationContext();
    }

    @Override
    public void onRun() throws Throwable {
        Ressort ressort = RessortFetcherTask.RESSORTS.fetch(mContext, mPath, getPriority() == Priority.HIGH);
        if (ressort != null) {
            // the page's own path (a next page's is its nextResultURL), which the screens keep in
            // their RessortState to fetch the same pages again on refresh
            ressort.setRessortPath(mPath);
        }
        EventBus.getDefault().post(new OnRessortFetchedEvent(ressort, mPosition));
    }

    @Override
    protected void onCancel() {
        EventBus.getDefault().post(new OnRessortFetchedEvent(null, mPosition));
    }

    public static class OnRessortFetchedEvent {

        private final Ressort ressort;
        private final int position;

        public OnRessortFetchedEvent(Ressort ressort, int position) {
            this.ressort = ressort;
            this.position = position;
        }

        /**
         * The ressort page, null when fetching failed.
         */
        public Ressort getRessort() {
            return ressort;
        }

        public int getPosition() {
            return position;
        }
    }
}
