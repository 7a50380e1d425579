package com.branetra.news.model;

/**
 * One product of a store purchase, as handed to e-commerce tracking.
 */
public class ProductInfo {

    String orderId;
    String name;
    String category;
    int quantity;
    double taxFreePrice;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public double getTaxFreePrice() {
        return taxFreePrice;
    }

    /**
     * Takes the price as the store shows it, e.g. "4,99 €", "€4.99" or "1.234,56 €": the last
     * "," or "." followed by one or two digits is the decimal mark. Text without a number gives 0.
     */
    public void setTaxFreePrice(String price) {
        String digits = price == null ? "" : price.replaceAll("[^0-9.,]", "");
        String decimals = "";
        int mark = Math.max(digits.lastIndexOf(','), digits.lastIndexOf('.'));
        if (mark >= 0 && digits.length() - mark - 1 <= 2) {
            decimals = digits.substring(mark + 1);
            digits = digits.substring(0, mark);
        }
        digits = digits.replaceAll("[.,]", "");
        try {
            taxFreePrice = Double.parseDouble((digits.isEmpty() ? "0" : digits) + "." + (decimals.isEmpty() ? "0" : decimals));
        } catch (NumberFormatException e) {
            taxFreePrice = 0;
        }
    }
}
