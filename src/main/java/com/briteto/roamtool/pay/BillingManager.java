/*
 * Runs Google Play billing for the whole process as one shared instance. It builds and reconnects
 * a BillingClient, loads product details, launches purchases and sends each new purchase to a
 * backend over Retrofit for checking before it is consumed or acknowledged. A launch records a
 * session key (product, business order ID, time) in a map saved to SharedPreferences, and later
 * purchases are matched back to that business order ID by product and time. Play delivers results
 * to onPurchasesUpdated, which leads through handleSinglePurchase, verifyPurchaseOnServer and then
 * consumePurchase or acknowledgePurchase before PurchaseUpdateListener is told. A stored consent
 * switch gates all Firebase Analytics and Crashlytics reporting, and most steps first check
 * isDestroyed so that late callbacks are ignored.
 */
package com.briteto.roamtool.pay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 内购管理器（单例）：处理Google Play内购、服务端验证及数据收集授权
 */
public class BillingManager implements LifecycleObserver, PurchasesUpdatedListener {


    private static final String TAG = "BillingManager";
    // 内购配置常量
    private static final long RECONNECT_INTERVAL = 3000L;
    /**
     * Ten seconds: how long setBillingServiceListener and waitForBillingServiceReady wait before
     * reporting a timeout if the client is still not ready.
     */
    private static final long CONNECT_TIMEOUT = 10 * 1000L;
    /**
     * Retry numbers run from 0 to 5, so one connect cycle makes at most six startConnection
     * attempts before it gives up and schedules a full rebuild.
     */
    private static final int MAX_RETRY_COUNT = 5;
    /**
     * One hour, in milliseconds (3,600,000). Sessions older than this are dropped from
     * mBizOrderMap by clearExpiredBizOrders.
     */
    private static final long ORDER_EXPIRE_TIME = 60 * 60 * 1000L;
    /**
     * Index of the subscription offer used both to launch a subscription and to read its price and
     * currency, so all three always refer to the same offer.
     */
    private static final int DEFAULT_OFFER_INDEX = 0;

    // 隐私控制相关常量
    private static final String PREF_DATA_CONTROL = "data_collection_control";
    /**
     * Consent flag. It reads as true when absent, so collection stays on until the user answers
     * the dialog or calls setDataCollectionEnabled.
     */
    private static final String KEY_DATA_COLLECTION_ENABLED = "enabled";
    /**
     * Set to true as soon as the dialog has been handed to the listener, whatever the user
     * answers, so the dialog is requested at most once per install.
     */
    private static final String KEY_HAS_SHOWN_CONSENT_DIALOG = "has_shown_consent_dialog";

    // 成员变量
    private volatile static BillingManager sInstance;
    /**
     * Holds the application context taken in the constructor, so the singleton keeps no Activity
     * alive.
     */
    private final Context mContext;
    private final ApiService mApiService;
    /**
     * Used only to turn mBizOrderMap into JSON and back for SharedPreferences.
     */
    private final Gson mGson = new Gson();
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseCrashlytics mFirebaseCrashlytics;

    /**
     * Replaced on every successful call to launchBillingFlow. Later purchase, restore and consume
     * callbacks all go to whichever listener was set last.
     */
    private PurchaseUpdateListener mPurchaseListener;
    /**
     * Rebuilt by forceInitBillingClient and set to null by destroy, so code that runs after
     * destroy must check isDestroyed first.
     */
    private BillingClient mBillingClient;
    /**
     * Maps a session key from generateSessionId to the business order ID passed to
     * launchBillingFlow. It is persisted after every change so that matching still works after a
     * process restart.
     */
    private final Map<String, String> mBizOrderMap = new HashMap<>();
    /**
     * Business order ID of the most recent launch. A user cancel uses it to drop that launch's
     * sessions.
     */
    private String mLaunchedBizOrderId;
    private static final String PREF_PURCHASE_HISTORY = "purchase_history";
    private static final String KEY_BIZ_ORDER_MAP = "biz_order_map";
    /**
     * Base64 X.509 RSA public key, trimmed. It checks the signature on dynamic product lists and
     * is masked out of Crashlytics messages.
     */
    private final String BILLING_PUBLIC_KEY;
    /**
     * Product details keyed by product ID, filled both by setDynamicSkuDetails and by Play
     * queries. A later entry for the same ID overwrites the earlier one.
     */
    private final Map<String, ProductDetails> mProductDetailsMap = new HashMap<>();
    /**
     * Purchases keyed by Google order ID. Entries come from new and restored purchases, and
     * consumePurchase removes an entry when consumption succeeds.
     */
    public final Map<String, Purchase> mPurchasesCache = new HashMap<>();
    /**
     * Becomes true only after a signed dynamic list has been accepted, and nothing in this class
     * sets it back to false. It lets querySkuDetailsAsync answer from the cache.
     */
    private boolean mUseDynamicProductDetails = false;

    /**
     * Mirrors the stored consent flag. logFirebaseEvent and logCrashlytics read it before every
     * report.
     */
    private boolean mIsDataCollectionEnabled = true;
    private DataConsentListener mDataConsentListener;

    /**
     * Set once by destroy. getInstance clears it again when an existing instance is reused.
     */
    private final AtomicBoolean isDestroyed = new AtomicBoolean(false);
    /**
     * True while a startConnection call is waiting for its result. The compare-and-set in
     * connectToBillingService uses it to keep a second attempt from starting at the same time.
     */
    private final AtomicBoolean isConnecting = new AtomicBoolean(false);
    private BillingServiceListener mBillingServiceListener;
    private int retryCount = 0;
    /**
     * Guards forceInitBillingClient against being entered twice at once. forceInitBillingClient
     * clears it in its finally block.
     */
    private final AtomicBoolean isReconstructing = new AtomicBoolean(false);
    /**
     * Every listener notification, timeout and delayed retry is posted through this main-looper
     * handler.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runnables waiting for the next notifyBillingServiceReady. They run once when that happens
     * and are dropped on a rebuild or a timeout.
     */
    private final List<Runnable> connectCallbackQueue = new ArrayList<>();



