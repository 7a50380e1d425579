/*
 * Parses one product's JSON into its sku, price, title and description, keeping the JSON for
 * toString. Absent fields become empty strings; a string that is not a JSON object throws
 * JSONException.
 */
package com.branetra.auth.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it.
 */
public class SkuDetails {

    private final String mItemType;
    private final String mSku;
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;
    private final String mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        // Kept as the string given, not parsed as a number.
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
