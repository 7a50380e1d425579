package com.branetra.auth.wksso;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Client of the Weser-Kurier single sign-on service, which checks a user's credentials for a
 * product and answers in JSON. The base URL is taken from the system property news.wksso.url
 * where set.
 */
public class WKSSORESTClient {

    public static final String BASE_URL = "https://sso.newsportal.example/";

    private static WKSSO INSTANCE;

    public interface WKSSO {

        @FormUrlEncoded
        @POST("isValid")
        Call<WKSSOResult> isValid(@Field("user") String user,
                                  @Field("password") String password,
                                  @Field("product") String product);
    }

    public static synchronized WKSSO getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Retrofit.Builder()
                    .baseUrl(System.getProperty("news.wksso.url", BASE_URL))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(WKSSO.class);
        }
        return INSTANCE;
    }
}
