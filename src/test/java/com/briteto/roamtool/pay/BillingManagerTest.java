/*
 * Runs BillingManager and WebViewBridge against a scripted billing store, installed through the
 * static BillingClient.store, with StandInServer answering purchase verification. Tests either use
 * the manager directly or go through the bridge, whose results appear as JavaScript calls captured
 * by Page. Asynchronous work is driven by idling Robolectric's main looper for set durations,
 * often alternated with real sleeps. tearDown destroys the bridge, resets the manager singleton
 * and restores a plain PlayStore, because the store and the instance are static and would
 * otherwise carry into the next test.
 */
package com.briteto.roamtool.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.briteto.roamtool.webview.WebViewBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private static final String INAPP = BillingClient.ProductType.INAPP;

    /** Test code only: a store that lists gold_100, refuses connections while told to, and is paid once given a token. */
    static class Store extends PlayStore {
        /**
         * Seeded by the tests, grown by pay and shrunk by consume; queryPurchases hands out a copy
         * of it.
         */
        final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());
        /**
         * volatile, so a change the test makes between looper runs is seen by whichever thread
         * next calls connect.
         */
        volatile boolean refused;
        /**
         * Token for the next paid purchase; while it is null, pay returns null and the page hears
         * onPurchaseCancelled.
         */
        String token;

        @Override
        public BillingResult connect() {
            // While refused, connect answers BILLING_UNAVAILABLE; otherwise the inherited
            // PlayStore behaviour applies.
            return refused ? BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE).build()
                    : super.connect();
        }

        @Override
        public List<ProductDetails> queryProducts(List<QueryProductDetailsParams.Product> products) {
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product p : products) {
                // Only gold_100 is known; any other id is dropped, so a query for unknown products
                // yields a shorter or empty list.
                if ("gold_100".equals(p.getProductId())) found.add(gold());
            }
            return found;
        }

        @Override
        public List<Purchase> pay(BillingFlowParams params) {
            if (token == null) return null;
            // Every paid purchase gets order id GPA.0001 and stays owned until it is consumed.
            Purchase p = purchase("GPA.0001", Purchase.PurchaseState.PURCHASED, token);
            owned.add(p);
            return Collections.singletonList(p);
        }

        @Override
        public List<Purchase> queryPurchases(String productType) {
            // A copy, so a caller iterating it is not affected by later consume calls; types other
            // than INAPP have nothing.
            return INAPP.equals(productType) ? new ArrayList<>(owned) : new ArrayList<>();
        }

        @Override
        public BillingResult consume(String purchaseToken) {
            // Removes the owned purchase with this token; a token not owned falls through to the
            // inherited consume result.
            return owned.removeIf(p -> p.getPurchaseToken().equals(purchaseToken))
                    ? BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
                    : super.consume(purchaseToken);
        }
    }

    /** The host's WebView, where the page keeps each call the bridge makes on it as "name json". */
    static class Page extends WebView {
        /**
         * Matches the wrapper around each page function call, capturing the function name and its
         * single-quoted JSON argument.
         */
        private static final Pattern CALL = Pattern.compile("try \\{ window\\.(\\w+)\\('(.*)'\\); return true;");
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        Page(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            Matcher m = CALL.matcher(script);
            if (m.find()) calls.add(m.group(1) + " " + m.group(2));
        }

        /** Waits for the page's function name to be called; forgets the calls up to it and returns its JSON. */
        String await(String name) throws InterruptedException {
            // Up to 250 rounds, each idling the looper 100 ms and sleeping 100 ms, so about 25
            // seconds of real time at most.
            for (int i = 0; i < 250; i++) {
                synchronized (calls) {
                    for (int j = 0; j < calls.size(); j++) {
                        if (calls.get(j).startsWith(name + " ")) {
                            String json = calls.get(j).substring(name.length() + 1);
                            // Dropping the calls up to and including the match lets a later await
                            // for the same name find the next occurrence, as the double wait for
                            // onPurchaseCancelled needs; earlier calls are discarded unchecked.
                            calls.subList(0, j + 1).clear();
                            return json;
                        }
                    }
                }
                idle(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            // The failure lists the calls still held, showing what the page did receive.
            throw new AssertionError(name + " not called; the page got " + calls);
        }
    }

    /**
     * Records listener callbacks as short strings so a test can compare their exact order.
     */
    static class Recorder implements BillingManager.PurchaseUpdateListener {
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        public void onPurchaseSuccess(String id, Purchase p) { calls.add("success " + id); }
        public void onPurchaseFailed(String id, String msg) { calls.add("failed " + id + " " + msg); }
        public void onPurchaseCancelled() { calls.add("cancelled"); }
        public void onPurchaseConsumed(String id, Purchase p) { calls.add("consumed " + id); }
        public void onVerifySuccess(String id, Purchase p) { calls.add("verified " + id); }
        public void onVerifyFailed(String id, String msg) { calls.add("verifyFailed " + id); }
    }

    /**
     * One store per test instance; openPage and the direct-manager failure test install it as
     * BillingClient.store.
     */
    private final Store store = new Store();
    private Page page;
    private WebViewBridge bridge;

    @After
    public void tearDown() {
        if (bridge != null) bridge.destroy();
        BillingManager.resetInstance();
        BillingClient.store = new PlayStore();
        StandInServer.stop();
    }

    /** As a host app: its activity shows the page's WebView and makes the bridge with its own key pair's public key. */
    private void openPage() throws Exception {
        BillingClient.store = store;
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(2048);
        // Only the public key, Base64 of its X.509 encoding, is passed to the bridge; the private
        // key is not kept.
        String publicKey = Base64.getEncoder().encodeToString(keys.generateKeyPair().getPublic().getEncoded());
        Activity host = activity();
        page = new Page(host);
        // The page is shown in a live activity before the bridge wraps it.
        host.setContentView(page);
        bridge = new WebViewBridge(host, page, publicKey);
    }

    private static BillingManager connected() {
        BillingManager manager = BillingManager.getInstance(RuntimeEnvironment.getApplication(), "test-key", null);
        // 200 ms of looper time lets the connection finish before readiness is asserted.
        idle(Duration.ofMillis(200));
        assertTrue(manager.isBillingServiceReady());
        return manager;
    }

    private static void idle(Duration d) {
        // Advances the main looper's clock by d, running the tasks that fall due, delayed ones
        // such as timeouts included.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void productQueryBeforeTheConnectionFailsAndAfterItFindsNoProduct() {
        BillingManager manager = BillingManager.getInstance(RuntimeEnvironment.getApplication(), "test-key", null);
        List<Object> answers = new ArrayList<>();

        // Asked before any looper time has passed, so the connection is not yet made and the
        // answer is SERVICE_DISCONNECTED.
        manager.querySkuDetailsAsync(List.of("gold_100"), INAPP, (r, d) -> answers.add(r.getResponseCode()));
        idle(Duration.ofMillis(200));
        // After the connection, the query answers OK with an empty list for gold_100, because this
        // test never installs Store and the PlayStore in place gives no product.
        manager.querySkuDetailsAsync(List.of("gold_100"), INAPP, (r, d) -> { answers.add(r.getResponseCode()); answers.add(d); });
        idle(Duration.ofMillis(10));

        assertEquals(List.of(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                BillingClient.BillingResponseCode.OK, List.of()), answers);
    }

    @Test
    public void pageConfirmsTheDisclosureBuysAndRestoresWithoutTheConsumedItem() throws Exception {
        // Two purchases owned before the page opens: a purchased one that restore returns and a
        // pending one it leaves out.
        store.owned.add(purchase("GPA.0002", Purchase.PurchaseState.PURCHASED, "token-2"));
        store.owned.add(purchase("GPA.0003", Purchase.PurchaseState.PENDING, "token-3"));
        openPage();

        bridge.querySkuDetails("[\"gold_100\"]", INAPP);
        // The result JSON echoes the requested product type.
        assertTrue(page.await("onSkuDetailsSuccess").contains("\"requestType\":\"inapp\""));
        bridge.launchPurchase("vip_month", INAPP, "order-0");
        // vip_month was never queried and the store does not list it, so the launch fails.
        page.await("onPurchaseLaunchFailed");

        // With no token set, pay returns nothing: the launch is reported with its order number,
        // then cancelled.
        bridge.launchPurchase("gold_100", INAPP, "order-1");
        assertTrue(page.await("onPurchaseLaunchSuccess").contains("\"orderNo\":\"order-1\""));
        page.await("onPurchaseCancelled");
        // After confirming the disclosure the page hears onPurchaseCancelled again, as the store
        // still has no token.
        bridge.confirmDisclosure("gold_100", INAPP, "order-1");
        page.await("onDisclosureConfirmSuccess");
        page.await("onPurchaseCancelled");

        // A token issued by StandInServer, so verification of the next purchase succeeds.
        store.token = StandInServer.issuePurchaseToken("gold_100");
        bridge.launchPurchase("gold_100", INAPP, "order-2");
        String verified = page.await("onVerifySuccess");
        // The verification result carries the page's order number, the store's order id and an
        // expiry field.
        assertTrue(verified, verified.contains("\"orderNo\":\"order-2\"") && verified.contains("\"googleOrderId\":\"GPA.0001\"")
                && verified.contains("expireTime"));
        // Consuming follows verification and removes GPA.0001 from the owned list, which the
        // restore check below relies on.
        assertTrue(page.await("onPurchaseConsumed").contains("\"orderNo\":\"order-2\""));

        bridge.restorePurchases();
        String restored = page.await("onRestoreSuccess");
        // Restore returns only the purchased, unconsumed item: GPA.0001 was consumed and GPA.0003
        // is still pending.
        assertTrue(restored, restored.contains("GPA.0002") && !restored.contains("GPA.0001") && !restored.contains("GPA.0003"));
    }

    @Test
    public void refusedConnectionTimesOutAndAReconnectServesThePageAgain() throws Exception {
        store.refused = true;
        openPage();
        // 40 seconds of looper time with connections refused lets the readiness timeout fire,
        // after which the page hears isReady false.
        idle(Duration.ofSeconds(40));
        assertTrue(page.await("onBillingServiceReady").contains("\"isReady\":false"));

        store.refused = false;
        // Once connections are accepted, 10 seconds of looper time lets a reconnect happen, after
        // which queries succeed again.
        idle(Duration.ofSeconds(10));
        bridge.querySkuDetails("[\"gold_100\"]", INAPP);
        page.await("onSkuDetailsSuccess");
    }

    @Test
    public void paidPurchaseThatTheServerCannotVerifyIsReportedFailed() throws Exception {
        // A token StandInServer never issued, so the payment goes through but server verification
        // fails.
        store.token = "token-unissued";
        BillingClient.store = store;
        BillingManager manager = connected();
        // Queries gold_100 before launching, as the page test also does before a launch that
        // succeeds.
        manager.querySkuDetailsAsync(List.of("gold_100"), INAPP, (r, d) -> { });
        idle(Duration.ofMillis(10));
        Recorder recorder = new Recorder();

        assertTrue(manager.launchBillingFlow(activity(), "gold_100", INAPP, "order-9", recorder));
        // Polls until two callbacks are recorded, for up to about 30 seconds of sleeps.
        for (int i = 0; i < 300 && recorder.calls.size() < 2; i++) {
            idle(Duration.ofMillis(10));
            Thread.sleep(100);
        }

        // Exactly two calls in this order: the verify failure, then the purchase failure with the
        // manager's message, and no success or consumed call.
        assertEquals(List.of("verifyFailed order-9", "failed order-9 订单验证失败，请稍后重试"), recorder.calls);
        // The unverified purchase stays in the manager's cache under its order id instead of being
        // dropped.
        assertNotNull(manager.mPurchasesCache.get("GPA.0001"));
    }

    /**
     * Product details for gold_100 as a one-time item with a USD price and no subscription offers.
     */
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

    static Purchase purchase(String orderId, int state, String token) {
        // The purchase time is fixed when the purchase is built, so repeated reads agree.
        long time = System.currentTimeMillis();
        return new Purchase() {
            public String getOrderId() { return orderId; }
            public List<String> getProducts() { return List.of("gold_100"); }
            public int getPurchaseState() { return state; }
            public long getPurchaseTime() { return time; }
            public String getPurchaseToken() { return token; }
            // Every purchase built here reports itself unacknowledged and not auto-renewing.
            public boolean isAcknowledged() { return false; }
            public boolean isAutoRenewing() { return false; }
        };
    }
}
