package com.android.vending.billing.util;

/**
 * Stand-in for a billing purchase: the SKU that was bought.
 */
public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
