package com.branetra.news.utils.cache;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

/**
 * Base of the app's jobs: a job that fails is not run again, so onCancel follows at once and its
 * listeners hear of the failure.
 */
public abstract class BaseJob extends Job {

    protected BaseJob(Params params) {
        super(params);
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
