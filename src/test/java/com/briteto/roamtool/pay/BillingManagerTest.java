package com.briteto.roamtool.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingManagerTest {
    private static final String INAPP = BillingClient.ProductType.INAPP;

    /** A store that lists one product but where nobody pays. */
    static class CatalogueStore extends PlayStore {
        @Override
        public List<ProductDetails> queryProducts(List<QueryProductDetailsParams.Product> products) {
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product p : products) {
                if ("gold_100".equals(p.getProductId())) found.add(gold());
            }
            return found;
        }
    }

    /** Test code only: a store where the user pays, and which owns what was paid for. */
    static class PaidStore extends CatalogueStore {
        final List<Purchase> owned = new ArrayList<>();

        @Override
        public List<Purchase> pay(BillingFlowParams params) {
            String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
            Purchase p = purchase("GPA.0001", productId, Purchase.PurchaseState.PURCHASED);
            owned.add(p);
            return Collections.singletonList(p);
        }

        @Override
        public List<Purchase> queryPurchases(String productType) {
            return new ArrayList<>(owned);
        }
    }

    static class Recorder implements BillingManager.PurchaseUpdateListener {
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        public void onPurchaseSuccess(String id, Purchase p) { calls.add("success " + id); }
        public void onPurchaseFailed(String id, String msg) { calls.add("failed " + id + " " + msg); }
        public void onPurchaseCancelled() { calls.add("cancelled"); }
        public void onPurchaseConsumed(String id, Purchase p) { calls.add("consumed " + id); }
        public void onVerifySuccess(String id, Purchase p) { calls.add("verified " + id); }
        public void onVerifyFailed(String id, String msg) { calls.add("verifyFailed " + id); }
    }

    @After
    public void tearDown() {
        BillingManager.resetInstance();
        BillingClient.store = new PlayStore();
    }

    private static BillingManager connected() {
        BillingManager manager = BillingManager.getInstance(RuntimeEnvironment.getApplication(), "test-key", null);
        idle(Duration.ofMillis(200));
        assertTrue(manager.isBillingServiceReady());
        return manager;
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void productQueryBeforeTheConnectionFailsAndAfterItFindsNoProduct() {
        BillingManager manager = BillingManager.getInstance(RuntimeEnvironment.getApplication(), "test-key", null);
        List<Object> answers = new ArrayList<>();

        manager.querySkuDetailsAsync(List.of("gold_100"), INAPP, (r, d) -> answers.add(r.getResponseCode()));
        idle(Duration.ofMillis(200));
        manager.querySkuDetailsAsync(List.of("gold_100"), INAPP, (r, d) -> { answers.add(r.getResponseCode()); answers.add(d); });
        idle(Duration.ofMillis(10));

        assertEquals(List.of(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                BillingClient.BillingResponseCode.OK, List.of()), answers);
    }

    @Test
    public void purchaseOfAnUnlistedProductFailsAndOfAListedOneEndsUnpaid() {
        BillingClient.store = new CatalogueStore();
        BillingManager manager = connected();
        manager.querySkuDetailsAsync(List.of("gold_100"), INAPP, (r, d) -> { });
        idle(Duration.ofMillis(10));
        Recorder recorder = new Recorder();

        assertTrue(manager.launchBillingFlow(activity(), "vip_month", INAPP, "order-1", recorder));
        assertTrue(manager.launchBillingFlow(activity(), "gold_100", INAPP, "order-2", recorder));
        idle(Duration.ofMillis(10));

        assertEquals(List.of("failed order-1 商品详情不存在（productId：vip_month）", "cancelled"), recorder.calls);
    }

    @Test
    public void restoreKeepsOnlyPurchasedItems() {
        PaidStore store = new PaidStore();
        store.owned.add(purchase("GPA.0002", "gold_100", Purchase.PurchaseState.PURCHASED));
        store.owned.add(purchase("GPA.0003", "gold_100", Purchase.PurchaseState.PENDING));
        BillingClient.store = store;

        BillingManager manager = connected();

        assertEquals(List.of("GPA.0002"), new ArrayList<>(manager.mPurchasesCache.keySet()));
    }

    @Test
    public void refusedConnectionIsRetriedFiveTimesThenTimesOut() {
        AtomicInteger attempts = new AtomicInteger();
        BillingClient.store = new PlayStore() {
            @Override
            public BillingResult connect() {
                attempts.incrementAndGet();
                return BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE).build();
            }
        };
        BillingManager manager = BillingManager.getInstance(RuntimeEnvironment.getApplication(), "test-key", null);
        List<String> events = new ArrayList<>();
        manager.setBillingServiceListener(new BillingManager.BillingServiceListener() {
            public void onServiceReady(boolean ready) { events.add("ready " + ready); }
            public void onConnectTimeout() { events.add("timeout"); }
        });

        idle(Duration.ofMillis(15_500));

        assertEquals(6, attempts.get());
        assertEquals("timeout", events.get(events.size() - 1));
        assertFalse(manager.isBillingServiceReady());
    }

    @Test
    public void paidPurchaseThatTheServerCannotVerifyIsReportedFailed() throws Exception {
        BillingClient.store = new PaidStore();
        BillingManager manager = connected();
        manager.querySkuDetailsAsync(List.of("gold_100"), INAPP, (r, d) -> { });
        idle(Duration.ofMillis(10));
        Recorder recorder = new Recorder();

        assertTrue(manager.launchBillingFlow(activity(), "gold_100", INAPP, "order-9", recorder));
        for (int i = 0; i < 300 && recorder.calls.size() < 2; i++) {
            idle(Duration.ofMillis(10));
            Thread.sleep(100);
        }

        assertEquals(List.of("verifyFailed order-9", "failed order-9 订单验证失败，请稍后重试"), recorder.calls);
        assertNotNull(manager.mPurchasesCache.get("GPA.0001"));
    }

    static ProductDetails gold() {
        return new ProductDetails() {
            public String getProductId() { return "gold_100"; }
            public String getProductType() { return INAPP; }
            public String getTitle() { return "100 gold"; }
            public String getDescription() { return "100 gold"; }
            public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
                return new OneTimePurchaseOfferDetails() {
                    public String getFormattedPrice() { return "$0.99"; }
                    public long getPriceAmountMicros() { return 990_000L; }
                    public String getPriceCurrencyCode() { return "USD"; }
                };
            }
            public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return null; }
        };
    }

    static Purchase purchase(String orderId, String productId, int state) {
        long time = System.currentTimeMillis();
        return new Purchase() {
            public String getOrderId() { return orderId; }
            public List<String> getProducts() { return List.of(productId); }
            public int getPurchaseState() { return state; }
            public long getPurchaseTime() { return time; }
            public String getPurchaseToken() { return "token-" + orderId; }
            public boolean isAcknowledged() { return false; }
            public boolean isAutoRenewing() { return false; }
        };
    }
}
