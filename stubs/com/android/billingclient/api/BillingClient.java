/*
 * Answers every call by posting to the main looper and asking BillingClient.store. Unlike the
 * library, it never calls onBillingServiceDisconnected, and endConnection only clears the ready
 * flag.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing, which no registry here serves: the client the app talks to.
 * It answers on the main thread from BillingClient.store, the Play Store's side, which is unpaid:
 * it connects, lists no product, owns no purchase, and a purchase flow ends unpaid
 * (USER_CANCELED). Only test code may put a store that pays in its place.
 */
public class BillingClient {
    public static PlayStore store = new PlayStore();

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, and build() requires neither this call nor a listener, where the
         * library's build() throws IllegalArgumentException without them.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored here.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> {
            BillingResult result = store.connect();
            ready = result.getResponseCode() == BillingResponseCode.OK;
            listener.onBillingSetupFinished(result);
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * The activity is unused and no purchase screen opens; the store's pay() alone decides the
     * outcome.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        handler.post(() -> {
            List<Purchase> purchases = store.pay(params);
            if (purchases != null) {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.OK, ""), purchases);
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(
                        BillingResult.of(BillingResponseCode.USER_CANCELED, "the purchase flow ended without payment"), null);
            }
        });
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        handler.post(() -> {
            if (!ready) {
                listener.onProductDetailsResponse(disconnected(), null);
            } else {
                listener.onProductDetailsResponse(BillingResult.of(BillingResponseCode.OK, ""),
                        store.queryProducts(params.getProductList()));
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        handler.post(() -> {
            if (!ready) {
                listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>());
            } else {
                listener.onQueryPurchasesResponse(BillingResult.of(BillingResponseCode.OK, ""),
                        store.queryPurchases(params.getProductType()));
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        handler.post(() -> listener.onAcknowledgePurchaseResponse(
                ready ? store.acknowledge(params.getPurchaseToken()) : disconnected()));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        handler.post(() -> listener.onConsumeResponse(
                ready ? store.consume(params.getPurchaseToken()) : disconnected(), params.getPurchaseToken()));
    }

    private static BillingResult disconnected() {
        return BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "the billing client is not connected");
    }
}
