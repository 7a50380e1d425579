package com.branetra.news.utils.cache;

import android.content.Context;

import com.branetra.news.model.Ressort;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import retrofit2.Call;

/**
 * Fetches ressort pages (ressorts/{path}) in the background, like ArticleFetcherTask: a cached copy
 * younger than about five minutes is used without a network call (unless forced), else the server
 * is asked, falling back to the cached copy. Each page is cached under
 * NewsCloudRESTClient.BASE_URL + "/ressorts/" + path and carries the path of its cache file; null
 * stands for a page that could not be had.
 */
public class RessortFetcherTask extends FetcherTask<Ressort> {

    /**
     * The ressort pages; also fetched by RessortFetcherJob.
     */
    static final CloudJson<Ressort> RESSORTS = new CloudJson<Ressort>("/ressorts/", Ressort.class) {
        @Override
        Call<Ressort> call(NewsCloudRESTClient.News client, String path, String since) {
            return since == null ? client.getRessort(path) : client.getRessort(path, since);
        }

        @Override
        void setLocalPath(Ressort ressort, String localPath) {
            ressort.setLocalPath(localPath);
        }
    };

    public interface Callback extends FetcherTask.Callback<Ressort> {
    }

    private final boolean mForceDownload;

    public RessortFetcherTask(Context context, Callback callback, boolean forceDownload) {
        super(context, callback);
        mForceDownload = forceDownload;
    }

    @Override
    protected Ressort fetch(String path) {
        return RESSORTS.fetch(mContext, path, mForceDownload);
    }
}
