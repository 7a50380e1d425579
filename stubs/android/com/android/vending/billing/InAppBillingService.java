package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app store's in-app billing service, which the app's IabHelper talks to. The
 * store itself is not here; this stand-in is plain: billing is supported, the user owns nothing,
 * the store knows no product details, and every purchase started through the buy intent ends
 * unpaid (see PurchaseActivity). Answers are bundles keyed by the constants below, each with a
 * RESPONSE_CODE (0 = OK).
 */
public class InAppBillingService {

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_PURCHASE_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_PURCHASE_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    public static final String EXTRA_SKU = "SKU";
    public static final String EXTRA_ITEM_TYPE = "ITEM_TYPE";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";

    static final int RESULT_OK = 0;
    static final int RESULT_ERROR = 6;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;

    private InAppBillingService(Context context) {
        mContext = context;
    }

    /**
     * Connects to the billing service; null where there is none.
     */
    public static InAppBillingService bind(Context context) {
        return new InAppBillingService(context.getApplicationContext());
    }

    public int isBillingSupported(String packageName, String itemType) {
        return RESULT_OK;
    }

    /**
     * The purchases owned and not consumed: none.
     */
    public Bundle getPurchases(String packageName, String itemType) {
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, RESULT_OK);
        result.putStringArrayList(RESPONSE_PURCHASE_DATA_LIST, new ArrayList<String>());
        result.putStringArrayList(RESPONSE_PURCHASE_SIGNATURE_LIST, new ArrayList<String>());
        return result;
    }

    public Bundle getSkuDetails(String packageName, String itemType, List<String> skus) {
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, RESULT_OK);
        result.putStringArrayList(RESPONSE_SKU_DETAILS_LIST, new ArrayList<String>());
        return result;
    }

    /**
     * The intent of the store's purchase screen, to be started for a result; the screen answers
     * with RESPONSE_CODE and, when paid, the signed purchase.
     */
    public Bundle getBuyIntent(String packageName, String sku, String itemType, String developerPayload) {
        Intent intent = new Intent(mContext, PurchaseActivity.class);
        intent.putExtra(EXTRA_SKU, sku);
        intent.putExtra(EXTRA_ITEM_TYPE, itemType);
        intent.putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, RESULT_OK);
        result.putParcelable(RESPONSE_BUY_INTENT, intent);
        return result;
    }

    /**
     * Nothing is owned, so there is nothing to consume.
     */
    public int consumePurchase(String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }
}
