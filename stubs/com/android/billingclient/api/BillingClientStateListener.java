package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing, which no registry here serves: the answer to a connection.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