    // 构造器
    private BillingManager(Context context, String billingPublicKey) {
        // The application context is used rather than the caller's, because this object lives as
        // long as the process.
        this.mContext = context.getApplicationContext();

        // Trimmed so that stray whitespace from configuration does not break Base64 decoding in
        // verifyProductDetailsSignature.
        this.BILLING_PUBLIC_KEY = billingPublicKey.trim();
        this.mApiService = createApiService();

        // Firebase is set up before the consent switch, because initDataCollectionSwitch applies
        // the stored flag to these instances. Both run before restoreBizOrderFromSP, whose failure
        // path logs to Crashlytics.
        initFirebaseTools();
        initDataCollectionSwitch();
        restoreBizOrderFromSP();

        // The client is built right away, but the first connection is posted with a 100 ms delay
        // instead of being started inside the constructor.
        forceInitBillingClient();
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed.get()) {
                    connectToBillingService(0);
                }
            }
        }, 100);
        // Subscribes to process lifecycle events, so onAppForeground runs each time the app comes
        // back to the foreground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        Log.d(TAG, "BillingManager初始化完成（强制创建新BillingClient）");
    }

    // 核心回调接口
    public interface DataConsentListener {
        /**
         * The UI shows consentContent and must run exactly one of onGranted or onDenied. That
         * choice stores the flag and then calls onConsentDialogDismissed.
         */
        void onShowDataConsentDialog(String consentContent, Runnable onGranted, Runnable onDenied);
        void onConsentDialogDismissed(boolean isGranted);
        void onDataCollectionStateChanged(boolean isEnabled);
    }

    /**
     * Receives readiness changes and a final timeout once connection retries are used up. Every
     * call is posted to the main thread.
     */
    public interface BillingServiceListener {
        void onServiceReady(boolean isReady);
        void onConnectTimeout();
    }

    /**
     * bizOrderId can be null when a purchase matched no recorded session, or when Play reports a
     * failure that belongs to no particular order.
     */
    public interface PurchaseUpdateListener {
        void onPurchaseSuccess(String bizOrderId, Purchase purchase);
        void onPurchaseFailed(String bizOrderId, String errorMsg);
        void onPurchaseCancelled();
        void onPurchaseConsumed(String bizOrderId, Purchase purchase);
        void onVerifySuccess(String bizOrderId, Purchase purchase);
        void onVerifyFailed(String bizOrderId, String errorMsg);
        /**
         * The subscription callbacks have empty default bodies, so listeners only override the
         * ones they need.
         */
        default void onSubscriptionRenewed(String bizOrderId, Purchase purchase) {}
        default void onSubscriptionExpired(String bizOrderId, Purchase purchase) {}
        default void onSubscriptionInGracePeriod(String bizOrderId, Purchase purchase) {}
    }

    // getInstance方法
    public static synchronized BillingManager getInstance(Context context, String billingPublicKey,
                                                          DataConsentListener dataConsentListener) {
        // Both arguments are checked on every call, including calls that only return the existing
        // instance.
        if (context == null) {
            throw new IllegalArgumentException("上下文不能为空");
        }
        if (TextUtils.isEmpty(billingPublicKey)) {
            throw new IllegalArgumentException("服务端公钥不能为空");
        }

        // The first call builds the instance. Later calls reuse it, but still replace the consent
        // listener and rebuild the billing connection.
        if (sInstance == null) {
            sInstance = new BillingManager(context, billingPublicKey);
            sInstance.setDataConsentListener(dataConsentListener);
            Log.d(TAG, "BillingManager 首次初始化");
        } else {
            // The compare-and-set keeps a second caller from starting another rebuild while one is
            // running. That caller then just gets the instance as it is.
            if (sInstance.isReconstructing.compareAndSet(false, true)) {
                // Clearing the flag brings back an instance that destroy() marked as destroyed but
                // that resetInstance never dropped.
                sInstance.isDestroyed.set(false);
                sInstance.retryCount = 0;
                sInstance.setDataConsentListener(dataConsentListener);
                sInstance.forceInitBillingClient();
                sInstance.connectToBillingService(0);
                sInstance.isReconstructing.set(false);
                Log.d(TAG, "BillingManager 复用实例，强制重建BillingClient");
            } else {
                Log.d(TAG, "正在重建BillingClient，跳过重复调用");
            }
        }

        // Runs on every call, but only shows the dialog if it has never been shown and a listener
        // is set.
        sInstance.checkAndShowConsentDialog();
        return sInstance;
    }

    /**
     * Tears down the current instance, so the next getInstance builds a fresh one with new state
     * from SharedPreferences.
     */
    public static synchronized void resetInstance() {
        if (sInstance != null) {
            sInstance.destroy();
            sInstance = null;
            Log.d(TAG, "BillingManager 单例已重置");
        }
    }

    /**
     * Closes any existing client, builds a new one with this object as its
     * PurchasesUpdatedListener, and discards queued connect callbacks. The finally block clears
     * isReconstructing even when the builder throws, so callers that set the flag are never left
     * blocked.
     */
    private void forceInitBillingClient() {
        try {
            if (mBillingClient != null) {
                try {
                    // endConnection is only called on a ready client. A client that is not ready
                    // is simply dropped when the field is set to null.
                    if (mBillingClient.isReady()) {
                        mBillingClient.endConnection();
                        Log.d(TAG, "旧BillingClient已通过公开API关闭");
                    }
                } catch (Exception e) {
                    Log.w(TAG, "关闭旧BillingClient异常：" + e.getMessage());
                } finally {
                    mBillingClient = null;
                }
            }

            Log.d(TAG, "创建全新BillingClient实例");
            // Pending purchases are enabled, so Play may deliver purchases in a state other than
            // PURCHASED, and handleSinglePurchase skips those.
            mBillingClient = BillingClient.newBuilder(mContext)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            // Callbacks queued for the old client are discarded. Their waiters still get their own
            // delayed timeout runnables.
            connectCallbackQueue.clear();
        } finally {
            isReconstructing.set(false);
        }
    }

    private void setDataConsentListener(DataConsentListener listener) {
        this.mDataConsentListener = listener;
    }

    /**
     * Three cases. If the client is ready, readiness is reported at once. If a connection is in
     * flight, one deferred report is queued and a 10 s timeout is armed. Otherwise "not ready" is
     * reported immediately.
     */
    public void setBillingServiceListener(BillingServiceListener listener) {
        this.mBillingServiceListener = listener;
        if (mBillingClient != null && mBillingClient.isReady()) {
            notifyBillingServiceReady(true);
        } else if (isConnecting.get()) {
            // The queued report reads isReady when the queue is flushed, so it reports the real
            // state then and not the state at registration.
            connectCallbackQueue.add(new Runnable() {
                @Override
                public void run() {
                    if (mBillingServiceListener != null) {
                        mBillingServiceListener.onServiceReady(mBillingClient.isReady());
                    }
                }
            });
            // After CONNECT_TIMEOUT, onConnectTimeout fires only if a connection is still in
            // progress and the client is still not ready. It is not called directly, only through
            // this check.
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isConnecting.get() && !mBillingClient.isReady()) {
                        if (mBillingServiceListener != null) {
                            mBillingServiceListener.onConnectTimeout();
                        }
                    }
                }
            }, CONNECT_TIMEOUT);
        } else {
            notifyBillingServiceReady(false);
        }
    }

    /**
     * Runs onReady on the main thread as soon as the client is ready, or onTimeout after 10 s if
     * it is not. It starts a connection only when none is already in flight.
     */
    public void waitForBillingServiceReady(Runnable onReady, Runnable onTimeout) {
        if (mBillingClient != null && mBillingClient.isReady()) {
            if (onReady != null) mMainHandler.post(onReady);
            return;
        }

        // The queued check runs on any flush, including a flush that reports failure, so onReady
        // is posted only if the client really is ready at that moment.
        connectCallbackQueue.add(new Runnable() {
            @Override
            public void run() {
                if (mBillingClient.isReady() && onReady != null) {
                    mMainHandler.post(onReady);
                }
            }
        });

        // The timeout checks the live client, so it stays quiet if the connection came up during
        // the 10 s wait.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mBillingClient.isReady() && !isDestroyed.get() && onTimeout != null) {
                    mMainHandler.post(onTimeout);
                    connectCallbackQueue.remove(this);
                }
            }
        }, CONNECT_TIMEOUT);

        // Connecting is started last, so the queued callback is in place before any result can
        // flush the queue.
        if (!isConnecting.get()) {
            connectToBillingService(0);
        }
    }

    /**
     * Posts the listener notification and then flushes every queued callback. It returns before
     * the flush when no listener is set, so the queue keeps waiting until a notification happens
     * while a listener exists.
     */
    private void notifyBillingServiceReady(final boolean isReady) {
        if (mBillingServiceListener == null) return;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mBillingServiceListener.onServiceReady(isReady);
            }
        });

        // Queued callbacks are posted after the listener notification, so they run after it on the
        // main thread.
        for (Runnable callback : connectCallbackQueue) {
            mMainHandler.post(callback);
        }
        connectCallbackQueue.clear();
    }

    /**
     * Runs when retries are used up. Queued callbacks are dropped without running, and the
     * connecting flag is cleared so a later attempt can start.
     */
    private void notifyConnectTimeout() {
        if (mBillingServiceListener != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBillingServiceListener.onConnectTimeout();
                }
            });
        }
        connectCallbackQueue.clear();
        isConnecting.set(false);
    }

    /**
     * Returns true only for a live, ready client. Every false result also starts recovery: a
     * delayed rebuild when the client is null, or a reconnect when it is not ready.
     */
    public boolean checkBillingServiceState() {
        if (isDestroyed.get()) {
            Log.d(TAG, "检查状态失败：实例已销毁");
            return false;
        }

        if (mBillingClient == null) {
            Log.d(TAG, "BillingClient为空，触发重建");
            // The rebuild is delayed by RECONNECT_INTERVAL and guarded by the reconstruction flag,
            // so repeated checks while the client is null lead to at most one rebuild at a time.
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed.get() && isReconstructing.compareAndSet(false, true)) {
                        forceInitBillingClient();
                        connectToBillingService(0);
                    }
                }
            }, RECONNECT_INTERVAL);
            return false;
        }

        if (!mBillingClient.isReady()) {
            Log.d(TAG, "BillingClient未就绪，触发重连");
            // A reconnect is only started when none is in flight. Otherwise the current attempt is
            // left to finish.
            if (!isConnecting.get()) {
                connectToBillingService(0);
            }
            return false;
        }

        return true;
    }

    /**
     * A plain check with no side effects, unlike checkBillingServiceState, which also starts
     * reconnects.
     */
    public boolean isBillingServiceReady() {
        return mBillingClient != null && mBillingClient.isReady() && !isDestroyed.get();
    }

    /**
     * If Firebase setup throws, both fields stay null. Every reporting helper checks for null, so
     * billing still works without analytics.
     */
    private void initFirebaseTools() {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
            mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
            Log.d(TAG, "✅ 成功获取全局Firebase实例（Analytics/Crashlytics）");
        } catch (Exception e) {
            Log.e(TAG, "❌ 获取Firebase实例失败：" + e.getMessage());
        }
    }



    // 业务订单工具方法
    private void restoreBizOrderFromSP() {
        // Uses the same preferences file that isFirstTimePurchase reads, under its own key.
        SharedPreferences sp = mContext.getSharedPreferences(PREF_PURCHASE_HISTORY, Context.MODE_PRIVATE);
        String json = sp.getString(KEY_BIZ_ORDER_MAP, "");
        if (!TextUtils.isEmpty(json)) {
            try {
                Type type = new TypeToken<Map<String, String>>(){}.getType();
                Map<String, String> allData = mGson.fromJson(json, type);
                if (allData != null) {
                    Map<String, String> validData = new HashMap<>();
                    for (Map.Entry<String, String> entry : allData.entrySet()) {
                        // Only keys that contain '|' are kept, which is the separator used by
                        // generateSessionId. Any other entries are dropped.
                        if (entry.getKey().contains("|")) {
                            validData.put(entry.getKey(), entry.getValue());
                        }
                    }
                    mBizOrderMap.putAll(validData);
                    Log.d(TAG, "从SP恢复有效业务订单数：" + validData.size());
                }
            } catch (Exception e) {
                logCrashlytics("恢复业务订单失败：" + e.getMessage());
            }
        }
        // Runs even when nothing was restored. Restored sessions more than an hour old are removed
        // and the shortened map is saved.
        clearExpiredBizOrders();
    }

    /**
     * Writes the whole map as JSON with apply(), so the write goes to disk in the background while
     * the in-memory map stays authoritative.
     */
    private void saveBizOrderToSP() {
        SharedPreferences sp = mContext.getSharedPreferences(PREF_PURCHASE_HISTORY, Context.MODE_PRIVATE);
        String json = mGson.toJson(mBizOrderMap);
        sp.edit().putString(KEY_BIZ_ORDER_MAP, json).apply();
    }

    /**
     * Builds a five-part key. For example, product "gold_100", user "u42" and time 1000000 give
     * "session|gold_100|u42|1000000|" followed by the first eight characters of a random UUID, so
     * two launches in the same millisecond still get different keys.
     */
    private String generateSessionId(String productId, String userId) {
        long t = System.currentTimeMillis();
        return "session|" + productId + "|" + userId + "|" + t + "|" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Returns the business order ID of the first session with the same product whose time is
     * within 10 minutes of the purchase time. HashMap order is unspecified, so when several
     * sessions qualify, which one wins is arbitrary. It returns null when none match.
     */
    private String matchBizOrderId(Purchase purchase) {
        String purchaseProductId = getFirstProductIdFromPurchase(purchase);
        long purchaseTime = purchase.getPurchaseTime();
        Log.d(TAG, "开始匹配业务订单：productId=" + purchaseProductId + ", purchaseTime=" + purchaseTime);

        for (Map.Entry<String, String> entry : mBizOrderMap.entrySet()) {
            String sessionId = entry.getKey();
            String bizOrderId = entry.getValue();

            try {
                String[] sessionParts = sessionId.split("\\|");
                // A key with more or fewer than five parts is skipped, for example when the
                // product or user ID itself contains '|'.
                if (sessionParts.length != 5) {
                    Log.w(TAG, "sessionId格式错误：" + sessionId);
                    continue;
                }

                String sessionProductId = sessionParts[1];
                // A non-numeric time throws NumberFormatException. The catch below skips only that
                // entry and goes on to the rest.
                long sessionTime = Long.parseLong(sessionParts[3]);

                if (purchaseProductId.equals(sessionProductId)) {
                    // Example: a session at 1,000,000 ms and a purchase at 1,300,000 ms differ by
                    // 300,000 ms (5 minutes), which is under the 600,000 ms limit, so they match.
                    long timeDiff = Math.abs(purchaseTime - sessionTime);
                    if (timeDiff < 10 * 60 * 1000) {
                        Log.d(TAG, "匹配成功：bizOrderId=" + bizOrderId + ", 时间差=" + timeDiff + "ms");
                        return bizOrderId;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "匹配异常：" + e.getMessage() + ", sessionId=" + sessionId);
            }
        }

        Log.w(TAG, "未匹配到业务订单（productId：" + purchaseProductId + "）");
        return null;
    }

    /**
     * Returns the time part of a session key, or 0 when the key is malformed.
     * clearExpiredBizOrders then sees such a key as very old and removes it.
     */
    private long extractTimeFromSessionId(String sessionId) {
        try {
            String[] parts = sessionId.split("\\|");
            return parts.length == 5 ? Long.parseLong(parts[3]) : 0;
        } catch (Exception e) {
            Log.e(TAG, "提取时间戳失败：" + e.getMessage());
            return 0;
        }
    }

    /**
     * Removes every session mapped to this business order ID, since repeated launches for one ID
     * leave several keys. Keys are collected first so that the map is not changed while it is
     * being iterated.
     */
    private void removeMatchedBizOrder(String bizOrderId) {
        if (TextUtils.isEmpty(bizOrderId)) return;
        List<String> keysToRemove = new ArrayList<>();
        for (Map.Entry<String, String> entry : mBizOrderMap.entrySet()) {
            if (bizOrderId.equals(entry.getValue())) {
                keysToRemove.add(entry.getKey());
            }
        }
        for (String key : keysToRemove) {
            mBizOrderMap.remove(key);
        }
        // The map is saved only when something was removed, which avoids a write on every call.
        if (!keysToRemove.isEmpty()) {
            saveBizOrderToSP();
            Log.d(TAG, "清理业务订单关联：" + bizOrderId);
        }
    }

    /**
     * Example: with now = 5,000,000 ms, a session stamped 1,000,000 ms is 4,000,000 ms old, which
     * is more than 3,600,000, so it is removed and the map is saved.
     */
    private void clearExpiredBizOrders() {
        long now = System.currentTimeMillis();
        List<String> expiredKeys = new ArrayList<>();

        for (String sessionId : mBizOrderMap.keySet()) {
            long sessionTime = extractTimeFromSessionId(sessionId);
            if (now - sessionTime > ORDER_EXPIRE_TIME) {
                expiredKeys.add(sessionId);
            }
        }

        for (String key : expiredKeys) {
            mBizOrderMap.remove(key);
        }

        if (!expiredKeys.isEmpty()) {
            saveBizOrderToSP();
            Log.d(TAG, "清理过期业务订单数：" + expiredKeys.size());
        }
    }

    // 隐私与数据收集管理
    private void initDataCollectionSwitch() {
        // Loads the stored flag with true as the default and pushes it to whichever Firebase
        // instances were created.
        SharedPreferences sp = mContext.getSharedPreferences(PREF_DATA_CONTROL, Context.MODE_PRIVATE);
        mIsDataCollectionEnabled = sp.getBoolean(KEY_DATA_COLLECTION_ENABLED, true);

        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(mIsDataCollectionEnabled);
        }
        if (mFirebaseCrashlytics != null) {
            mFirebaseCrashlytics.setCrashlyticsCollectionEnabled(mIsDataCollectionEnabled);
        }
    }

    /**
     * Asks the listener to show the dialog only when it was never shown, a listener is set and the
     * instance is live. The shown flag is stored right away, so a dialog closed without an answer
     * is not asked for again.
     */
    private void checkAndShowConsentDialog() {
        SharedPreferences sp = mContext.getSharedPreferences(PREF_DATA_CONTROL, Context.MODE_PRIVATE);
        boolean hasShown = sp.getBoolean(KEY_HAS_SHOWN_CONSENT_DIALOG, false);
        if (!hasShown && mDataConsentListener != null && !isDestroyed.get()) {
            String content = generateConsentContent();
            // Each answer is wrapped in a Runnable that calls back into this object, so the UI
            // never writes the preferences itself.
            mDataConsentListener.onShowDataConsentDialog(
                    content,
                    new Runnable() { public void run() { onUserConsentGranted(); }},
                    new Runnable() { public void run() { onUserConsentDenied(); }}
            );
            sp.edit().putBoolean(KEY_HAS_SHOWN_CONSENT_DIALOG, true).apply();
        }
    }

    /**
     * Fixed consent text passed to the dialog. It does not depend on any state.
     */
    private String generateConsentContent() {
        return "[数据收集授权]\n\n为完成内购服务，我们可能收集以下必要信息：\n1. 订单ID、商品ID、购买时间（用于订单验证与恢复）\n2. 支付状态（确认购买是否成功）\n3. 基础设备信息（如系统版本，用于排查支付问题）\n\n数据用途：仅用于内购交易处理及售后服务，不用于其他目的。\n数据存储：订单完成后保留180天，之后自动匿名化删除。\n您可随时在[设置-隐私中心]关闭数据收集。\n\n是否同意上述数据收集？";
    }

    /**
     * Stores consent as true, turns both Firebase collectors on and tells the listener the dialog
     * ended with a grant.
     */
    private void onUserConsentGranted() {
        Log.d(TAG, "用户同意数据收集");
        mContext.getSharedPreferences(PREF_DATA_CONTROL, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_DATA_COLLECTION_ENABLED, true).apply();
        mIsDataCollectionEnabled = true;

        if (mFirebaseAnalytics != null) mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        if (mFirebaseCrashlytics != null) mFirebaseCrashlytics.setCrashlyticsCollectionEnabled(true);
        if (mDataConsentListener != null) mDataConsentListener.onConsentDialogDismissed(true);
    }

    /**
     * Stores consent as false, turns both Firebase collectors off and tells the listener the
     * dialog ended with a refusal.
     */
    private void onUserConsentDenied() {
        Log.d(TAG, "用户拒绝数据收集");
        mContext.getSharedPreferences(PREF_DATA_CONTROL, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_DATA_COLLECTION_ENABLED, false).apply();
        mIsDataCollectionEnabled = false;

        if (mFirebaseAnalytics != null) mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
        if (mFirebaseCrashlytics != null) mFirebaseCrashlytics.setCrashlyticsCollectionEnabled(false);
        if (mDataConsentListener != null) mDataConsentListener.onConsentDialogDismissed(false);
    }

    /**
     * Sets the flag before logging the toggle event, and logFirebaseEvent checks that flag. So
     * turning collection on is reported, while turning it off is not.
     */
    public void setDataCollectionEnabled(boolean enabled) {
        mContext.getSharedPreferences(PREF_DATA_CONTROL, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_DATA_COLLECTION_ENABLED, enabled).apply();
        mIsDataCollectionEnabled = enabled;

        if (mFirebaseAnalytics != null) mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
        if (mFirebaseCrashlytics != null) mFirebaseCrashlytics.setCrashlyticsCollectionEnabled(enabled);

        Bundle bundle = new Bundle();
        bundle.putBoolean("enabled", enabled);
        logFirebaseEvent("data_collection_toggled", bundle);

        if (mDataConsentListener != null) {
            mDataConsentListener.onDataCollectionStateChanged(enabled);
        }
    }

    public boolean isDataCollectionEnabled() {
        return mIsDataCollectionEnabled;
    }

    // Firebase上报工具方法
    private void logFirebaseEvent(String eventName, Bundle params) {
        if (mFirebaseAnalytics == null) {
            Log.w(TAG, "Firebase Analytics未初始化，跳过事件：" + eventName);
            return;
        }
        if (mIsDataCollectionEnabled && !isDestroyed.get()) {
            Bundle filteredParams = filterSensitiveParams(params);
            mFirebaseAnalytics.logEvent(eventName, filteredParams);
            Log.d(TAG, "上报Firebase事件：" + eventName + "，参数：" + filteredParams);
        } else {
            Log.d(TAG, "数据收集关闭或实例已销毁，跳过事件：" + eventName);
        }
    }

    /**
     * With consent off, the message goes to the local log unfiltered instead of to Crashlytics.
     */
    private void logCrashlytics(String message) {
        if (mFirebaseCrashlytics == null) {
            Log.w(TAG, "Firebase Crashlytics未初始化，跳过日志：" + message);
            return;
        }
        if (mIsDataCollectionEnabled && !isDestroyed.get()) {
            String filteredMsg = filterSensitiveInfo(message);
            mFirebaseCrashlytics.log(filteredMsg);
        } else {
            Log.e(TAG, "数据收集关闭或实例已销毁，跳过日志：" + message);
        }
    }

    // 日志埋点加上过滤
    private Bundle filterSensitiveParams(Bundle original) {
        // A null Bundle passes through as null. Firebase logEvent accepts null parameters, which
        // the disconnect event relies on.
        if (original == null) return null;
        // Works on a copy, so the caller's Bundle keeps the order and token keys.
        Bundle filtered = new Bundle(original);
        filtered.remove("order_id");
        filtered.remove("purchase_token");
        filtered.remove("biz_order_id");
        return filtered;
    }

    /**
     * Replaces each occurrence of the public key. Each token or biz-order value is replaced up to
     * the next '&'. For example, "purchase_token=abc&x=1" becomes "purchase_token=[REDACTED]&x=1".
     */
    private String filterSensitiveInfo(String message) {
        if (TextUtils.isEmpty(message)) return message;
        return message.replace(BILLING_PUBLIC_KEY, "[REDACTED_KEY]")
                .replaceAll("purchase_token=.*?&", "purchase_token=[REDACTED]&")
                .replaceAll("biz_order_id=.*?&", "biz_order_id=[REDACTED]&");
    }

    // 连接与重试机制
    private void connectToBillingService(int currentRetry) {
        // A destroyed or missing client ends the attempt at once with a "not ready" notification,
        // which also flushes queued callbacks.
        if (isDestroyed.get() || mBillingClient == null) {
            Log.w(TAG, "连接中断：实例已销毁或BillingClient为空");
            notifyBillingServiceReady(false);
            isConnecting.set(false);
            return;
        }

        // An already ready client needs no new connection, so readiness is reported and the flag
        // is cleared.
        if (mBillingClient.isReady()) {
            notifyBillingServiceReady(true);
            isConnecting.set(false);
            return;
        }

        // Only the caller that moves isConnecting from false to true goes on to connect. Any later
        // caller returns until that attempt reports back.
        if (!isConnecting.compareAndSet(false, true)) {
            Log.d(TAG, "已有连接任务在执行，跳过重复调用");
            return;
        }

        Log.d(TAG, "发起内购服务连接（重试次数：" + currentRetry + "/" + MAX_RETRY_COUNT + "）");
        // startConnection is asynchronous. The outcome arrives in one of the two listener methods
        // below.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                // The flag is cleared first so that the scheduled retry, or any other caller, can
                // pass the compare-and-set again.
                isConnecting.set(false);

                if (isDestroyed.get()) {
                    Log.w(TAG, "连接结果已忽略：实例已销毁");
                    return;
                }

                int resultCode = result.getResponseCode();
                String debugMsg = result.getDebugMessage() != null ? result.getDebugMessage() : "无详细信息";

                if (resultCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "内购服务连接成功");
                    notifyBillingServiceReady(true);
                    logFirebaseEvent("billing_service_up", new Bundle());
                    // After every successful connect, existing purchases are queried and cached.
                    // This also covers the query that onAppForeground tries before the rebuilt
                    // client is ready.
                    queryPurchasesAsync();
                    retryCount = 0;
                } else {
                    String failMsg = "内购服务连接失败（" + currentRetry + "次）：" + debugMsg;
                    logCrashlytics(failMsg + "（错误码：" + resultCode + "）");
                    notifyBillingServiceReady(false);

                    // The backoff grows by one second per attempt: failures at retries 0 to 4 wait
                    // 1, 2, 3, 4 and 5 seconds. A failure at retry 5 stops the loop.
                    if (currentRetry < MAX_RETRY_COUNT) {
                        long delay = (currentRetry + 1) * 1000L;
                        Log.d(TAG, "延迟" + delay + "ms后重试连接");
                        mMainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isDestroyed.get()) {
                                    connectToBillingService(currentRetry + 1);
                                }
                            }
                        }, delay);
                    } else {
                        Bundle failBundle = new Bundle();
                        failBundle.putInt("error_code", resultCode);
                        logFirebaseEvent("billing_service_down", failBundle);
                        Log.e(TAG, "连接重试耗尽，服务不可用");
                        notifyConnectTimeout();
                        // After a timeout, a fresh client is built and a new cycle starts from
                        // retry 0 after 6 seconds. The reconstruction flag keeps this from
                        // overlapping with another rebuild.
                        mMainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isDestroyed.get() && isReconstructing.compareAndSet(false, true)) {
                                    forceInitBillingClient();
                                    connectToBillingService(0);
                                }
                            }
                        }, RECONNECT_INTERVAL * 2);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isConnecting.set(false);
                Log.w(TAG, "内购服务断开，3秒后重连");
                notifyBillingServiceReady(false);
                logFirebaseEvent("billing_service_down", null);

                if (!isDestroyed.get()) {
                    mMainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed.get()) {
                                connectToBillingService(0);
                            }
                        }
                    }, RECONNECT_INTERVAL);
                }
            }
        });
    }

    // 商品信息查询与签名验证
    public void setDynamicSkuDetails(@Nullable List<ProductDetails> details, @Nullable String signature) {
        // Accepts a product list from outside Play only if its signature checks against
        // BILLING_PUBLIC_KEY. Accepted entries are merged into mProductDetailsMap and switch
        // querySkuDetailsAsync to its cache path.
        if (isDestroyed.get()) return;
        Bundle s = new Bundle();
        s.putInt("item_count", details == null ? 0 : details.size());
        logFirebaseEvent("dynamic_product_process_start", s);

        if (details == null || details.isEmpty()) {
            Log.w(TAG, "动态商品为空，跳过更新");
            logFirebaseEvent("dynamic_product_empty", null);
            return;
        }

        // A list that fails the check leaves both the map and the dynamic flag unchanged.
        if (!verifyProductDetailsSignature(details, signature)) {
            logCrashlytics("动态商品签名验证失败（可能被篡改）");
            logFirebaseEvent("dynamic_product_signature_failed", null);
            return;
        }

        for (ProductDetails pd : details) {
            mProductDetailsMap.put(pd.getProductId(), pd);
            String currency = getProductCurrencyCode(pd);
            String price = getProductDisplayPrice(pd);
            Log.d(TAG, "动态商品：" + pd.getProductId() + "，币种：" + currency + "，价格：" + price);
        }

        mUseDynamicProductDetails = true;
        Log.d(TAG, "动态商品更新成功，数量：" + details.size());
        Bundle ds = new Bundle();
        ds.putInt("item_count", details.size());
        ds.putBoolean("is_dynamic", true);
        logFirebaseEvent("dynamic_product_update_success", ds);
    }

    /**
     * Signs no structure, just one string. For each product in list order it appends ID, price
     * micros, type and currency with no separators; for example "gem", 990000, "inapp", "USD"
     * gives "gem990000inappUSD". The signer must build the same string, with the same list order
     * and the same default-charset bytes.
     */
    private boolean verifyProductDetailsSignature(List<ProductDetails> details, String signature) {
        if (TextUtils.isEmpty(BILLING_PUBLIC_KEY) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "公钥或签名为空，验证失败");
            return false;
        }

        try {
            StringBuilder params = new StringBuilder();
            for (ProductDetails pd : details) {
                params.append(pd.getProductId());
                params.append(getProductPriceMicros(pd));
                params.append(pd.getProductType());
                params.append(getProductCurrencyCode(pd));
            }
            byte[] paramBytes = params.toString().getBytes();

            // java.util.Base64's basic decoder rejects line breaks or other non-alphabet
            // characters. That throws, and the catch below turns it into a false result.
            byte[] keyBytes = Base64.getDecoder().decode(BILLING_PUBLIC_KEY);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(paramBytes);
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            logCrashlytics("签名验证异常：" + e.getMessage());
            return false;
        }
    }

    /**
     * The listener is called exactly once on every path. The early exits pass a null details list
     * together with a SERVICE_DISCONNECTED or ERROR code.
     */
    public void querySkuDetailsAsync(@NonNull List<String> productIds, @NonNull String productType, @NonNull ProductDetailsResponseListener listener) {
        // checkBillingServiceState also starts a reconnect or rebuild, so a caller can retry after
        // the service comes up.
        if (!checkBillingServiceState()) {
            Log.e(TAG, "BillingClient无效，正在重建");
            listener.onProductDetailsResponse(
                    BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                            .setDebugMessage("BillingClient无效，正在重建")
                            .build(),
                    null
            );
            return;
        }
        if (isDestroyed.get()) {
            listener.onProductDetailsResponse(
                    BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                            .setDebugMessage("BillingManager已销毁")
                            .build(),
                    null
            );
            return;
        }

        if (!isBillingServiceReady()) {
            Log.e(TAG, "内购服务未就绪，无法查询商品");
            connectToBillingService(0);
            listener.onProductDetailsResponse(
                    BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                            .setDebugMessage("内购服务未就绪，无法查询商品")
                            .build(),
                    null
            );
            return;
        }

        // Only cached products whose type matches the requested type are kept.
        List<ProductDetails> cachedDetails = new ArrayList<>();
        for (String productId : productIds) {
            ProductDetails pd = mProductDetailsMap.get(productId);
            if (pd != null && productType.equals(pd.getProductType())) {
                cachedDetails.add(pd);
            }
        }
        // The cache is used only after a verified dynamic list has arrived and at least one
        // requested ID is found. Requested IDs that are not cached are then left out and not
        // queried.
        if (mUseDynamicProductDetails && !cachedDetails.isEmpty()) {
            Log.d(TAG, "使用动态商品缓存，数量：" + cachedDetails.size());
            listener.onProductDetailsResponse(
                    BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                    cachedDetails
            );
            return;
        }

        // Each requested ID becomes one Product entry with the same type, so a single call covers
        // only one product type.
        List<QueryProductDetailsParams.Product> queryProducts = new ArrayList<>();
        for (String productId : productIds) {
            queryProducts.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(productType)
                            .build()
            );
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(queryProducts)
                .build();

        mBillingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult result, @Nullable List<ProductDetails> details) {
                if (isDestroyed.get()) return;

                int resultCode = result.getResponseCode();
                String debugMsg = result.getDebugMessage() != null ? result.getDebugMessage() : "无详细信息";

                // Successful results are cached, so executeBillingFlow and the price helpers can
                // find them later by product ID.
                if (resultCode == BillingClient.BillingResponseCode.OK && details != null) {
                    for (ProductDetails pd : details) {
                        mProductDetailsMap.put(pd.getProductId(), pd);
                        String currencyCode = getProductCurrencyCode(pd);
                        String formattedPrice = getProductDisplayPrice(pd);
                        Log.d(TAG, "商品查询结果：ID=" + pd.getProductId() + "，类型=" + pd.getProductType() +
                                "，币种代码=" + currencyCode + "，格式化价格=" + formattedPrice);
                    }
                    Log.d(TAG, "静态商品查询成功，数量：" + details.size());
                } else {
                    String errMsg = "静态商品查询失败：" + debugMsg;
                    Log.e(TAG, errMsg);
                    logCrashlytics(errMsg + "（错误码：" + resultCode + "）");
                }

                // The listener gets Play's own result even on failure, and details may be null.
                listener.onProductDetailsResponse(result, details);
            }
        });
    }


    /**
     * The userId argument is used as the business order ID: it is recorded against the session and
     * passed back in every callback for this launch.
     */
    public boolean launchBillingFlow(@NonNull Activity activity, @NonNull String productId, @NonNull String productType,
                                     @NonNull String userId, @NonNull PurchaseUpdateListener listener) {
        // Each early failure reports through the listener passed in, before that listener replaces
        // mPurchaseListener.
        if (!checkBillingServiceState()) {
            if (listener != null) {
                listener.onPurchaseFailed(userId, "内购服务初始化中，请稍后重试");
            }
            return false;
        }

        if (isDestroyed.get()) {
            if (listener != null) listener.onPurchaseFailed(userId, "BillingManager已销毁");
            return false;
        }

        if (TextUtils.isEmpty(userId)) {
            Log.e(TAG, "业务订单ID不能为空，无法发起内购");
            if (listener != null) listener.onPurchaseFailed(userId, "订单信息异常，请重试");
            return false;
        }

        if (!isBillingServiceReady()) {
            Log.e(TAG, "内购服务未就绪，无法启动购买");
            if (listener != null) listener.onPurchaseFailed(userId, "内购服务未就绪，请稍后重试");
            connectToBillingService(0); // 触发重连
            return false;
        }

        // Set before launching, so failures inside executeBillingFlow and later onPurchasesUpdated
        // results reach this listener.
        this.mPurchaseListener = listener;

        return executeBillingFlow(activity, productId, productType, userId);
    }


    /**
     * Records the session first, then rolls it back (removed and saved) on each failure path. Only
     * a launch that Play accepts leaves a session for matchBizOrderId.
     */
    private boolean executeBillingFlow(@NonNull Activity activity, @NonNull String productId, @NonNull String productType,
                                    @NonNull String userId) {
        String sessionId = generateSessionId(productId, userId);
        mBizOrderMap.put(sessionId, userId);
        mLaunchedBizOrderId = userId;
        saveBizOrderToSP();
        Log.d(TAG, "生成sessionId：" + sessionId + "（关联bizOrderId：" + userId + "）");

        if (!isBillingServiceReady()) {
            Log.e(TAG, "内购服务未就绪，无法启动购买");
            if (mPurchaseListener != null) {
                mPurchaseListener.onPurchaseFailed(userId, "内购服务未就绪，无法启动购买");
            }
            mBizOrderMap.remove(sessionId);
            saveBizOrderToSP();
            return false;
        }

        // Details must already be in the map under the same type, loaded by querySkuDetailsAsync
        // or setDynamicSkuDetails, or the launch fails.
        ProductDetails pd = mProductDetailsMap.get(productId);
        if (pd == null || !productType.equals(pd.getProductType())) {
            String errMsg = "商品详情不存在（productId：" + productId + "）";
            Log.e(TAG, errMsg);
            if (mPurchaseListener != null) mPurchaseListener.onPurchaseFailed(userId, errMsg);
            mBizOrderMap.remove(sessionId);
            saveBizOrderToSP();
            return false;
        }

        BillingFlowParams.ProductDetailsParams detailsParams;
        if (BillingClient.ProductType.INAPP.equals(productType)) {
            detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(pd)
                    .build();
        } else if (BillingClient.ProductType.SUBS.equals(productType)) {
            List<ProductDetails.SubscriptionOfferDetails> offerList = pd.getSubscriptionOfferDetails();
            if (offerList == null || offerList.isEmpty()) {
                String errMsg = "订阅商品无可用优惠（productId：" + productId + "）";
                Log.e(TAG, errMsg);
                if (mPurchaseListener != null) mPurchaseListener.onPurchaseFailed(userId, errMsg);
                mBizOrderMap.remove(sessionId);
                saveBizOrderToSP();
                return false;
            }

            // Subscriptions use the offer token of the first offer. Any later offers cannot be
            // chosen from here.
            String offerToken = offerList.get(DEFAULT_OFFER_INDEX).getOfferToken();
            detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(pd)
                    .setOfferToken(offerToken)
                    .build();
        } else {
            String errMsg = "不支持的商品类型：" + productType;
            Log.e(TAG, errMsg);
            if (mPurchaseListener != null) mPurchaseListener.onPurchaseFailed(userId, errMsg);
            mBizOrderMap.remove(sessionId);
            saveBizOrderToSP();
            return false;
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(List.of(detailsParams))
                .build();

        // An OK result only means the purchase screen opened. The outcome arrives later in
        // onPurchasesUpdated.
        BillingResult launchResult = mBillingClient.launchBillingFlow(activity, flowParams);
        // When Play refuses to open the flow, the listener is told and the session recorded for
        // this attempt is removed.
        if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            String errMsg = "内购启动失败：" + launchResult.getDebugMessage();
            Log.e(TAG, errMsg);
            if (mPurchaseListener != null) mPurchaseListener.onPurchaseFailed(userId, errMsg);
            mBizOrderMap.remove(sessionId);
            saveBizOrderToSP();
        } else {
            Log.d(TAG, "内购流程启动成功（productId：" + productId + "，业务订单ID：" + userId + "）");
            Bundle checkoutBundle = new Bundle();
            checkoutBundle.putString("item_id", productId);
            checkoutBundle.putString("item_category", productType);
            logFirebaseEvent("begin_checkout", checkoutBundle);
        }
        return launchResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }


    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
        if (isDestroyed.get()) {
            Log.w(TAG, "购买结果已忽略：实例已销毁");
            return;
        }

        int resultCode = result.getResponseCode();
        String debugMsg = result.getDebugMessage() != null ? result.getDebugMessage() : "无详细信息";

        switch (resultCode) {
            case BillingClient.BillingResponseCode.OK:
                // OK with no purchases is reported as a failure, and the session stays until it
                // expires.
                if (purchases == null || purchases.isEmpty()) {
                    Log.w(TAG, "内购响应成功，但无订单数据");
                    if (mPurchaseListener != null) {
                        mPurchaseListener.onPurchaseFailed(null, "内购响应成功，但无订单数据");
                    }
                    return;
                }
                Log.d(TAG, "内购响应成功，订单数：" + purchases.size());
                handlePurchases(purchases);
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "用户取消内购");
                if (mPurchaseListener != null) mPurchaseListener.onPurchaseCancelled();
                // A cancel carries no purchase, so the sessions of the most recent launch are
                // removed by its business order ID.
                removeMatchedBizOrder(mLaunchedBizOrderId);
                logFirebaseEvent("purchase_cancelled", null);
                clearExpiredBizOrders();
                break;

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "商品已购买，触发恢复购买");
                // Already-owned items only start a restore query, which caches purchases but does
                // not verify or grant them, and the listener gets a failure message.
                queryPurchasesAsync(); // 自动触发恢复
                if (mPurchaseListener != null) {
                    mPurchaseListener.onPurchaseFailed(null, "该商品已购买，可在「我的订单」中查看");
                }
                break;

            default:
                String failMsg = "内购失败：" + debugMsg + "（原因：" + getFailureReason(resultCode) + "）";
                Log.e(TAG, failMsg);
                logCrashlytics(failMsg);
                if (mPurchaseListener != null) mPurchaseListener.onPurchaseFailed(null, failMsg);

                Bundle failBundle = new Bundle();
                failBundle.putInt("error_code", resultCode);
                logFirebaseEvent("purchase_failed", failBundle);
                clearExpiredBizOrders();
                break;
        }
    }

    /**
     * Each purchase in one update is handled on its own. Verification requests for them may finish
     * in any order.
     */
    private void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            handleSinglePurchase(purchase);
        }
    }

    /**
     * Only PURCHASED purchases go on. Already acknowledged ones are reported as successes without
     * server verification; new ones are verified first, then consumed or acknowledged by type.
     */
    private void handleSinglePurchase(Purchase purchase) {
        if (isDestroyed.get()) return;

        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            String productId = getFirstProductIdFromPurchase(purchase);
            Log.w(TAG, "订单状态异常：" + purchase.getPurchaseState() + "（productId：" + productId + "）");
            return;
        }

        // The cache needs an order ID. Purchases without one are still processed but are not
        // cached.
        if (purchase.getOrderId() != null) {
            mPurchasesCache.put(purchase.getOrderId(), purchase);
        }

        if (purchase.isAcknowledged()) {
            String bizOrderId = matchBizOrderId(purchase);
            if (mPurchaseListener != null) {
                mPurchaseListener.onPurchaseSuccess(bizOrderId, purchase);
            }
            return;
        }

        String bizOrderId = matchBizOrderId(purchase);
        String productId = getFirstProductIdFromPurchase(purchase);
        ProductDetails pd = mProductDetailsMap.get(productId);
        // If no details are cached for the product, it is treated as one-time (INAPP), so it is
        // verified as a one-time purchase and consumed.
        String productType = pd != null ? pd.getProductType() : BillingClient.ProductType.INAPP;

        verifyPurchaseOnServer(purchase, productType, bizOrderId, new ServerVerifyCallback() {
            @Override
            public void onSuccess() {
                if (isDestroyed.get()) return;

                // One-time items are consumed so they can be bought again. Subscriptions are
                // acknowledged and then reported through the subscription callbacks.
                if (BillingClient.ProductType.INAPP.equals(productType)) {
                    consumePurchase(purchase, bizOrderId);
                } else {
                    acknowledgePurchase(purchase, bizOrderId);
                    handleSubscriptionState(purchase);
                }

                // Both success callbacks fire right after the consume or acknowledge request is
                // sent, before its result is known. A later consume or acknowledge failure then
                // arrives as onPurchaseFailed.
                if (mPurchaseListener != null) {
                    mPurchaseListener.onVerifySuccess(bizOrderId, purchase);
                    mPurchaseListener.onPurchaseSuccess(bizOrderId, purchase);
                }

                // 上报购买成功事件（业务订单ID脱敏）
                Bundle purchaseBundle = new Bundle();
                purchaseBundle.putString("item_id", productId);
                // Only the first eight characters are kept. For example, "ORD1234567890" is
                // reported as "ORD12345***", and a null ID is sent as an empty string.
                purchaseBundle.putString("transaction_id", bizOrderId != null
                        ? bizOrderId.substring(0, Math.min(8, bizOrderId.length())) + "***" : "");
                // Micros are divided by one million, so 4,990,000 becomes 4.99. Missing details
                // give 0 and an empty currency.
                purchaseBundle.putDouble("value", getProductPriceMicros(pd) / 1000000.0);

                purchaseBundle.putString("currency", getProductCurrencyCode(pd));
                logFirebaseEvent("purchase", purchaseBundle);

                // The session is removed only after successful verification. On failure it stays
                // until it expires, so a retry can still match it.
                removeMatchedBizOrder(bizOrderId);
            }

            @Override
            public void onFailure(String errMsg) {
                if (isDestroyed.get()) return;
                Log.e(TAG, "服务器验证失败：" + errMsg);

                if (mPurchaseListener != null) {
                    mPurchaseListener.onVerifyFailed(bizOrderId, errMsg);
                    mPurchaseListener.onPurchaseFailed(bizOrderId, "订单验证失败，请稍后重试");
                }
            }
        });
    }

    /**
     * For a PURCHASED subscription, auto-renewing means onSubscriptionRenewed and not
     * auto-renewing means onSubscriptionExpired. Each call matches the business order ID again
     * from the session map.
     */
    private void handleSubscriptionState(Purchase purchase) {
        boolean isAutoRenewing = purchase.isAutoRenewing();
        int purchaseState = purchase.getPurchaseState();
        String bizOrderId = matchBizOrderId(purchase);
        String productId = getFirstProductIdFromPurchase(purchase);

        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (isAutoRenewing) {
                if (mPurchaseListener != null) {
                    mPurchaseListener.onSubscriptionRenewed(bizOrderId, purchase);
                }
                Log.d(TAG, "订阅自动续约成功：" + purchase.getOrderId() + "（业务订单：" + bizOrderId + "）");
                Bundle subBundle = new Bundle();
                subBundle.putString("product_id", productId);
                logFirebaseEvent("subscription_renewed", subBundle);
            } else {
                if (mPurchaseListener != null) {
                    mPurchaseListener.onSubscriptionExpired(bizOrderId, purchase);
                }
                Log.d(TAG, "订阅已过期：" + purchase.getOrderId() + "（业务订单：" + bizOrderId + "）");
                Bundle subBundle = new Bundle();
                subBundle.putString("product_id", productId);
                logFirebaseEvent("subscription_expired", subBundle);
            }
        } else if (purchaseState == Purchase.PurchaseState.PENDING) {
            if (mPurchaseListener != null) {
                mPurchaseListener.onSubscriptionInGracePeriod(bizOrderId, purchase);
            }
            Log.d(TAG, "订阅处于宽限期：" + purchase.getOrderId() + "（业务订单：" + bizOrderId + "）");
        }
    }

    /**
     * Sends the token, product, Google order ID, business order ID, purchase time, price and
     * currency as a form POST. Subscriptions also send the auto-renew flag. The callback fires
     * exactly once, on the first matching branch.
     */
    private void verifyPurchaseOnServer(Purchase purchase, String productType, String bizOrderId, ServerVerifyCallback callback) {
        if (isDestroyed.get()) {
            callback.onFailure("BillingManager已销毁");
            return;
        }

        String purchaseToken = purchase.getPurchaseToken();
        String productId = getFirstProductIdFromPurchase(purchase);
        String googleOrderId = purchase.getOrderId();
        long purchaseTime = purchase.getPurchaseTime();
        ProductDetails pd = mProductDetailsMap.get(productId);
        // When product details are not cached, price and currency go out as 0 and an empty string.
        long priceMicros = pd != null ? getProductPriceMicros(pd) : 0L;
        String currencyCode = pd != null ? getProductCurrencyCode(pd) : "";

        Log.d(TAG, "发送验证请求参数：productId=" + productId + ", purchaseToken=" + purchaseToken +
                ", googleOrderId=" + googleOrderId + ", bizOrderId=" + bizOrderId +
                ", purchaseTime=" + purchaseTime+",currencyCode="+currencyCode+",priceMicros="+priceMicros);

        Call<ApiResponse> verifyCall;
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            Log.d(TAG, "subs后端验证的ID为：产品ID="+productId+",purchaseToken ="+purchaseToken+", google_order_id="+googleOrderId+",原订单ID="+bizOrderId+",purchaseTime"+purchaseTime);
            verifyCall = mApiService.verifySubscription(
                    productId, purchaseToken, googleOrderId, bizOrderId,
                    purchaseTime, priceMicros, currencyCode, purchase.isAutoRenewing()
            );
        } else {
            Log.d(TAG, "inapp后端验证的ID为：产品ID="+productId+",purchaseToken ="+purchaseToken+", google_order_id="+googleOrderId+",原订单ID="+bizOrderId+",purchaseTime"+purchaseTime);
            verifyCall = mApiService.verifyPurchase(
                    productId, purchaseToken, googleOrderId, bizOrderId,
                    purchaseTime, priceMicros, currencyCode
            );
        }

        // On Android, Retrofit's enqueue delivers this callback on the main thread, so listener
        // calls made from it run there.
        verifyCall.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (isDestroyed.get()) {
                    callback.onFailure("BillingManager已销毁");
                    return;
                }

                Log.d(TAG, "服务器验证HTTP响应码：" + response.code());

                ApiResponse resp = response.body();
                // Retrofit gives a null body for non-2xx HTTP codes, so those reach the "no
                // content" branch along with empty 2xx replies.
                if (resp != null) {
                    int outerCode = resp.getCode();
                    String msg = resp.getMsg();
                    // 仅以外层code=200判定验证成功
                    Log.d(TAG, "服务器响应详情：外层code=" + outerCode +
                            ", msg=" + msg +
                            ", data.code=" + (resp.getData() != null ? resp.getData().getCode() : -1));

                    // Only the outer code 200 counts as success. data.code is logged but never
                    // decides the outcome.
                    if (outerCode == 200) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure("后端返回错误：" + msg + "（code=" + outerCode + "）");
                    }
                } else {
                    callback.onFailure("后端无响应内容（HTTP码：" + response.code() + "）");
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isDestroyed.get()) {
                    callback.onFailure("BillingManager已销毁");
                    return;
                }

                Log.e(TAG, "网络请求失败：" + t.getMessage());
                callback.onFailure("网络请求失败：" + t.getMessage());
            }
        });
    }

    /**
     * Result of backend verification. Exactly one method is called per request.
     */
    interface ServerVerifyCallback {
        void onSuccess();
        void onFailure(String errorMsg);
    }

    /**
     * Acknowledges a purchase by its token. Success produces no callback; a failure, or a service
     * that is not ready, is reported through onPurchaseFailed.
     */
    public void acknowledgePurchase(Purchase purchase, String bizOrderId) {
        if (isDestroyed.get()) return;

        if (!checkBillingServiceState()) {
            if (mPurchaseListener != null) {
                mPurchaseListener.onPurchaseFailed(bizOrderId, "内购服务异常，请稍后重试");
            }
            return;
        }

        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult result) {
                if (isDestroyed.get()) return;

                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    String errMsg = "订阅确认失败：" + result.getDebugMessage();
                    Log.e(TAG, errMsg);
                    logCrashlytics(errMsg);

                    if (mPurchaseListener != null) {
                        mPurchaseListener.onPurchaseFailed(bizOrderId, errMsg);
                    }
                }
            }
        });
    }

    /**
     * Consumes a one-time purchase by its token so the product can be bought again. On success the
     * cache entry is removed and onPurchaseConsumed fires; otherwise onPurchaseFailed fires.
     */
    public void consumePurchase(Purchase purchase, String bizOrderId) {
        if (isDestroyed.get()) return;

        if (!checkBillingServiceState()) {
            if (mPurchaseListener != null) {
                mPurchaseListener.onPurchaseFailed(bizOrderId, "内购服务异常，请稍后重试");
            }
            return;
        }

        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult result, @NonNull String token) {
                if (isDestroyed.get()) return;

                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The cache is keyed by order ID, so a purchase with a null order ID was never
                    // cached and this removes nothing.
                    mPurchasesCache.remove(purchase.getOrderId());
                    if (mPurchaseListener != null) {
                        mPurchaseListener.onPurchaseConsumed(bizOrderId, purchase);
                    }
                    Bundle consumeBundle = new Bundle();
                    consumeBundle.putString("product_id", getFirstProductIdFromPurchase(purchase));
                    logFirebaseEvent("item_consumed", consumeBundle);
                } else {
                    String errMsg = "商品消耗失败：" + result.getDebugMessage();
                    Log.e(TAG, errMsg);
                    logCrashlytics(errMsg);

                    if (mPurchaseListener != null) {
                        mPurchaseListener.onPurchaseFailed(bizOrderId, errMsg);
                    }
                }
            }
        });
    }


    /**
     * Starts two independent queries, one for one-time items and one for subscriptions. Their
     * results can arrive in either order and are handled separately.
     */
    public void queryPurchasesAsync() {

        if (isDestroyed.get()) {
            Log.w(TAG, "查询已购商品失败：实例已销毁");
            return;
        }

        // A client that is not ready makes this return after a reconnect has been triggered. The
        // restore then happens through the query that runs after a successful connect.
        if (!checkBillingServiceState()) {
            Log.e(TAG, "BillingClient无效，无法恢复购买");
            return;
        }

        if (!isBillingServiceReady()) {
            Log.e(TAG, "内购服务未就绪，无法恢复购买");
            connectToBillingService(0); // 触发重连
            return;
        }



        Log.d(TAG, "恢复已购商品...");
        // 查询一次性商品
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(final @NonNull BillingResult result, final @NonNull List<Purchase> purchases) {
                        handleRestoredPurchases(result, purchases, BillingClient.ProductType.INAPP);
                    }
                }
        );


        // 查询订阅商品
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(final @NonNull BillingResult result, final @NonNull List<Purchase> purchases) {
                        handleRestoredPurchases(result, purchases, BillingClient.ProductType.SUBS);
                    }
                }
        );
    }

    /**
     * Restored purchases are only cached, and subscriptions are reported through
     * handleSubscriptionState. They are not verified, consumed or acknowledged here, and purchases
     * that are not PURCHASED are ignored.
     */
    private void handleRestoredPurchases(BillingResult result, List<Purchase> purchases, String productType) {
        if (isDestroyed.get()) return;

        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            Log.d(TAG, "恢复" + productType + "商品成功，数量：" + purchases.size());
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (BillingClient.ProductType.SUBS.equals(productType)) {
                        handleSubscriptionState(purchase);
                    }

                    if (purchase.getOrderId() != null) {
                        mPurchasesCache.put(purchase.getOrderId(), purchase);
                    }
                }
            }
        } else {
            Log.e(TAG, "恢复" + productType + "商品失败：" + result.getDebugMessage());
        }
    }


    /**
     * Simply runs the full restore, so one-time items are queried again as well.
     */
    public void syncSubscriptionState() {
        Log.d(TAG, "同步订阅状态...");
        queryPurchasesAsync();
    }


    /**
     * Turns a response code into the short reason text used in failure messages. Codes not listed
     * fall back to text that includes the number.
     */
    private String getFailureReason(int resultCode) {
        switch (resultCode) {
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "商品已下架";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "网络错误";
            case BillingClient.BillingResponseCode.ERROR:
                return "系统错误";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "支付服务不可用";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "开发者配置错误";
            case 10:
                return "支付被拒绝";
            default:
                return "未知原因（错误码：" + resultCode + "）";
        }
    }

    /**
     * Only the first product of a purchase is used. A null or empty product list gives an empty
     * string.
     */
    public String getFirstProductIdFromPurchase(Purchase purchase) {
        if (purchase == null || purchase.getProducts() == null || purchase.getProducts().isEmpty()) {
            Log.w(TAG, "订单无商品信息");
            return "";
        }
        return purchase.getProducts().get(0);
    }


    /**
     * One-time products use their single offer's formatted price. Subscriptions use the first
     * pricing phase of the offer at DEFAULT_OFFER_INDEX, the same offer that a launch uses.
     */
    public String getProductDisplayPrice(@Nullable ProductDetails productDetails) {
        if (productDetails == null) return "未知价格";

        if (BillingClient.ProductType.INAPP.equals(productDetails.getProductType())) {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
            return offerDetails != null ? offerDetails.getFormattedPrice() : "未知价格";
        }

        List<ProductDetails.SubscriptionOfferDetails> subDetailsList = productDetails.getSubscriptionOfferDetails();
        if (subDetailsList == null || subDetailsList.isEmpty()) return "未知价格";

        int pricingPhaseIndex = 0;
        ProductDetails.SubscriptionOfferDetails subDetails = subDetailsList.get(DEFAULT_OFFER_INDEX);
        ProductDetails.PricingPhase phase = subDetails.getPricingPhases().getPricingPhaseList().get(pricingPhaseIndex);
        return phase.getFormattedPrice();
    }

    /**
     * Same choice of offer and phase as getProductDisplayPrice, but returns micros: a price of
     * 0.99 is 990,000. Missing data gives 0.
     */
    private long getProductPriceMicros(@Nullable ProductDetails productDetails) {
        if (productDetails == null) return 0L;

        if (BillingClient.ProductType.INAPP.equals(productDetails.getProductType())) {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
            return offerDetails != null ? offerDetails.getPriceAmountMicros() : 0L;
        }

        List<ProductDetails.SubscriptionOfferDetails> subDetailsList = productDetails.getSubscriptionOfferDetails();
        if (subDetailsList == null || subDetailsList.isEmpty()) return 0L;

        int pricingPhaseIndex = 0;
        ProductDetails.SubscriptionOfferDetails subDetails = subDetailsList.get(DEFAULT_OFFER_INDEX);
        ProductDetails.PricingPhase phase = subDetails.getPricingPhases().getPricingPhaseList().get(pricingPhaseIndex);
        return phase.getPriceAmountMicros();
    }

    /**
     * Currency of the same offer and phase that the price helpers read, or an empty string when
     * details are missing.
     */
    public String getProductCurrencyCode(@Nullable ProductDetails productDetails) {
        if (productDetails == null) return "";

        if (BillingClient.ProductType.INAPP.equals(productDetails.getProductType())) {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
            return offerDetails != null ? offerDetails.getPriceCurrencyCode() : "";
        }

        List<ProductDetails.SubscriptionOfferDetails> subDetailsList = productDetails.getSubscriptionOfferDetails();
        if (subDetailsList == null || subDetailsList.isEmpty()) return "";

        ProductDetails.SubscriptionOfferDetails subDetails = subDetailsList.get(DEFAULT_OFFER_INDEX);
        return subDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
    }


    /**
     * Called each time the process comes back to the foreground. It always rebuilds the client,
     * ending any ready connection, so the restore below usually waits for the reconnect, which
     * queries purchases itself.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onAppForeground() {
        Log.d(TAG, "应用前台可见，同步订单状态+检查服务连接");
        // The compare-and-set skips the rebuild if another one is running. forceInitBillingClient
        // also clears the flag in its finally block.
        if (isReconstructing.compareAndSet(false, true)) {
            forceInitBillingClient();
            connectToBillingService(0);
            isReconstructing.set(false);
        }
        queryPurchasesAsync();
        clearExpiredBizOrders();
    }

    /**
     * Runs its body only once, the first time the flag flips. It ends the connection, stops
     * lifecycle callbacks, clears listeners and maps, and overwrites the stored sessions with an
     * empty map.
     */
    public void destroy() {
        if (isDestroyed.compareAndSet(false, true)) {
            Log.d(TAG, "BillingManager开始销毁");
            if (mBillingClient != null) {
                try {
                    if (mBillingClient.isReady()) {
                        mBillingClient.endConnection();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "关闭BillingClient异常：" + e.getMessage());
                    // Retries endConnection once if the first attempt threw. An exception here is
                    // not caught.
                    if (mBillingClient.isReady()) {
                        mBillingClient.endConnection();
                    }
                }
                mBillingClient = null;
            }

            ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
            mPurchaseListener = null;
            mBillingServiceListener = null;
            mDataConsentListener = null;
            mProductDetailsMap.clear();
            mPurchasesCache.clear();
            mBizOrderMap.clear();
            connectCallbackQueue.clear();
            // Saving after the clear stores an empty map, so no sessions survive destroy into a
            // later instance.
            saveBizOrderToSP();
            Log.d(TAG, "BillingManager已销毁");
        }
    }

    public boolean isDestroyed() {
        return isDestroyed.get();
    }

    /**
     * Built once in the constructor. The Gson converter turns JSON replies into ApiResponse.
     */
    private ApiService createApiService() {
        return new Retrofit.Builder()
                .baseUrl("https://www.pay-server.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }

    /**
     * Both calls post form fields to the same endpoint. The subscription call only adds
     * auto_renewing, and order_id carries the business order ID.
     */
    interface ApiService {
        @FormUrlEncoded
        @POST("callback/GoogleCallback")
        Call<ApiResponse> verifyPurchase(
                @Field("product_id") String productId,
                @Field("purchase_token") String purchaseToken,
                @Field("google_order_id") String googleOrderId,
                @Field("order_id") String bizOrderId,
                @Field("purchase_time") long purchaseTime,
                @Field("price_micros") long priceMicros,
                @Field("currency_code") String currencyCode
        );

        @FormUrlEncoded
        @POST("callback/GoogleCallback")
        Call<ApiResponse> verifySubscription(
                @Field("product_id") String productId,
                @Field("purchase_token") String purchaseToken,
                @Field("google_order_id") String googleOrderId,
                @Field("order_id") String bizOrderId,
                @Field("purchase_time") long purchaseTime,
                @Field("price_micros") long priceMicros,
                @Field("currency_code") String currencyCode,
                @Field("auto_renewing") boolean isAutoRenewing
        );
    }

    /**
     * Reply body filled by Gson through reflection. Only the outer code and msg decide
     * verification.
     */
    public static class ApiResponse {
        private int code;
        private String msg;
        private Data data;

        public int getCode() { return code; }
        public String getMsg() { return msg; }
        public Data getData() { return data; }

        // 响应中的data字段
        public static class Data {
            /**
             * Read only for logging. It has no effect on success or failure.
             */
            private int code;
            private String google;
            private String request;

            public int getCode() { return code; }
        }
    }


    /**
     * Stays true for the life of the instance once a signed dynamic list has been accepted.
     */
    public boolean isUsingDynamicProductDetails() {
        return mUseDynamicProductDetails;
    }

    /**
     * Reports first-time when the purchase history file has no "purchased_" key for the product.
     * Keys of that form are not written anywhere in this class.
     */
    public boolean isFirstTimePurchase(String productId) {
        SharedPreferences sp = mContext.getSharedPreferences(PREF_PURCHASE_HISTORY, Context.MODE_PRIVATE);
        return !sp.contains("purchased_" + productId);
    }

    /**
     * Fixed purchase notice text for display. It does not depend on any state.
     */
    public String generateInAppPurchaseDataDisclosure() {
        return "【购买须知】\n" +
                "1. 购买后将通过Google Play完成支付\n" +
                "2. 订阅商品将按周期自动续费，可在Google账户设置中取消\n" +
                "3. 退款规则遵循Google Play政策\n" +
                "4. 购买成功后将立即发放商品";
    }

    /**
     * Uses the same rule as handleSinglePurchase: the type of the cached details, or INAPP when
     * none are cached.
     */
    public String getProductTypeFromPurchase(Purchase purchase) {
        String productId = getFirstProductIdFromPurchase(purchase);
        ProductDetails pd = mProductDetailsMap.get(productId);
        return pd != null ? pd.getProductType() : BillingClient.ProductType.INAPP;
    }
}
