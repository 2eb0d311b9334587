/*
 * Product IDs for in-app billing. The first is the production monthly subscription. The four
 * android.test IDs are reserved by Google Play Billing, which answers them with fixed results:
 * purchased, canceled, refunded or unavailable. No real product has to exist for them.
 */
package com.welrevel.thousandone.items;

/**
 * Holds Google Play SKUs.
 */
public class Subscription {
    // Production monthly subscription
    public static final String SKU = "com.welrevel.thousandone.subscription.monthly";

    // Static test product IDs
    public static final String SKU_TEST_CANCELED = "android.test.canceled";

    public static final String SKU_TEST_REFUNDED = "android.test.refunded";

    public static final String SKU_TEST_ITEM_UNAVAILABLE = "android.test.item_unavailable";

    public static final String SKU_TEST_PURCHASED = "android.test.purchased";
}
