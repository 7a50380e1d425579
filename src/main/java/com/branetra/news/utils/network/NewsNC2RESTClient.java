/*
 * Declares the Retrofit API for the server at CommonUriUtils.getNewscloudServerUri(): flip-view
 * start data, search, push-channel registration and reporter messages. The endpoints use several
 * request encodings: repeated query parameters, url-encoded form fields and multipart parts, each
 * picked by annotation. getInstance lazily builds one shared proxy with a Gson converter and an
 * interceptor that sets Accept: application/json, so callers first get the proxy, then execute or
 * enqueue its Calls.
 */
package com.branetra.news.utils.network;

import com.branetra.news.model.Ressort;
import com.branetra.news.utils.CommonUriUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public class NewsNC2RESTClient {
    private final static String TAG = "NewsRestNC2Client";

    /**
     * volatile makes a thread that skips the lock in getInstance see a fully built proxy, not a
     * half-published one.
     */
    private static volatile News INSTANCE;
    public static final String BASE_URL = CommonUriUtils.getNewscloudServerUri();

    public interface News {
        @POST("flipapi/getflipview")
        Call<ResponseBody> getStartData(@Query("ressortPath") List<String> categories);
        @POST("flipapi/getflipview")
        Call<ResponseBody> getStartData(@Query("ressortPath") List<String> categories, @Query("searchItem") List<String> searchItems);

        @GET("flipapi/reloadSearchItem")
        Call<Ressort> reloadSearchItem(@Query("searchItem") String searchPath);

        @GET("search/searchJSON")
        Call<Ressort> search(@Query("q") String query);

        @GET("pushNotification/pushCategories")
        Call<ResponseBody> getPushChannelsRegisteredFor(@Query("token") String deviceToken);

        /**
         * The fields form an application/x-www-form-urlencoded body; Retrofit leaves out any field
         * whose value is null.
         */
        @FormUrlEncoded
        @POST("pushNotification/addDeviceToPushCategories/")
        Call<String> addDeviceToPushChannel(@Field("categoryNames") String pushChannel, @Field("deviceToken") String deviceToken, @Field("deviceType") String deviceType, @Field("androidId") String androidId);

        /**
         * Same endpoint as the single-channel call, but categoryNames repeats for each element,
         * for example categoryNames=a&categoryNames=b.
         */
        @FormUrlEncoded
        @POST("pushNotification/addDeviceToPushCategories/")
        Call<String> addDeviceToPushChannels(@Field("categoryNames") List<String> pushChannels, @Field("deviceToken") String deviceToken, @Field("deviceType") String deviceType, @Field("androidId") String androidId);

        /**
         * Unlike the add calls, removal sends no androidId field.
         */
        @FormUrlEncoded
        @POST("pushNotification/removeDeviceFromPushCategories/")
        Call<String> removeDeviceFromPushChannel(@Field("categoryNames") String pushChannel, @Field("deviceToken") String deviceToken, @Field("deviceType") String deviceType);

        /**
         * The text parts are RequestBody, so they are sent as plain text and not through the Gson
         * converter as JSON string literals.
         */
        @Multipart
        @POST("mailAPI/send")
        Call<String> sendReporterMessage(@Part("body") RequestBody bodyOfMessage, @Part("telefon") RequestBody telephoneNumber,
                              @Part("email") RequestBody email);

        @Multipart
        @POST("mailAPI/send")
        Call<String> sendReporterMessage(@Part("body") RequestBody bodyOfMessage, @Part("telefon") RequestBody telephoneNumber,
                              @Part("email") RequestBody email, @Part MultipartBody.Part imageToSend);
    }

    /**
     * Same lazy singleton as NewsCloudRESTClient: one shared Retrofit service per process.
     */
    public static News getInstance() {

        if (INSTANCE == null) {
            synchronized (NewsNC2RESTClient.class) {
                if (INSTANCE == null) {
                    Retrofit newsRetroFitRestClient = new Retrofit.Builder()
                            .baseUrl(BASE_URL)
                            .addConverterFactory(GsonConverterFactory.create())
                            .client(new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                                @Override
                                public Response intercept(Chain chain) throws IOException {
                                    Request request = chain.request().newBuilder().header("Accept", "application/json").build();
                                    return chain.proceed(request);
                                }
                            }).build())
                            .build();

                    // Every later getInstance returns this same proxy, so all endpoints share one
                    // OkHttp client and its interceptor.
                    INSTANCE = newsRetroFitRestClient.create(News.class);
                }
            }
        }

        return INSTANCE;
    }
}
