package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for Google Play Billing, which no registry here serves: the Play Store's
 * side that answers BillingClient. This one is unpaid: it connects, lists no product, owns no
 * purchase, and nobody pays in a purchase flow. Only test code may put a store that pays in
 * BillingClient.store.
 */
public class PlayStore {
    public BillingResult connect() {
        return BillingResult.of(BillingClient.BillingResponseCode.OK, "");
    }

    public List<ProductDetails> queryProducts(List<QueryProductDetailsParams.Product> products) {
        return new ArrayList<>();
    }

    public List<Purchase> queryPurchases(String productType) {
        return new ArrayList<>();
    }

    /** The purchases the flow ends with, or null where it ends without payment. */
    public List<Purchase> pay(BillingFlowParams params) {
        return null;
    }

    public BillingResult acknowledge(String purchaseToken) {
        return notOwned(purchaseToken);
    }

    public BillingResult consume(String purchaseToken) {
        return notOwned(purchaseToken);
    }

    private static BillingResult notOwned(String purchaseToken) {
        return BillingResult.of(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "no purchase owns token " + purchaseToken);
    }
}
