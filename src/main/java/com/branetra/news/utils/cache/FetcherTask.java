package com.branetra.news.utils.cache;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the fetcher tasks, like ArticleFetcherTask: each name given to execute() is fetched in
 * the background, and the callback hears of each result (null: it could not be had), then of all.
 */
public abstract class FetcherTask<T> extends AsyncTask<String, T, List<T>> {

    public interface Callback<T> {
        void oneFetched(T fetched);
        void allFetched(List<T> fetched);
    }

    protected final Context mContext;
    private final Callback<T> mCallback;

    protected FetcherTask(Context context, Callback<T> callback) {
        mContext = context.getApplicationContext();
        mCallback = callback;
    }

    protected abstract T fetch(String name);

    @Override
    @SuppressWarnings("unchecked")
    protected List<T> doInBackground(String... names) {
        List<T> result = new ArrayList<>();
        for (String name : names) {
            T fetched = fetch(name);
            publishProgress(fetched);
            result.add(fetched);
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(T... values) {
        mCallback.oneFetched(values[0]);
    }

    @Override
    protected void onPostExecute(List<T> fetched) {
        mCallback.allFetched(fetched);
    }
}
