package com.branetra.news.utils.cache;

import android.content.Context;

import com.branetra.news.model.MediaCenter;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import retrofit2.Call;

/**
 * Fetches media center pages (media-center/{page}, e.g. media-center_1.json, then each page's
 * nextResultURL) in the background, like ArticleFetcherTask. Each page is cached under
 * NewsCloudRESTClient.BASE_URL + "/media-center/" + page and carries the path of its cache file;
 * null stands for a page that could not be had.
 */
public class MediaCenterFetcherTask extends FetcherTask<MediaCenter> {

    private static final CloudJson<MediaCenter> PAGES = new CloudJson<MediaCenter>("/media-center/", MediaCenter.class) {
        @Override
        Call<MediaCenter> call(NewsCloudRESTClient.News client, String page, String since) {
            return since == null ? client.getMediaCenter(page) : client.getMediaCenter(page, since);
        }

        @Override
        void setLocalPath(MediaCenter mediaCenter, String localPath) {
            mediaCenter.setLocalPath(localPath);
        }
    };

    public interface Callback extends FetcherTask.Callback<MediaCenter> {
    }

    public MediaCenterFetcherTask(Context context, Callback callback) {
        super(context, callback);
    }

    @Override
    protected MediaCenter fetch(String page) {
        return PAGES.fetch(mContext, page, false);
    }
}
