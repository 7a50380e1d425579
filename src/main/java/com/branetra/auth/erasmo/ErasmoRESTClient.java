/*
 * Builds one shared Retrofit proxy for the auth service and declares its endpoints. The first
 * getInstance call fixes the base address and the HTTP client, and every later call returns that
 * same proxy, so setting the system property afterwards has no effect. Endpoints typed with
 * ErasmoResult have their replies parsed from XML by the Simple XML converter. The login and
 * openMyAbo endpoints hand back the raw ResponseBody without conversion.
 */
package com.branetra.auth.erasmo;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class ErasmoRESTClient implements AuthUris {

    /**
     * Created lazily by getInstance and null until then.
     */
    private static Erasmo INSTANCE;

    /**
     * Fixed to production (the system property news.erasmo.url overrides it); the stage and test
     * bases are never used by this client.
     */
    public static final String BASE_URL = HAZ_BASE_PROD;

    public interface Erasmo {

        /**
         * A null udid or area is left out of the query string, because Retrofit skips null query
         * values.
         */
        @GET("gui/login")
        Call<ResponseBody> login(@Query("udid") String udid, @Query("area") String area);

        @GET("gui/login")
        Call<ResponseBody> login(@Query("udid") String udid,
                @Query("area") String area,
                @Query("authtoken") String authToken
        );

        @GET("gui/myabo")
        Call<ResponseBody> openMyAbo(@Query("udid") String udid, @Query("authtoken") String authToken);


        /**
         * The five values travel as a url-encoded form body of a POST rather than as query
         * parameters.
         */
        @FormUrlEncoded
        @POST("user/pass")
        Call<ErasmoResult> passIn(
                @Field("productkey") String productId,
                @Field("udid") String userUniqId,
                @Field("authtoken") String authToken,
                @Field("salesmodule") String salesModule,
                @Field("receipt") String receipt);


        @GET("renewAuthtoken")
        Call<ErasmoResult> renewAuthToken(
                @Query("udid") String userUniqId,
                @Query("authtoken") String authToken);

        @FormUrlEncoded
        @POST("authtoken/anonymous")
        Call<ErasmoResult> anonymous(@Field("uuid") String uuid);

        @GET("getProfileIds")
        Call<ErasmoResult> getProfileIds(@Query("udid") String udid, @Query("authtoken") String authToken);

    }

    public static Erasmo getInstance() {
        // The outer check skips the lock once the proxy exists; the inner check stops two threads
        // that passed the outer one together from each building a client.
        if (INSTANCE == null) {
            synchronized (ErasmoRESTClient.class) {
                if (INSTANCE == null) {
                    // Relative endpoint paths resolve against the base, which keeps its trailing
                    // slash, e.g. the production base plus "user/pass" addresses
                    // .../app/user/pass.
                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl(System.getProperty("news.erasmo.url", BASE_URL))
                            .addConverterFactory(SimpleXmlConverterFactory.create())
                            .client(new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                                @Override
                                public Response intercept(Chain chain) throws IOException {
                                    // Runs for every request the client sends, and header()
                                    // replaces any Accept value already set.
                                    Request request = chain.request().newBuilder()
                                            .header("Accept", "application/json").build();
                                    return chain.proceed(request);
                                }
                            }).build())
                            .build();

                    INSTANCE = retrofit.create(Erasmo.class);
                }
            }
        }
        return INSTANCE;
    }

}
