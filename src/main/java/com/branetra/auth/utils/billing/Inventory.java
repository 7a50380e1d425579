/*
 * Holds what one inventory query found: product details and owned purchases, each in a map keyed
 * by sku, so a later entry for the same sku replaces the earlier. The package-private constructor
 * and adders let only this package fill it, as IabHelper's query does; callers read it through the
 * sku lookups.
 */
package com.branetra.auth.utils.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The products and the owned (not yet consumed) purchases that an inventory query found.
 */
public class Inventory {

    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    /**
     * @return the SKUs owned of the given item type ("inapp" or "subs")
     */
    public List<String> getAllOwnedSkus(String itemType) {
        // Filters by the type each purchase was built with; the order follows the hash map and is
        // not fixed.
        List<String> result = new ArrayList<String>();
        for (Purchase p : mPurchaseMap.values()) {
            if (p.getItemType().equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

    List<String> getAllOwnedSkus() {
        // A new list of every owned sku regardless of type, so callers may change it without
        // touching the map.
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }
}
