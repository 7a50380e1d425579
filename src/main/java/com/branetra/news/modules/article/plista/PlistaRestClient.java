/*
 * Builds one Retrofit client for the recommendation API and hands it out through the Plista
 * interface. The first getInstance call reads the domain id, API key, article and ad counts and
 * client id from resources and settings. Every request then carries a Basic Authorization header
 * built from the domain id and key, plus a JSON Accept header. Plista.listRecommendations fills in
 * the fixed query values around the given object id and returns an empty list on an I/O failure or
 * a null body.
 */
package com.branetra.news.modules.article.plista;

import android.content.Context;
import android.util.Base64;

import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.model.PlistaRecommendation;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class PlistaRestClient {
    /**
     * domainId fills the path segment, and the other arguments become the clientid, count, adcount
     * and objectid query parameters.
     */
    private interface PlistaInternal {
        @GET("recommendation/{domainId}/app/")
        Call<List<PlistaRecommendation>> listRecommendations(
                @Path("domainId") String domainId,
                @Query("clientid") String clientId,
                @Query("count") String count,
                @Query("adcount") String adCount,
                @Query("objectid") String objectId);
    }

    /**
     * Callers give only the object id, because the constructor binds every other request value.
     */
    public interface Plista {
        List<PlistaRecommendation> listRecommendations(String objectId);
    }

    private static final String API_URL = "https://farm.PLISTA.com/api/";

    /**
     * The constructor sets all three together, and PLISTA is what callers receive.
     */
    private static Plista PLISTA;
    private static PlistaInternal INTERNAL;
    private static PlistaRestClient INSTANCE;

    /**
     * The context from the first call fixes every setting for the rest of the process, and later
     * contexts are ignored.
     */
    public static synchronized Plista getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (PlistaRestClient.class) {
                INSTANCE = new PlistaRestClient(context);
            }
        }

        return PLISTA;
    }

    private PlistaRestClient(Context context) {
        final String uniqueIdentifier = GlobalSettings.getInstance(context).getPlistaId();

        final String domainId = context.getString(R.string.plistaDomainId);
        final String apiKey = context.getString(R.string.plistaApiKey);
        final String articleCount = context.getString(R.string.plistaArticleCount);
        final String adCount = context.getString(R.string.plistaAdCount);

        // The domain id and API key serve as user and password for HTTP Basic auth, joined by a
        // colon and Base64-encoded without line breaks; "d:k" becomes "Basic ZDpr".
        final String userAndPassword = domainId + ":" + apiKey;
        final String encoded = new String(Base64.encode(userAndPassword.getBytes(), Base64.NO_WRAP));

        Interceptor authorizationInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();

                // header() replaces any existing header of the same name instead of adding a
                // second one.
                Request newRequest = originalRequest.newBuilder()
                        .header("Authorization", "Basic " + encoded)
                        .header("Accept", "application/json")
                        .build();

                return chain.proceed(newRequest);
            }
        };

        final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(authorizationInterceptor);
        final OkHttpClient client = httpClient.build();

        // Retrofit resolves the relative path "recommendation/{domainId}/app/" against this base,
        // which must end with a slash. The system property news.plista.url (set by the stub
        // server in tests) overrides it.
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("news.plista.url", API_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();

        INTERNAL = retrofit.create(PlistaInternal.class);

        PLISTA = new Plista() {
            @Override
            public List<PlistaRecommendation> listRecommendations(String objectId) {
                List<PlistaRecommendation> list;

                try {
                    // execute() blocks the calling thread, so this must run off the main thread,
                    // as PlistaLoader does from doInBackground; only IOException is caught here.
                    list = INTERNAL.listRecommendations(domainId, uniqueIdentifier, articleCount, adCount, objectId)
                            .execute().body();
                } catch (IOException e) {
                    // return empty list
                    list = null;
                }

                // Retrofit gives a null body for an unsuccessful response, so callers always get a
                // list, never null.
                return (list == null) ? Collections.<PlistaRecommendation>emptyList() : list;
            }
        };
    }
}
