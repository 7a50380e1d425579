/*
 * Carries one purchase's data for e-commerce tracking as a plain mutable holder with no logic.
 * Nothing is checked: products may be null, the totals default to 0.0 and take any double, and
 * each setter simply replaces the stored value.
 */
package com.branetra.news.model;

import java.util.List;

/**
 * A store purchase as handed to e-commerce tracking: its products, totals and the purchase token
 * (nonce).
 */
public class TransactionInfo {

    List<ProductInfo> products;
    String transId;
    String affiliation;
    double orderTotal;
    double taxTotal;
    String nonce;

    public List<ProductInfo> getProducts() {
        return products;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show here.
     */
    public void setProducts(List<ProductInfo> products) {
        this.products = products;
    }

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public String getAffiliation() {
        return affiliation;
    }

    public void setAffiliation(String affiliation) {
        this.affiliation = affiliation;
    }

    public double getOrderTotal() {
        return orderTotal;
    }

    public void setOrderTotal(double orderTotal) {
        this.orderTotal = orderTotal;
    }

    public double getTaxTotal() {
        return taxTotal;
    }

    public void setTaxTotal(double taxTotal) {
        this.taxTotal = taxTotal;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }
}
