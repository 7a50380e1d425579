/*
 * Wraps the store's billing service for the app: startSetup binds the service and confirms in-app
 * support, after which launchPurchaseFlow, queryInventoryAsync and consumeAsync may be used; each
 * first checks that the helper is set up and not disposed and throws IllegalStateException
 * otherwise. These three operations share one in-progress flag, so starting a second before the
 * first ends throws; a purchase flow holds the flag from launch until handleActivityResult gets
 * its request code. Queries and consumes run on a new thread and post their listener call to the
 * main looper. Only purchases whose signature verifyPurchase accepts enter an inventory.
 */
package com.branetra.auth.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's helper over the store's in-app billing service: setup, the owned purchases and
 * products (inventory), the purchase flow (the store's purchase screen is started for a result,
 * which the activity hands back through handleActivityResult) and the consumption of a purchase.
 * Every purchase the store reports must carry a valid signature of the app's public key.
 * One asynchronous operation runs at a time; listeners are called on the main thread.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    // response codes of the store
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    // the helper's own result codes
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Item type passed to every service call here; purchases and products built by this helper
     * carry it, and consumeAsync refuses any other type.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Receives the inventory even on failure, filled as far as the query got before the failing
     * step.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The purchase is null on every failure except a failed signature check, which passes the
     * parsed purchase along with IABHELPER_VERIFICATION_FAILED.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Handler on the main looper; startSetup and the background threads post their listener calls
     * through it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned only when setup succeeds and cleared by dispose.
     */
    private InAppBillingService mService;
    private boolean mDebugLog = false;
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * Read and written only by the synchronized flag methods, since background threads end
     * operations; mAsyncOperation names the running one for the exception message and the debug
     * log.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    /**
     * Request code of the last launched purchase flow, 0 before any launch; handleActivityResult
     * ignores results with any other code.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    /**
     * Set by launchPurchaseFlow and cleared by handleActivityResult before it reports, so each
     * flow delivers one result.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Keeping the application context rather than the given one avoids holding on to an activity;
     * the key string is what verifyPurchase decodes for every check.
     */
    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Connects to the billing service and checks that it supports in-app items; the listener is
     * called on the main thread once that is done.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup runs once per helper; a second call, or one after dispose, throws.
        checkNotDisposed();
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        logDebug("Starting in-app billing setup.");
        // A null service means binding failed; the result then reports billing unavailable and
        // mSetupDone stays false, so later operations throw.
        InAppBillingService service = InAppBillingService.bind(mContext);
        final IabResult result;
        if (service == null) {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        } else {
            // Any response other than OK is passed on as the result code and leaves the service
            // unassigned.
            int response = service.isBillingSupported(mContext.getPackageName(), ITEM_TYPE_INAPP);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                mService = service;
                mSetupDone = true;
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
            } else {
                result = new IabResult(response, "Error checking for billing support.");
            }
        }
        // Posting means the listener runs on a later main-thread turn, never inside startSetup
        // itself.
        if (listener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    listener.onIabSetupFinished(result);
                }
            });
        }
    }

    /**
     * After this, launches, queries and consumes throw, and background threads that finish later
     * post nothing; the async flag is left as it is.
     */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        mDisposed = true;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Starts the store's purchase screen for the given in-app product; its answer comes back to
     * the activity's onActivityResult with the given request code and must be handed to
     * handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // The flag is taken only after both checks pass, so a failed check leaves it free for the
        // next caller.
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");

        Bundle buyIntentBundle = mService.getBuyIntent(mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
        // getResponseCode counts a bundle without a code as OK, which is why the intent's presence
        // is checked as well.
        int response = getResponseCode(buyIntentBundle);
        Intent buyIntent = buyIntentBundle.getParcelable(InAppBillingService.RESPONSE_BUY_INTENT);
        if (response != BILLING_RESPONSE_RESULT_OK || buyIntent == null) {
            Log.w(TAG, "Unable to buy item, error response: " + getResponseDesc(response));
            // No activity result will follow, so the flag is released at once and the listener is
            // called directly on the caller's thread.
            flagEndAsync();
            if (listener != null) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            }
            return;
        }
        logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
        // These fields tie the coming onActivityResult to this flow; the async flag stays set
        // until handleActivityResult runs.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        mPurchasingItemType = ITEM_TYPE_INAPP;
        act.startActivityForResult(buyIntent, requestCode);
    }

    /**
     * @return true if the result belonged to the purchase flow and was handled
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // This test precedes the state checks, so results for other request codes, or any result
        // after dispose (which nulls the listener), return false instead of throwing.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // Flag and listener are released before any outcome is reported, so the listener may start
        // a new operation and a repeated result is ignored.
        flagEndAsync();

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        if (data == null) {
            Log.w(TAG, "Null data in IAB activity result.");
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        // Example: RESULT_OK with response 0 and both strings present goes on to parsing and the
        // signature check; RESULT_OK with response 7 reports code 7; any other result code is
        // reported as IABHELPER_USER_CANCELLED whatever the response.
        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(InAppBillingService.RESPONSE_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(InAppBillingService.RESPONSE_PURCHASE_SIGNATURE);

        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // Parsing comes before verification so a failed check can still name the sku and
                // hand the purchase to the listener.
                purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
            } catch (Exception e) {
                Log.w(TAG, "Failed to parse purchase data.", e);
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            if (!verifyPurchase(purchaseData, dataSignature)) {
                Log.w(TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            logDebug("Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else {
            logDebug("Purchase canceled - Response: " + getResponseDesc(responseCode));
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        return true;
    }

    /**
     * Looks up the owned in-app purchases and their products in the background.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // Owned purchases are queried first and product details only if that succeeded; the flag
        // is released before posting so the listener may start another operation.
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result = queryPurchases(inventory);
                if (result.isSuccess()) {
                    result = querySkuDetails(inventory);
                }
                final IabResult finalResult = result;
                flagEndAsync();
                // After dispose the result is dropped and the listener never called.
                if (!mDisposed && listener != null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            listener.onQueryInventoryFinished(finalResult, inventory);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Consumes an owned in-app purchase in the background, so that it can be bought again.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                // Type and token are checked before the service is called; an empty token gives
                // IABHELPER_MISSING_TOKEN and no request is made.
                String token = purchase.getToken();
                if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
                    result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
                } else if (TextUtils.isEmpty(token)) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    int response = mService.consumePurchase(mContext.getPackageName(), token);
                    result = response == BILLING_RESPONSE_RESULT_OK
                            ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                            : new IabResult(response, "Error consuming sku " + purchase.getSku());
                }
                final IabResult finalResult = result;
                flagEndAsync();
                if (!mDisposed && listener != null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            listener.onConsumeFinished(purchase, finalResult);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Marks an asynchronous operation as running or not, e.g. to start another one right after a
     * purchase flow that ended.
     */
    public synchronized void setAsyncInProgress(boolean inProgress) {
        // Unlike flagStartAsync, setting true here never throws, even while another operation is
        // marked as running.
        mAsyncInProgress = inProgress;
        if (!inProgress) {
            mAsyncOperation = "";
        }
    }

    private IabResult queryPurchases(Inventory inventory) {
        // The service returns parallel lists of signed JSON and signatures, where entry i of one
        // belongs to entry i of the other.
        Bundle owned = mService.getPurchases(mContext.getPackageName(), ITEM_TYPE_INAPP);
        int response = getResponseCode(owned);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> dataList = owned.getStringArrayList(InAppBillingService.RESPONSE_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = owned.getStringArrayList(InAppBillingService.RESPONSE_PURCHASE_SIGNATURE_LIST);
        // Missing or unequal lists fail the whole query, whereas a single bad entry below is only
        // skipped; example: three entries with one failed signature leave two purchases and still
        // return OK.
        if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
        }
        for (int i = 0; i < dataList.size(); i++) {
            String data = dataList.get(i);
            String signature = signatureList.get(i);
            if (!verifyPurchase(data, signature)) {
                Log.w(TAG, "Purchase signature verification FAILED, the purchase is left out.");
                continue;
            }
            try {
                // Purchases are keyed by sku, so a later entry with the same sku replaces the
                // earlier one.
                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data, signature));
            } catch (Exception e) {
                Log.w(TAG, "Failed to parse owned purchase.", e);
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(Inventory inventory) {
        // Details are asked only for owned skus; with none the service is not called and the
        // result is OK.
        List<String> skus = inventory.getAllOwnedSkus();
        if (skus.isEmpty()) {
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        }
        Bundle details = mService.getSkuDetails(mContext.getPackageName(), ITEM_TYPE_INAPP, skus);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying prices of items).");
        }
        ArrayList<String> list = details.getStringArrayList(InAppBillingService.RESPONSE_SKU_DETAILS_LIST);
        // A missing list, or an entry that fails to parse, leaves those products out without
        // failing the query.
        if (list != null) {
            for (String json : list) {
                try {
                    inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
                } catch (Exception e) {
                    Log.w(TAG, "Failed to parse sku details.", e);
                }
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Checks the store's signature (SHA1withRSA) of the purchase data with the app's public key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // An empty data string, signature or key each count as unverified, so with no key no
        // purchase passes.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) {
            return false;
        }
        try {
            // The key is decoded from standard Base64 and parsed as X.509 on every call; any
            // decoding or crypto exception is logged and yields false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(java.util.Base64.getDecoder().decode(mSignatureBase64)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the string as received, so it must be
            // checked against that exact text, not re-serialized JSON.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(java.util.Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    /**
     * A null bundle or missing key counts as OK; an Integer or Long code is returned as an int,
     * and any other type becomes IABHELPER_BAD_RESPONSE. Example: a Long 4 gives 4.
     */
    private static int getResponseCode(Bundle bundle) {
        if (bundle == null || !bundle.containsKey(InAppBillingService.RESPONSE_CODE)) {
            // no code means OK
            return BILLING_RESPONSE_RESULT_OK;
        }
        Object code = bundle.get(InAppBillingService.RESPONSE_CODE);
        if (code instanceof Integer) {
            return (Integer) code;
        }
        if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        }
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * Codes 0 to 8 are the store's, the negative ones the helper's, and anything else gets
     * ":Unknown"; example: -1003 gives "-1003:Purchase signature verification failed". IabResult
     * builds every message with this.
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "0:OK";
            case 1: return "1:User Canceled";
            case 2: return "2:Service Unavailable";
            case 3: return "3:Billing Unavailable";
            case 4: return "4:Item unavailable";
            case 5: return "5:Developer Error";
            case 6: return "6:Error";
            case 7: return "7:Item Already Owned";
            case 8: return "8:Item not owned";
            case IABHELPER_BAD_RESPONSE: return code + ":Bad response";
            case IABHELPER_VERIFICATION_FAILED: return code + ":Purchase signature verification failed";
            case IABHELPER_USER_CANCELLED: return code + ":User cancelled";
            case IABHELPER_MISSING_TOKEN: return code + ":Missing token";
            case IABHELPER_UNKNOWN_ERROR: return code + ":Unknown error";
            default: return code + ":Unknown";
        }
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * A second start while the flag is set throws and names both the requested and the running
     * operation.
     */
    private synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
