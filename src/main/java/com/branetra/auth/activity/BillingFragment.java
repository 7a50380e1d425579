/*
 * Runs an in-app purchase from setup through server check-in, consumption and order tracking, and
 * shows every failure as an alert dialog on the host DialogActionBarActivity. initBillingHelper
 * sets up IabHelper and then re-sends any owned purchases to the pass check-in. startBilling
 * stores a developer payload and the chosen SKU in ErasmoSettings and launches the purchase flow.
 * The purchase result comes back through onActivityResult or an EventBus event and reaches
 * mPurchaseFinishedListener, which checks the purchase and sends it to PassHandler. A 201 check-in
 * leads to consumption and then tracking; a 401 leads to token renewal, which shares
 * mRenewedCounter and mPurchase across its asynchronous callbacks.
 */
package com.branetra.auth.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.branetra.auth.ErasmoSettings;
import com.branetra.auth.erasmo.ErasmoRESTClient;
import com.branetra.auth.erasmo.ErasmoResult;
import com.branetra.auth.erasmo.PassHandler;
import com.branetra.auth.utils.JsonParser;
import com.branetra.auth.utils.billing.IabHelper;
import com.branetra.auth.utils.billing.IabResult;
import com.branetra.auth.utils.billing.Inventory;
import com.branetra.auth.utils.billing.MiscUtils;
import com.branetra.auth.utils.billing.Purchase;
import com.branetra.auth.utils.pass.PassResult;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import retrofit2.Callback;

/**
 * Every dialog call casts getActivity() to DialogActionBarActivity, so this fragment must be
 * hosted by an activity of that type.
 */
public class BillingFragment extends Fragment {
    private static final String TAG = "BillingFragment";
    /**
     * Passed to launchPurchaseFlow; the helper uses it in handleActivityResult to recognise the
     * purchase result.
     */
    public static final int REQUEST_CODE = 10001;

    /**
     * Replaced on each initBillingHelper call, so retry dialogs and listeners always act on the
     * latest instance.
     */
    private IabHelper mHelper;

    private String mBase64EncodedPublicKey;
    private ErasmoSettings mErasmoSettings;
    /**
     * Static, so the value outlives this fragment instance; startBilling resets it to true, and
     * the owned-SKU loop in mGotInventoryInitListener stops when it is false.
     */
    private static boolean RETRY_CHECK_IN_PASS = true;
    /**
     * Keeps the purchase that got a 401 so the Retrofit token callbacks, which only receive the
     * HTTP response, can send it to check-in again.
     */
    private Purchase mPurchase;

