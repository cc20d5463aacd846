package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing, which no registry here serves: the answer to a query of owned purchases.
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
