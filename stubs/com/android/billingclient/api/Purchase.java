package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing, which no registry here serves: a purchase the Play Store
 * reports. The unpaid store reports none; a store in test code describes its own.
 */
public abstract class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public abstract String getOrderId();

    public abstract List<String> getProducts();

    public abstract int getPurchaseState();

    public abstract long getPurchaseTime();

    public abstract String getPurchaseToken();

    public abstract boolean isAcknowledged();

    public abstract boolean isAutoRenewing();
}