    /**
     * Sets an empty argument bundle; the fragment reads no arguments.
     */
    public static Fragment newInstance() {
        Fragment fragment = new BillingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared settings store for the payload, selected SKU, tokens and billing data that the
        // listeners below read and write.
        mErasmoSettings = ErasmoSettings
                .getInstance(getActivity());
        mPurchase = null;
        // Setup is asynchronous, so a purchase started before setup finishes reaches a helper that
        // is not ready yet; that failure is caught in startBilling.
        initBillingHelper();
        // Registration lets onEvent receive activity results forwarded by AuthActivity; onDestroy
        // unregisters so the bus does not hold this fragment after it is destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /*
     * ============================================================ PURCHASE
     * ============================================================
     */

    /**
     * @param skuType
     *            the SKU to purchase
     */
    void startBilling(String skuType) {
        DialogActionBarActivity activity = (DialogActionBarActivity) getActivity();
        // Stops before any state is stored when the device is offline, so no payload or SKU is
        // left from an attempt that never started.
        if (!NetworkUtils.getInstance(getActivity()).isOnline()) {
            activity.openAlertDialog(R.string.info, R.string.device_is_offline);
            return;
        }
        // Each new purchase resets the check-in loop flag and the renewal counter, giving it its
        // own three renewal tries.
        RETRY_CHECK_IN_PASS = true;
        mRenewedCounter.set(0);

        // Fallback payload; it is kept if any step of the timestamp-based payload below throws.
        String payload = UUID.randomUUID().toString();
        try {
            // Builds the payload as the current ISO-8601 timestamp with milliseconds and zone,
            // joined by a dot with the seed array, URL-encoded as UTF-8.
            DateTimeFormatter formatter = ISODateTimeFormat
                    .dateTime();

            byte[] random = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
            SecureRandom.getInstance("SHA1PRNG").nextBytes(random);
            byte[] seed = SecureRandom.getSeed(128);

            String date = formatter.print(DateTime.now());
            payload = URLEncoder.encode(date+"."+seed, "UTF-8");

        } catch (NoSuchAlgorithmException e) {
            Log.w(TAG, "Error when creating seed");
        }catch (Exception e){
            Log.w(TAG, "Error: ", e);
        }

        // Payload and SKU are stored before the flow starts because mPurchaseFinishedListener
        // compares the returned purchase against both.
        try {
            ErasmoSettings erasmoSettings = ErasmoSettings
                    .getInstance(getActivity());
            erasmoSettings.storeCurrentPayload(payload);
            erasmoSettings.storeSelectedSKU(skuType);

            mHelper.launchPurchaseFlow(getActivity(), skuType, REQUEST_CODE, mPurchaseFinishedListener, payload);

        } catch (Exception e) {
            Log.w(TAG, "Error: ", e);
            // The retry button rebuilds the helper, which also re-queries owned purchases once
            // setup succeeds.
            activity.openAlertDialog(R.string.error_title,
                    R.string.error_message_why_initial_retry,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            initBillingHelper();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        }
                    },
                    R.string.error_auth_billing_start_failed);
        }
    }
    /*
     * ============================================================
     * CONSUMPTION (end of LIFECYCLE of Purchase)
     * ============================================================
     */


    IabHelper.QueryInventoryFinishedListener mGotInventoryTrackListener = new IabHelper.QueryInventoryFinishedListener() {
        // Final step after a successful consumption: records the order for ecommerce tracking and
        // then finishes the activity on every path, success or failure.
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                Log.w(TAG, "Failed to query inventory: " + result);
                // On a failed query the tracking flag is set to true, so the order can be tracked
                // later.
                mErasmoSettings.needToBeTracked(true);
                getActivity().finish();
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // The stored purchase JSON, written by storeBillingData in mPurchaseFinishedListener,
            // tells which SKU to look up in the inventory.
            String purchaseData = mErasmoSettings.getPurchaseData();
            if(TextUtils.isEmpty(purchaseData)){
                Log.w(TAG, "No purchase data locally - cannot track!");
                mErasmoSettings.needToBeTracked(false);
            } else{
                // Reads the productId key from that JSON; an empty or missing value skips tracking
                // but still finishes the activity.
                String sku = JsonParser.getPurchaseInfoByKey(purchaseData, "productId");
                if(sku == null || TextUtils.isEmpty(sku)){
                    Log.w(TAG, "sku empty!");
                } else{
                    Purchase purchase = inventory.getPurchase(sku);
                    TrackingUtils.getTracker(getActivity())
                            .trackEcommerceEvent(JsonParser.getCompleteOrderData(purchase, inventory.getSkuDetails(sku)));
                    // Billing data is removed only when isTrackedOrTrackingDisabled returns false;
                    // otherwise it is kept.
                    if(!mErasmoSettings.isTrackedOrTrackingDisabled()){
                        mErasmoSettings.removeBillingData();
                    }
                }
            }

            getActivity().finish();
        }
    };

    /**
     * Called after a successful check-in asks the helper to consume the purchase; success moves on
     * to tracking, failure offers a retry.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase
                    + ", result: " + result);

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                Toast.makeText(getActivity(), "Ihr Abonnement ist nun aktiviert", Toast.LENGTH_SHORT).show();

                // Queries the inventory again so mGotInventoryTrackListener can read the SKU
                // details for the tracking event.
                mHelper.queryInventoryAsync(mGotInventoryTrackListener);
            } else {

                Log.e(TAG, "Error while consuming: " + result);

                // Retry button: with no purchase it re-queries the inventory through the init
                // listener, which re-sends owned purchases to check-in; with a purchase it
                // consumes again and shows a loading overlay while that runs. The other button
                // finishes the activity.
                DialogActionBarActivity dialogActionBarActivity = (DialogActionBarActivity) getActivity();
                dialogActionBarActivity.openAlertDialog(R.string.error_title, R.string.purchase_not_succeed_message_why,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (purchase == null) {
                                    mHelper.queryInventoryAsync(mGotInventoryInitListener);
                                } else {
                                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                                }
                                dialog.dismiss();
                                DialogActionBarActivity dialogActionBarActivity = (DialogActionBarActivity) getActivity();
                                dialogActionBarActivity.showLoadingOverlay(
                                        R.string.my_abo_title,
                                        R.string.sync_purchase_message);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getActivity().finish();
                                    }
                                });
                            }
                        },
                        R.string.error_auth_consumtion_failed);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * Delivered by EventBus while the fragment is registered; passes the result on unchanged so
     * both routes share one handler.
     */
    public void onEvent(AuthActivity.OnActivityResultEvent event) {
        this.onActivityResult(event.getRequestCode(), event.getResultCode(),
                event.getData());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResultEvent(requestCode, resultCode, data);
    }

    /**
     * Hides any loading overlay first, then lets IabHelper claim the result; only results it does
     * not handle reach the Fragment superclass.
     */
    private void onActivityResultEvent(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
                + data);
        ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /*
     * ============================================================ HELPER
     * ============================================================
     */


    // Listener that's called when we finish querying the items we currently
    // own and re-sends them to the pass check in
    IabHelper.QueryInventoryFinishedListener mGotInventoryInitListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after setup and after an "already owned" failure; each owned "inapp" SKU is one
        // that has not been consumed yet, so its purchase is sent to check-in again.
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            // Is it a failure?
            if (result.isFailure()) {
                Log.w(TAG, "Failed to query inventory: " + result);
                // A failed query only logs; no dialog is shown and nothing is re-sent.
                return;
            }
            Log.d(TAG, "Query inventory was successful.");

            FragmentActivity activity = getActivity();

            // One check-in request goes out per owned SKU, all sharing mOnPassCheckedInListener,
            // so several check-ins can lead to several consumptions.
            for (String sku : inventory.getAllOwnedSkus("inapp")) {
                if (!RETRY_CHECK_IN_PASS) {
                    break;
                }
                Log.d(TAG, "trying to check found purchases...");
                PassHandler passHandler = PassHandler
                        .getInstance(activity);
                passHandler.sendPassToServer(inventory.getPurchase(sku), mOnPassCheckedInListener);
            }
        }
    };

    /**
     * Called on a 401 from check-in; mRenewedCounter allows three renewals per purchase run before
     * it shows the failure dialog.
     */
    protected void renewAuthToken(Purchase purchase) {
        Log.d(TAG, "Unauthorized, trying to renew auth token...");

        // getAndIncrement returns the old value, so calls see 0, 1 and 2 and renew, and the fourth
        // call sees 3 and shows the dialog; the log line below prints the incremented value, for
        // example "try no1" on the first call.
        int counterValue = mRenewedCounter.getAndIncrement();
        if (counterValue < 3) {
            Log.d(TAG, "try no" + mRenewedCounter.get());
            // Kept for mResponseCallbackTokenRenewed, which re-sends this purchase once a new
            // token arrives.
            mPurchase = purchase;
            String udid = mErasmoSettings.getUdid();
            String token = mErasmoSettings.getToken();
            retrofit2.Call<ErasmoResult> erasmoCall = ErasmoRESTClient.getInstance()
                    .renewAuthToken(udid, token);
            erasmoCall.enqueue(mResponseCallbackTokenRenewed);
        } else {
            DialogActionBarActivity dialogActionBarActivity = (DialogActionBarActivity) getActivity();
            dialogActionBarActivity.openAlertDialog(
                    R.string.error_title,
                    R.string.pass_sent_failed_why,
                    R.string.error_auth_erasmo_pass_check_in_failed);
        }
    }

    /**
     * Handles the purchase flow result: it checks the response code, the developer payload and the
     * SKU, stores the billing data and then starts the server check-in.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            FragmentActivity activity = getActivity();

            // Codes 3 to 6 show a dialog and code 7 recovers through an inventory query; any other
            // failure code returns with only a log entry.
            if (result.isFailure()) {
                Log.w(TAG, "Error purchasing: " + result);

                // billing response codes
                switch (result.getResponse()) {
                    case 3: // billing unavailable
                        DialogActionBarActivity dialogActionBarActivity = (DialogActionBarActivity) activity;
                                dialogActionBarActivity.openAlertDialog(
                                R.string.error_title,
                                R.string.purchase_progress_not_available,
                                R.string.error_auth_billing_service_unavailable);
                        break;
                    case 4: // item unavailable
                        ((DialogActionBarActivity) activity).openAlertDialog(
                                R.string.error_title,
                                R.string.purchase_progress_not_available,
                                R.string.error_auth_billing_item_unavailable);
                        break;
                    case 5: // developer error
                        ((DialogActionBarActivity) activity).openAlertDialog(
                                R.string.error_title,
                                R.string.purchase_progress_not_available,
                                R.string.error_auth_billing_dev);
                        break;
                    case 6: // general error
                        ((DialogActionBarActivity) activity).openAlertDialog(
                                R.string.error_title,
                                R.string.purchase_progress_not_available,
                                R.string.error_auth_billing_unknown);
                        break;
                    case 7: // item already owned
                        Log.w(TAG, "Verified: Purchase already owned! Trying to update purchase state...");
                        // Clears the helper's async-in-progress flag before it starts a new
                        // asynchronous inventory query from inside this callback.
                        mHelper.setAsyncInProgress(false);
                        mHelper.queryInventoryAsync(mGotInventoryInitListener);
                        break;
                }

                return;
            }
            // The payload returned with the purchase must equal the one startBilling stored;
            // otherwise the purchase is not checked in or consumed.
            if (!verifyDeveloperPayload(purchase.getDeveloperPayload())) {
                Log.w(TAG, "Error purchasing. Authenticity verification failed.");
                // Inform the user
                ((DialogActionBarActivity) activity).openAlertDialog(
                        R.string.error_title,
                        R.string.purchase_progress_not_available,
                        R.string.error_auth_billing_verification_failed);
                return;
            }

            Log.d(TAG, "Purchase successful.");

            String skuRequested = mErasmoSettings.getSelectedSKU();
            // A missing stored SKU counts as a mismatch too, for example when resetSelectedSKU
            // already ran for an earlier purchase.
            if (skuRequested == null || !(purchase.getSku().equals(skuRequested))) {
                Exception e = new Exception("SKU Mismatch! Purchase SKU not equals locally stored SKU: " +
                        ""+purchase.getSku()+" != "+skuRequested);
                Log.w(TAG, "Error while purchase", e);

                ((DialogActionBarActivity) activity).openAlertDialog(
                        R.string.error_title,
                        R.string.purchase_progress_not_available,
                        R.string.error_auth_billing_sku_mismatch);
                return;
            }

            // Billing data is saved before check-in, so mGotInventoryTrackListener can later read
            // productId from it.
            mErasmoSettings.storeBillingData(
                    purchase.getOriginalJson(), purchase.getSignature());
            // Clearing the SKU means a second callback for the same flow fails the SKU check
            // above.
            mErasmoSettings.resetSelectedSKU();
            Log.d(TAG, "Starting pass check in.");

            // Makes the temporary token the current token before check-in; renewAuthToken later
            // reads it through getToken.
            String tmpToken = mErasmoSettings.getTmpToken();
            mErasmoSettings.storeToken(tmpToken);
            mErasmoSettings.removeTmpToken();

            // send the purchase to the pass check in
            PassHandler passHandler = PassHandler
                    .getInstance(activity);
            passHandler.sendPassToServer(purchase, mOnPassCheckedInListener);
        }
    };
    /**
     * Returns true only when the returned payload is non-null and equals the stored payload
     * exactly.
     */
    private boolean verifyDeveloperPayload(String developerPayload) {
        String payload = mErasmoSettings.getPayload();
        if (developerPayload != null && payload.equals(developerPayload)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Shared by renewAuthToken and mResponseCallbackTokenRenewed; reset by startBilling and by
     * each successful renewal.
     */
    private AtomicInteger mRenewedCounter = new AtomicInteger(0);

    /**
     * Handles the token renewal response; a good body re-sends mPurchase to check-in, and any
     * non-200 status falls back to asking for an anonymous token.
     */
    private Callback<ErasmoResult> mResponseCallbackTokenRenewed = new Callback<ErasmoResult>() {

        @Override
        public void onResponse(retrofit2.Call<ErasmoResult> call, final retrofit2.Response<ErasmoResult> response) {
            Log.d(TAG, "status: " + response.code());
            Log.d(TAG, "url:" + response.raw().request().url());
            // Non-200 responses are passed to onFailure with a null throwable; null is not an
            // IOException, so the anonymous-token branch runs, for example on a 403.
            if (response.code() != 200) {
                this.onFailure(call, null);
                return;
            }
            // A 200 with an empty body shows the token-too-old dialog and does not retry.
            ErasmoResult erasmoResult = response.body();
            if (erasmoResult == null) {
                Log.d(TAG, "erasmo response null!");
                DialogActionBarActivity dialogActionBarActivity = (DialogActionBarActivity) getActivity();
                dialogActionBarActivity.openAlertDialog(
                        R.string.error_title,
                        R.string.pass_sent_failed_why,
                        R.string.error_auth_erasmo_pass_check_in_failed_token_too_old);
            } else {
                // Resetting here means a later 401 for the re-sent purchase gets three fresh
                // renewal tries.
                mRenewedCounter.set(0);
                Log.d(TAG, "token successful renewed");
                PassHandler passHandler = PassHandler
                        .getInstance(getActivity());
                passHandler.sendPassToServer(mPurchase, mOnPassCheckedInListener);
            }
        }

        @Override
        public void onFailure(retrofit2.Call<ErasmoResult> call, Throwable t) {
            // Only IOException is treated as a network problem and shown as offline; every other
            // cause, including the null passed from onResponse, tries an anonymous token.
            boolean networkCause = (t instanceof IOException);
            Log.d(TAG, "failed! cause network: "+networkCause);
            if(networkCause){
                DialogActionBarActivity dialogActionBarActivity = (DialogActionBarActivity) getActivity();
                dialogActionBarActivity.openAlertDialog(
                        R.string.error_title,
                        R.string.pass_sent_failed_append,
                        R.string.device_is_offline);
            } else{
                Log.d(TAG, "Erasmo request for anonymous auth token...");
                String udid = mErasmoSettings.getUdid();
                retrofit2.Call<ErasmoResult> erasmoResultCall = ErasmoRESTClient.getInstance().anonymous(udid);
                // The anonymous token replaces the stored token, and mPurchase is sent to check-in
                // again; a non-200 or a failure ends in a dialog without another retry.
                erasmoResultCall.enqueue(new Callback<ErasmoResult>() {
                    @Override
                    public void onResponse(retrofit2.Call<ErasmoResult> call, final retrofit2.Response<ErasmoResult> response) {

                        Log.d(TAG, "status: " + response.code());
                        Log.d(TAG, "url:" + response.raw().request().url());

                        if (response.code() != 200) {
                            DialogActionBarActivity dialogActionBarActivity = (DialogActionBarActivity) getActivity();
                            dialogActionBarActivity.openAlertDialog(
                                    R.string.error_title,
                                    R.string.pass_sent_failed_why,
                                    R.string.error_auth_erasmo_pass_check_in_failed_token_too_old);
                        } else {
                            ErasmoResult erasmoResult = response.body();
                            mErasmoSettings.storeToken(erasmoResult.getAuthToken());
                            Log.d(TAG, "...anonymous auth token stored");
                            PassHandler passHandler = PassHandler
                                    .getInstance(getActivity());
                            passHandler.sendPassToServer(mPurchase, mOnPassCheckedInListener);
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<ErasmoResult> call, Throwable t) {
                        // Same network test as the outer onFailure: IOException shows the offline
                        // dialog, anything else the token-too-old dialog.
                        boolean networkCause = (t instanceof IOException);
                        if (networkCause) {
                            Log.d(TAG, "anonymous auth token request failed: network cause: true");
                            DialogActionBarActivity dialogActionBarActivity = (DialogActionBarActivity) getActivity();
                            dialogActionBarActivity.openAlertDialog(
                                    R.string.error_title,
                                    R.string.pass_sent_failed_append,
                                    R.string.device_is_offline);
                        } else {
                            Log.d(TAG, "anonymous auth token request failed!", t);
                            DialogActionBarActivity dialogActionBarActivity = (DialogActionBarActivity) getActivity();
                            dialogActionBarActivity.openAlertDialog(
                                    R.string.error_title,
                                    R.string.pass_sent_failed_why,
                                    R.string.error_auth_erasmo_pass_check_in_failed_token_too_old);
                        }
                    }
                });
            }
        }
    };


    /**
     * Common end point of every check-in request, whether from a new purchase, an owned-purchase
     * re-send or a token retry.
     */
    PassHandler.OnPassCheckedInListener mOnPassCheckedInListener = new PassHandler.OnPassCheckedInListener() {

        @Override
        public void onPassCheckedIn(PassResult result, Purchase purchase) {
            Log.d(TAG, "pass checkedInListener called");
            // A null result means no server status came back; the error dialog is shown and
            // nothing is consumed.
            if (result == null) {
                DialogActionBarActivity dialogActionBarActivity = (DialogActionBarActivity) getActivity();
                dialogActionBarActivity.openAlertDialog(
                        R.string.error_title,
                        R.string.purchase_progress_not_available,
                        R.string.error_auth_erasmo_pass_check_in_failed);
            } else {
                switch (result.getStatus()) {
                    case 201: // created
                        Log.d(TAG, "Purchase checked in successful");
                        // Marks the application as just checked in through an application-wide
                        // flag before consumption begins.
                        CustomApplication application = (CustomApplication) getActivity().getApplication();
                        application.justCheckedIn.set(true);
                        // send consumption
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        break;
                    case 401: // unauthorized
                        // A 401 starts token renewal, which re-sends this purchase itself once a
                        // token is available.
                        renewAuthToken(purchase);
                        break;
                    // Any status other than 201 or 401 logs the result and the purchase and shows
                    // the server-failure dialog.
                    default:
                        Log.e(TAG, "Purchase check in failed. " + result
                                .toString() + ", purchase: " + purchase.toString());
                        DialogActionBarActivity dialogActionBarActivity = (DialogActionBarActivity) getActivity();
                        dialogActionBarActivity.openAlertDialog(
                                R.string.error_title,
                                R.string.pass_sent_failed_why,
                                R.string.error_auth_erasmo_pass_check_in_failed_server);
                        break;
                }
            }
        }
    };

    /**
     * Also called from the retry buttons, so it must handle an existing helper; the old one is
     * disposed before a new one is built.
     */
    private void initBillingHelper() {
        // clean up last instance of IABHelper
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
        // The key is passed to IabHelper for checking purchase signatures.
        mBase64EncodedPublicKey = MiscUtils.computePublicKey();

        // Create the helper, passing it our context and the public key to
        // verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(getActivity(), mBase64EncodedPublicKey);

        // debug logging stays disabled
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        // Setup finishes asynchronously; only after success is the inventory queried, so owned
        // purchases are re-sent to check-in on every successful setup.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                // On failure the user can retry, which calls this method again, or close, which
                // finishes the activity on the UI thread.
                if (!result.isSuccess()) {
                    Log.w(TAG, "Problem setting up in-app billing: " + result);

                    DialogActionBarActivity dialogActionBarActivity = (DialogActionBarActivity) getActivity();
                    dialogActionBarActivity.openAlertDialog(R.string.error_title,
                            R.string.error_message_why_initial_retry,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    initBillingHelper();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            getActivity().finish();
                                        }
                                    });
                                }
                            },
                            R.string.error_auth_billing_init_failed);
                    return;
                }
                Log.d(TAG, "Setup successful. Querying inventory.");
                // mGotInventoryInitListener re-sends each owned "inapp" purchase to the pass
                // check-in.
                mHelper.queryInventoryAsync(mGotInventoryInitListener);
            }
        });
    }

}
