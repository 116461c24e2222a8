/*
 * Carries the product data the game shows: one constructor copies the vendor's SkuDetails, and the
 * other keeps only an id.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.vendor.google.util.SkuDetails;

/**
 * A product as the vendor describes it; only the id is known for one the vendor did not return.
 */
public class Product {

    /**
     * Only the id is final and is set by both constructors; the other fields stay null, or 0 for
     * priceAmountMicros, when only an id is given.
     */
    private final String productId;
    private String price;
    private long priceAmountMicros;
    private String priceCurrencyCode;
    private String title;
    private String description;

    /**
     * Copies each field from the vendor's details once; later changes to skuDetails do not reach
     * this object.
     */
    public Product(SkuDetails skuDetails) {
        this.productId = skuDetails.getSku();
        this.price = skuDetails.getPrice();
        this.priceAmountMicros = skuDetails.getPriceAmountMicros();
        this.priceCurrencyCode = skuDetails.getPriceCurrencyCode();
        this.title = skuDetails.getTitle();
        this.description = skuDetails.getDescription();
    }

    public Product(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    /**
     * The price in millionths of the currency unit, so a price of 1.99 is 1990000.
     */
    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
