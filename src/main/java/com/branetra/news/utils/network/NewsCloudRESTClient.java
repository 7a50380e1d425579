/*
 * Declares the read-only Retrofit API for JSON content on the server at
 * CommonUriUtils.getS3ServerURI() and hands out one lazily built implementation. Most endpoints
 * come in two overloads, one adding an If-Modified-Since header so callers can make conditional
 * requests. Methods that return ResponseBody give the raw bytes to the caller, while typed returns
 * are parsed by Gson. getInstance builds a single Retrofit proxy whose OkHttp client asks for JSON
 * on every request, and callers execute or enqueue the Call objects it returns.
 */
package com.branetra.news.utils.network;

import com.google.gson.JsonObject;
import com.branetra.news.model.Article;
import com.branetra.news.model.GalleryContainer;
import com.branetra.news.model.MediaCenter;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.CommonUriUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

public class NewsCloudRESTClient {
    private final static String TAG = "NewsRestCloudClient";

    /**
     * Read once when the class initializes; Retrofit's baseUrl throws if the URL's path does not
     * end in "/", so that failure would appear on the first getInstance.
     */
    public static final String BASE_URL = CommonUriUtils.getS3ServerURI();

    /**
     * Null until the first getInstance call, then shared by all callers.
     */
    private static News INSTANCE;

    public interface News {

        @GET("start/start.json")
        Call<ResponseBody> getStartDataList();
        /**
         * Retrofit leaves out a header whose value is null, so passing null makes this overload
         * act like the one above; a 304 reply counts as unsuccessful, so body() is null for it.
         */
        @GET("start/start.json")
        Call<ResponseBody> getStartDataList(@Header("If-Modified-Since") String ifModifiedSinceHeader);

        @GET("flip/flipView.json")
        Call<ResponseBody> getStartDataFlip();
        @GET("flip/flipView.json")
        Call<ResponseBody> getStartDataFlip(@Header("If-Modified-Since") String ifModifiedSinceHeader);

        @GET("articles/{id}")
        Call<Article> getArticle(@Path("id") String idString);
        @GET("articles/{id}")
        Call<Article> getArticle(@Path("id") String idString, @Header("If-Modified-Since") String ifModifiedSinceHeader);

        /**
         * The value is percent-encoded, so a "/" inside it becomes %2F rather than a path
         * separator; for example "sport.json" requests ressorts/sport.json.
         */
        @GET("ressorts/{path}")
        Call<Ressort> getRessort(@Path("path") String idString);
        @GET("ressorts/{path}")
        Call<Ressort> getRessort(@Path("path") String idString, @Header("If-Modified-Since") String ifModifiedSinceHeader);

        @GET("galleries/{path}")
        Call<ResponseBody> getGallery(@Path("path") String idString);
        @GET("galleries/{path}")
        Call<ResponseBody> getGallery(@Path("path") String idString, @Header("If-Modified-Since") String ifModifiedSinceHeader);

        @GET("media-center/{path}")
        Call<MediaCenter> getMediaCenter(@Path("path") String idString);
        @GET("media-center/{path}")
        Call<MediaCenter> getMediaCenter(@Path("path") String idString, @Header("If-Modified-Since") String ifModifiedSinceHeader);

        @GET("weather/{path}")
        Call<JsonObject> getWeather(@Path("path") String idString);
        @GET("weather/{path}")
        Call<JsonObject> getWeather(@Path("path") String idString, @Header("If-Modified-Since") String ifModifiedSinceHeader);


        @GET("flip/availableFlipRessorts.json")
        Call<List<Ressort>> getAvailableCategories();

        /**
         * The slug is inserted into the file name; for example "abc" requests
         * galleries/gallery_abc.json.
         */
        @GET("galleries/gallery_{nodeId}.json")
        Call<GalleryContainer> getGalleryAsync(@Path("nodeId") String gallerySlug);

        @GET("SUNDOWN")
        Call<ResponseBody> getSundown();
    }

    /**
     * The first null check skips the lock once the proxy exists; the second, inside the lock,
     * keeps two threads that both saw null from building two proxies.
     */
    public static News getInstance() {

        if (INSTANCE == null) {
            synchronized (NewsCloudRESTClient.class) {
                if (INSTANCE == null) {
                    Retrofit newsRetroFitRestClient = new Retrofit.Builder()
                            .baseUrl(BASE_URL)
                            .addConverterFactory(GsonConverterFactory.create())
                            .client(new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                                @Override
                                public Response intercept(Chain chain) throws IOException {
                                    // header() replaces any Accept value already on the request,
                                    // whereas addHeader would add a second one.
                                    Request request = chain.request().newBuilder().header("Accept", "application/json").build();
                                    return chain.proceed(request);
                                }
                            }).build())
                            .build();

                    // create returns a dynamic proxy that turns each News method call into a Call
                    // built from its annotations.
                    INSTANCE = newsRetroFitRestClient.create(News.class);
                }
            }
        }

        return INSTANCE;
    }


}
