package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing, which no registry here serves: the answer to a consumption.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
