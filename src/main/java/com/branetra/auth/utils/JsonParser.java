/*
 * Reads single fields out of a purchase JSON string, and turns a purchase plus its SKU details
 * into a one-product transaction record with a fixed 19% tax. The two methods are independent and
 * keep no state.
 */
package com.branetra.auth.utils;

import com.branetra.auth.utils.billing.Purchase;
import com.branetra.auth.utils.billing.SkuDetails;
import com.branetra.news.model.ProductInfo;
import com.branetra.news.model.TransactionInfo;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for parse JSON responses.
 *
 */
public class JsonParser {

    private static final String TAG = "JsonParser";
    private static final String ORDERS = "orders";

    public static final String PAYLOAD = "PAYLOAD";
    public static final String NONCE = "nonce";

    /**
     * These ORDERS_ names are the field keys looked up in the purchase JSON by
     * getPurchaseInfoByKey.
     */
    public final static String ORDERS_ORDER_ID = "orderId";
    public final static String ORDERS_DEVELOPER_PAYLOAD = "developerPayload";
    public final static String ORDERS_PACKAGE_NAME = "packageName";
    public final static String ORDERS_PRODUCT_ID = "productId";
    public final static String ORDERS_PURCHASE_TIME = "purchaseTime";
    public final static String ORDERS_PURCHASE_STATE = "purchaseState";
    public final static String ORDERS_NOTIFICATION_ID = "notificationId";

    /**
     * Returns the field as text, or "" when the key is absent or the JSON cannot be parsed; only
     * the parse failure is logged.
     */
    public static String getPurchaseInfoByKey(String purchaseInfo, String key) {

        try {

            JSONObject jObjOrders = new JSONObject(purchaseInfo);

            if (jObjOrders.has(key)) {

                // These two keys are read with getInt and turned back into text, e.g. 3 becomes
                // "3"; every other key is read with getString.
                if (key.equals(ORDERS_PURCHASE_TIME) || key.equals(ORDERS_PURCHASE_STATE)) {
                    return Integer.toString(jObjOrders.getInt(key));
                }

                return jObjOrders.getString(key);

            }

        } catch (JSONException e) {
            Log.e(TAG, "parsing json failed: (Key: " + key + ") " + purchaseInfo, e);
        }

        return "";

    }

    public static TransactionInfo getCompleteOrderData(Purchase purchase, SkuDetails skuDetails) {

        // Returns null when either argument is null.
        if (purchase != null && skuDetails != null) {

            List<ProductInfo> pInfos = new ArrayList<ProductInfo>();

            ProductInfo pInfo = new ProductInfo();
            pInfo.setOrderId(purchase.getOrderId());
            pInfo.setTaxFreePrice(skuDetails.getPrice());
            // Each purchase becomes exactly one product with quantity 1.
            pInfo.setQuantity(1);
            pInfo.setName(skuDetails.getTitle());
            pInfo.setCategory(purchase.getItemType());

            pInfos.add(pInfo);

            double shippingPrice = 0;
            double taxRate = 0.19;
            // Example: a tax-free price of 10.0 gives taxTotal 1.9 and orderTotal 11.9, since
            // shipping is 0.
            double taxTotal = pInfo.getTaxFreePrice() * taxRate;
            double orderTotal = pInfo.getTaxFreePrice() + taxTotal + shippingPrice;

            TransactionInfo transactionInfo = new TransactionInfo();
            transactionInfo.setProducts(pInfos);
            transactionInfo.setTransId(pInfo.getOrderId());
            transactionInfo.setAffiliation("Play Store");
            transactionInfo.setOrderTotal(orderTotal);
            // Shipping is added into the tax total, and because it is 0 here this equals taxTotal.
            transactionInfo.setTaxTotal(taxTotal + shippingPrice);

            // The purchase token is stored as the transaction's nonce.
            transactionInfo.setNonce(purchase.getToken());

            return transactionInfo;

        }

        return null;

    }



}
