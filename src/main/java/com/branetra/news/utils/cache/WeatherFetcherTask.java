package com.branetra.news.utils.cache;

import android.content.Context;

import com.google.gson.JsonObject;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import retrofit2.Call;

/**
 * Fetches the weather data (weather/{name}, e.g. weather.json) in the background, like
 * MediaCenterFetcherTask. The file is cached under NewsCloudRESTClient.BASE_URL + "/weather/" + name,
 * and the result carries the path of its cache file as "localPath"; null stands for data that could
 * not be had.
 */
public class WeatherFetcherTask extends FetcherTask<JsonObject> {

    private static final CloudJson<JsonObject> WEATHER = new CloudJson<JsonObject>("/weather/", JsonObject.class) {
        @Override
        Call<JsonObject> call(NewsCloudRESTClient.News client, String name, String since) {
            return since == null ? client.getWeather(name) : client.getWeather(name, since);
        }

        @Override
        void setLocalPath(JsonObject weather, String localPath) {
            weather.addProperty("localPath", localPath);
        }
    };

    public WeatherFetcherTask(Context context, Callback<JsonObject> callback) {
        super(context, callback);
    }

    @Override
    protected JsonObject fetch(String name) {
        return WEATHER.fetch(mContext, name, false);
    }
}
