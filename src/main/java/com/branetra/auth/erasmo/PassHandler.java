/*
 * Sends an in-app purchase to the auth service's pass endpoint and reports the outcome through
 * OnPassCheckedInListener. sendPassToServer uses the given purchase or the one stored in
 * ErasmoSettings, and takes the product ID from its JSON. It packs the purchase data and signature
 * into a receipt and posts them, with the stored udid and token, through the shared Retrofit
 * proxy. Validation failures call the listener at once on the calling thread, while server replies
 * reach it from the Retrofit callback or, for a 200, through a Handler post. callWebServicePost is
 * a separate blocking helper that posts a form on an AsyncTask and polls for the result.
 */
package com.branetra.auth.erasmo;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.branetra.auth.ErasmoSettings;
import com.branetra.auth.utils.billing.Base64;
import com.branetra.auth.utils.billing.Purchase;
import com.branetra.auth.utils.pass.PassResult;
import com.branetra.news.utils.log.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PassHandler {

    private static final String TAG = "PassHandler";


    /**
     * Status Codes from the Server
     */
    public static final int PASS_SENT_AUTH_TOKEN_TOO_OLD = 401;
    public static final int PASS_SENT_SUCCEED = 201;
    public static final int PASS_SENT_NOT_SAVED = 400;
    public static final int PASS_SENT_SERVER_ERROR = 500;
    /* Reported when no purchase data or signature is available */
    public static final int WRONG_PURCHASE_DATA = 600;

    private static final int CONNECTION_TIMEOUT_IN_MILLISECONDS = 10000;
    private static final int SOCKET_TIMEOUT_IN_MILLISECONDS = 30000;

    private static PassHandler instance;
    Context context;

    private PassHandler(Context context) {
        this.context = context;
    }

    /**
     * Creates one shared instance lazily and without locking; the Context from the first call is
     * kept, and later ones are ignored.
     */
    public static PassHandler getInstance(Context context) {
        if (instance == null) {
            instance = new PassHandler(context);
        }
        return instance;
    }

    /**
     * Sends the purchase together with the stored udid and authToken to the server
     * and reports the result to the listener.
     *
     * @param purchaseData purchase data from GooglePlayServices
     */

    public void sendPassToServer(Purchase purchaseData, OnPassCheckedInListener listener) {
        String purchaseDataString = null;
        String signature = null;

        // With no purchase passed in, the saved purchase JSON and signature are used instead.
        if (purchaseData == null) {
            ErasmoSettings erasmoSettings = ErasmoSettings.getInstance(context);
            purchaseDataString = erasmoSettings.getPurchaseData();
            signature = erasmoSettings.getSignature();

            if (purchaseDataString != null) {
                try {
                    // If the saved JSON fails to parse, purchaseData stays null, but the saved
                    // string and signature still drive the rest, so the listener may receive a
                    // null purchase.
                    purchaseData = new Purchase("inapp", purchaseDataString, signature);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            purchaseDataString = purchaseData.getOriginalJson();
            signature = purchaseData.getSignature();
        }


        // Checked after both branches, so a purchase whose JSON or signature is null is also
        // rejected here with status 600.
        if (purchaseDataString == null || signature == null) {
            listener.onPassCheckedIn(new PassResult(WRONG_PURCHASE_DATA, "Purchase null!"), purchaseData);
            return;
        }
        ErasmoSettings erasmoSettings = ErasmoSettings.getInstance(context);

        String userUniqId = erasmoSettings.getUdid();
        String authToken = erasmoSettings.getToken();

        String prodId = "";
        try {
            final JSONObject obj = new JSONObject(purchaseDataString);
            // Only a purchase whose purchaseState is 0 yields a product ID; a missing field,
            // another state such as 1, or unparsable JSON leaves prodId empty.
            if (obj.has("purchaseState") && obj.getInt("purchaseState") == 0) {
                prodId = obj.getString("productId");
            }
        } catch (final JSONException e) {
            Log.e(TAG, "Parsing error:", e);
        }
        // Reported with 400, the same value as PASS_SENT_NOT_SAVED.
        if (TextUtils.isEmpty(prodId)) {
            listener.onPassCheckedIn(new PassResult(400, "SKU empty!"), purchaseData);
            return;
        }

        String receipt = createReceipt(purchaseDataString, signature);

        // The anonymous callback needs an effectively final reference, and purchaseData may have
        // been reassigned above.
        final Purchase finalPurchase = purchaseData;

        // "androidmp" goes in the salesmodule field; a null udid or token makes Retrofit leave
        // that form field out.
        Call<ErasmoResult> sendPass = ErasmoRESTClient.getInstance()
                .passIn(prodId, userUniqId, authToken, "androidmp", receipt);
        sendPass.enqueue(new Callback<ErasmoResult>() {
            @Override
            public void onResponse(Call<ErasmoResult> call, final Response<ErasmoResult> response) {
                // Only HTTP 200 goes on to read the body; any other code is passed through as the
                // PassResult status.
                if (response.code() != 200) {
                    Log.w(TAG, "Error while pass check in: status: " + response.code());
                    listener.onPassCheckedIn(new PassResult(response.code(), "Unexpected Error! server status"), finalPurchase);
                    return;
                }

                // Created on the callback thread, so its posts run there; with Retrofit on
                // Android, that is the main thread.
                Handler handler = new Handler();

                // Reading the body is blocking I/O, so it runs on a new thread instead of the
                // callback thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ResponseBody responseBody = response.raw().body();
                        String content = null;
                        try {
                            content = responseBody.string();
                        } catch (Exception e) {
                            Log.w(TAG, "Error while reading " + response.raw().request().url());
                        }
                        final PassResult passResult = new PassResult(response.code(), content);
                        passResult.setResponse(response);
                        // Hands the result back to the Handler's thread before the listener is
                        // called.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPassCheckedIn(passResult, finalPurchase);
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onFailure(Call<ErasmoResult> call, Throwable t) {
                Log.w(TAG, "Error while pass check in! network error = " + (t instanceof IOException), t);
                // Network and conversion failures alike are reported with status -1.
                listener.onPassCheckedIn(new PassResult(-1, "Unexpected Error! server status"), finalPurchase);
            }
        });
    }

    /**
     * Blocks the calling thread for up to about 6 s (30 x 200 ms); never call it on the main
     * thread. Returns a null map if the task has not finished by then.
     */
    public Map<String, String> callWebServicePost(String baseUrl, final Map<String, String> postDataMap) {

        Log.d(TAG, "callWebServicePost started. URL: " + baseUrl);

        CallWebServicePostTask callWebServicePostTask = new CallWebServicePostTask();

        callWebServicePostTask.setArgs(baseUrl, postDataMap);
        // execute() runs doInBackground on a background thread while this thread polls the flag
        // below.
        callWebServicePostTask.execute();

        int timeCount = 0;

        // wait up to 30 x 200 ms for the background task
        while (!callWebServicePostTask.mResultReady && timeCount < 30) {
            try {
                Thread.sleep(200);
                ++timeCount;
            } catch (InterruptedException ex) {
            }
        }

        // mResultMap is written before the volatile mResultReady flag is set, so once the flag
        // reads true, the map's contents are visible here.
        return callWebServicePostTask.mResultMap;
    }

    private class CallWebServicePostTask extends AsyncTask<Void, Void, Boolean> {
        private String mBaseUrl;
        private Map<String, String> mArgs;
        // Each call waits for and reads its own task's result only.
        private volatile boolean mResultReady;
        /**
         * Holds RESPONSE_BODY and STATUS_CODE, e.g. "201"; it has no synchronisation of its own
         * and relies on the volatile flag.
         */
        private Map<String, String> mResultMap;

        public void setArgs(String baseUrl, final Map<String, String> args) {
            mBaseUrl = baseUrl;
            mArgs = args;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d(TAG, "mArgs: " + mArgs);
            try {
                // A new client is built for each task, with 10 s connect and 30 s read timeouts.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(CONNECTION_TIMEOUT_IN_MILLISECONDS, TimeUnit.MILLISECONDS)
                        .readTimeout(SOCKET_TIMEOUT_IN_MILLISECONDS, TimeUnit.MILLISECONDS)
                        .build();
                FormBody.Builder builder = new FormBody.Builder();
                Set<String> keySet = mArgs.keySet();
                for (String key : keySet) {
                    String value = mArgs.get(key);
                    // Pairs whose key or value is empty or null are dropped, e.g. {a="", b="1"}
                    // posts only b=1.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        builder.add(key, value);
                    }
                }

                FormBody body = builder.build();

                Log.d(TAG, "baseUrl: " + mBaseUrl);

                okhttp3.Response response = client.newCall(
                        new Request.Builder()
                                .url(mBaseUrl)
                                .post(body)
                                .build()
                ).execute();

                ResponseBody responseBody = response.body();
                // Stays empty when the response has no body.
                String responseString = "";

                if (responseBody != null) {
                    responseString = responseBody.string();

                    Log.d(TAG, "response body: " + responseString);
                }

                // Only set on success; after an exception the map stays null.
                mResultMap = new HashMap<>();

                mResultMap.put("RESPONSE_BODY", responseString);
                // Error statuses are stored like any other, so the caller must check STATUS_CODE
                // itself.
                mResultMap.put("STATUS_CODE", Integer.toString(response.code()));
            } catch (Exception e) {
                Log.e(TAG, "", e);
                return false;
            } finally {
                // Set in finally, so the polling loop stops early after both success and an
                // exception.
                mResultReady = true;
            }

            return false;
        }
    }


    public interface OnPassCheckedInListener {
        void onPassCheckedIn(PassResult passResult, Purchase purchase);
    }

    /**
     * Joins the web-safe Base64 of the purchase JSON and of the signature with a semicolon;
     * getBytes uses the platform default charset.
     */
    private String createReceipt(String purchaseDataString, String signature) {
        String receipt = Base64.encodeWebSafe(purchaseDataString.getBytes(), true) + ";" +
                Base64.encodeWebSafe(signature.getBytes(), true);
        return receipt;
    }


}
