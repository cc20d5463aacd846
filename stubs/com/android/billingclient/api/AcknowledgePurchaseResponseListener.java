package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing, which no registry here serves: the answer to an acknowledgement.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
