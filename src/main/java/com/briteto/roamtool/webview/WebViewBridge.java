/*
 * Exposes Google Play in-app billing to a Vue page running in a WebView, in both directions.
 * JavaScript calls the @JavascriptInterface methods on the object registered as "WebViewBridge".
 * Each result goes back as a JSON string passed to a same-named window function through
 * callVueMethod. Billing work is delegated to the BillingManager singleton. Each JS request is
 * held in waitForBillingReady until a background polling thread sees that manager report ready.
 * Data-consent prompts travel the same way: the manager supplies grant and deny runnables, and
 * onConsentAction runs one of them. The volatile isDestroyed flag is checked at every entry and
 * callback so that work arriving after destroy() is dropped.
 */
package com.briteto.roamtool.webview;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miretix.util.LogUtil;
import com.briteto.roamtool.pay.BillingManager;
import com.briteto.roamtool.ui.App;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebViewBridge {
    private static final String TAG = "WebViewBridge";
    /**
     * Upper bound for both the readiness polling loop and the per-request wait in
     * waitForBillingReady. With a 500 ms check interval the loop polls at most about 30 times
     * before giving up.
     */
    private static final long BILLING_CONNECT_TIMEOUT = 15000;
    private static final long BILLING_CHECK_INTERVAL = 500;
    /**
     * Fixed delay restorePurchases waits after starting the async purchase query before it reads
     * the manager's purchase cache; nothing signals completion earlier.
     */
    private static final long RESTORE_PURCHASE_WAIT_TIME = 3000;

    /**
     * Always the application context, so getCurrentActivity must look up a live Activity
     * separately before a purchase flow can be launched.
     */
    private final Context mContext;
    private final WebView mWebView;
    private final BillingManager mBillingManager;
    private final Gson mGson;

    /**
     * Purchase details that launchPurchase stores and confirmDisclosure compares against the
     * request it receives; destroy() and a successful confirmDisclosure reset them to null.
     */
    private volatile String mPendingPurchaseSkuId;
    private volatile String mPendingPurchaseType;
    private volatile String mPendingPurchaseOrderNo;
    /**
     * Callbacks from the most recent consent prompt. They are kept until the page answers through
     * onConsentAction, which runs at most one of them and then clears both.
     */
    private volatile Runnable mCurrentConsentGrantedRunnable;
    private volatile Runnable mCurrentConsentDeniedRunnable;
    /**
     * Volatile because these flags are written and read from the JavaScript bridge thread, the
     * WebView UI thread and the polling and timeout threads started here.
     */
    private volatile boolean isDestroyed = false;
    private volatile boolean isBillingReady = false;
    private volatile boolean isBillingConnecting = false;

    /**
     * Readiness actions queued by waitForBillingReady while billing is not yet ready. The list is
     * copy-on-write because the timeout thread's posted removal and the polling thread's drain can
     * touch it concurrently with additions from the JS thread.
     */
    private final List<Runnable> billingReadyCallbackQueue = new CopyOnWriteArrayList<>();

    /**
     * Rejects a null context, a null WebView, or a blank public key with IllegalArgumentException
     * before any state is built. It then creates the billing manager, configures the WebView, and
     * finally starts the readiness poll, so the poll never runs against a missing manager.
     */
    public WebViewBridge(Context context, WebView webView, String base64EncodedPublicKey) {
        if (context == null) throw new IllegalArgumentException("上下文Context不能为空");
        if (webView == null) throw new IllegalArgumentException("WebView 不能为空");
        if (base64EncodedPublicKey == null || base64EncodedPublicKey.trim().isEmpty())
            throw new IllegalArgumentException("内购公钥不能为空");

        this.mContext = context.getApplicationContext();
        this.mWebView = webView;
        this.mGson = new Gson();

        LogUtil.d("初始化WebViewBridge，连接BillingManager，上下文类型：" + context.getClass().getName());
        // resetInstance is called before getInstance, which then receives the key and this
        // bridge's consent listener. Note that getInstance is passed the caller's original
        // context, not the application context stored above.
        BillingManager.resetInstance();
        // The listener forwards each manager consent event to the page. For the show-dialog event
        // it also stores the grant and deny runnables, so the page's later answer can be routed
        // back through onConsentAction.
        this.mBillingManager = BillingManager.getInstance(context, base64EncodedPublicKey, new BillingManager.DataConsentListener() {
            @Override
            public void onShowDataConsentDialog(String dialogContent, Runnable onGranted, Runnable onDenied) {
                if (isDestroyed) return;
                mCurrentConsentGrantedRunnable = onGranted;
                mCurrentConsentDeniedRunnable = onDenied;

                Map<String, Object> data = new HashMap<>();
                data.put("content", dialogContent);
                // A short random tag (the first 8 characters of a UUID) sent with the prompt;
                // nothing in this class reads it back when the answer arrives.
                data.put("dialogId", UUID.randomUUID().toString().substring(0, 8));
                callVueMethod("onShowDataConsent", mGson.toJson(data));
            }

            @Override
            public void onConsentDialogDismissed(boolean isUserAgreed) {
                if (isDestroyed) return;
                Map<String, Object> data = new HashMap<>();
                data.put("isGranted", isUserAgreed);
                data.put("timestamp", System.currentTimeMillis());
                callVueMethod("onConsentDismissed", mGson.toJson(data));
            }

            @Override
            public void onDataCollectionStateChanged(boolean isEnabled) {
                if (isDestroyed) return;
                Map<String, Object> data = new HashMap<>();
                data.put("isEnabled", isEnabled);
                callVueMethod("onDataCollectionChanged", mGson.toJson(data));
            }
        });

        // Settings and the JS interface are installed only after mBillingManager is assigned,
        // because every exposed method depends on it.
        initWebViewForVue();
        startBillingServiceConnection();
    }

    /**
     * Resolves an Activity for the billing UI, returning null when none is found. A direct
     * Activity context is used as is. Under an Application it first asks App for its tracked
     * activity. Otherwise it reflectively reads the framework's activity list and takes the last
     * entry. Any reflection failure is logged and yields null, which startBillingFlow reports as
     * error 2005.
     */
    private Activity getCurrentActivity() {
        if (mContext instanceof Activity) return (Activity) mContext;
        if (mContext instanceof Application) {
            try {
                if (mContext instanceof App) return ((App) mContext).getCurrentActivity();
                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
                List<?> activities = (List<?>) activityThreadClass.getMethod("getAllActivities").invoke(activityThread);
                // An empty or null list returns null rather than throwing, so callers only need
                // one null check.
                return (activities != null && !activities.isEmpty()) ? (Activity) activities.get(activities.size() - 1) : null;
            } catch (Exception e) {
                LogUtil.e("获取当前Activity失败：" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Starts a single background thread that polls mBillingManager.isBillingServiceReady() every
     * BILLING_CHECK_INTERVAL. It stops on the first ready answer, on timeout, on interruption, or
     * on destroy. The isBillingConnecting guard makes repeated calls, such as the reconnect
     * triggers in querySkuDetails and startBillingFlow, no-ops while a poll is already running.
     */
    private void startBillingServiceConnection() {
        if (isDestroyed || isBillingConnecting) {
            LogUtil.d("内购服务连接：已销毁或正在连接中，跳过");
            return;
        }

        isBillingConnecting = true;
        LogUtil.d("开始连接内购服务（超时时间：" + BILLING_CONNECT_TIMEOUT + "ms）");
        new Thread(() -> {
            long startTime = System.currentTimeMillis();
            // The loop re-checks isDestroyed on each pass, so destroy() stops polling within one
            // interval without interrupting the thread.
            while (!isDestroyed) {
                // Elapsed time is measured from the thread's start. For example, a start at t=0
                // that is still not ready at t=15,001 ms reports failure once and exits.
                if (System.currentTimeMillis() - startTime > BILLING_CONNECT_TIMEOUT) {
                    LogUtil.e("内购服务连接超时");
                    notifyBillingServiceStatus(false, "内购服务连接超时，请检查网络或重启应用");
                    break;
                }

                boolean isServiceReady = false;
                try {
                    isServiceReady = mBillingManager.isBillingServiceReady();
                } catch (Exception e) {
                    LogUtil.e("检查BillingManager状态异常：" + e.getMessage());
                }

                // An exception from the readiness check counts as not ready and the loop
                // continues, so a transient error only costs one interval.
                if (isServiceReady) {
                    LogUtil.d("内购服务连接成功");
                    isBillingReady = true;
                    // The page is told about readiness before the queued requests are posted, so
                    // it sees onBillingServiceReady ahead of their results.
                    notifyBillingServiceStatus(true, "内购服务就绪");
                    executeBillingReadyCallbacks();
                    break;
                }

                try {
                    Thread.sleep(BILLING_CHECK_INTERVAL);
                } catch (InterruptedException e) {
                    LogUtil.e("内购连接线程中断：" + e.getMessage());
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Cleared on every exit path so a later reconnect request can start a new poll.
            isBillingConnecting = false;
        }, "BillingServiceConnectionThread").start();
    }

    /**
     * Sends the readiness outcome to the page's onBillingServiceReady with a millisecond
     * timestamp; this is sent once per poll, on success or timeout.
     */
    private void notifyBillingServiceStatus(boolean isReady, String msg) {
        if (isDestroyed) return;
        Map<String, Object> data = new HashMap<>();
        data.put("isReady", isReady);
        data.put("msg", msg);
        data.put("timestamp", System.currentTimeMillis());
        callVueMethod("onBillingServiceReady", mGson.toJson(data));
    }

    /**
     * Drains the queue filled by waitForBillingReady. Each action is posted to the WebView's UI
     * thread rather than run on the polling thread, so all queued billing requests execute on the
     * main thread in the order they were added.
     */
    private void executeBillingReadyCallbacks() {
        if (isDestroyed || !isBillingReady) return;

        // Iterates a copy so the list can be cleared afterwards independently of the loop.
        for (Runnable callback : new ArrayList<>(billingReadyCallbackQueue)) {
            try {
                mWebView.post(callback);
            } catch (Exception e) {
                LogUtil.e("执行内购就绪回调失败：" + e.getMessage());
            }
        }
        billingReadyCallbackQueue.clear();
    }

    /**
     * Runs onReady on the UI thread once billing is ready. If already ready, it posts immediately.
     * If destroyed, only onTimeout is posted. Otherwise onReady is queued, the readiness poll is
     * started unless one is running, and a watchdog thread
     * sleeps the full BILLING_CONNECT_TIMEOUT. If billing is still not ready when the watchdog
     * wakes, it posts onTimeout and removes onReady from the queue. If the poll succeeds first,
     * executeBillingReadyCallbacks runs onReady and the watchdog does nothing.
     */
    private void waitForBillingReady(Runnable onReady, final Runnable onTimeout) {
        if (isDestroyed) {
            if (onTimeout != null) mWebView.post(onTimeout);
            return;
        }
        if (isBillingReady) {
            mWebView.post(onReady);
            return;
        }

        // Each call adds its own entry and starts its own watchdog thread, so the same request
        // issued twice is queued twice.
        billingReadyCallbackQueue.add(onReady);
        startBillingServiceConnection();
        new Thread(() -> {
            try {
                Thread.sleep(BILLING_CONNECT_TIMEOUT);
                // The watchdog's window starts at this request, not at the polling thread's start,
                // so the two 15 s limits can expire at different moments.
                if (!isBillingReady && !isDestroyed) {
                    mWebView.post(() -> {
                        if (onTimeout != null) onTimeout.run();
                        // onTimeout runs before the removal, both inside one UI-thread task, so a
                        // timed-out request is reported and dropped together.
                        billingReadyCallbackQueue.remove(onReady);
                    });
                }
            } catch (InterruptedException e) {
                LogUtil.e("等待内购超时线程中断：" + e.getMessage());
                Thread.currentThread().interrupt();
            }
        }, "BillingReadyTimeoutThread").start();
    }

    /**
     * Enables JavaScript and DOM storage, which the page needs, and turns off file and content-URL
     * access. It then registers this object for JS calls and, after a 500 ms delay, calls the
     * page's onWebViewBridgeReady with an empty object.
     */
    private void initWebViewForVue() {
        if (mWebView == null || isDestroyed) return;

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // Methods marked @JavascriptInterface become callable from page JavaScript as
        // window.WebViewBridge.name(...). Android invokes them on a WebView background thread, not
        // the UI thread.
        mWebView.addJavascriptInterface(this, "WebViewBridge");

        // The readiness ping is skipped if destroy() ran during the 500 ms delay.
        mWebView.postDelayed(() -> {
            if (!isDestroyed) {
                callVueMethod("onWebViewBridgeReady", "{}");
            }
        }, 500);
    }

    /**
     * Every message to the page goes through here. The call is posted to the WebView's UI thread
     * because evaluateJavascript must run there, while callers include the JS bridge thread,
     * billing callbacks and worker threads. The page function receives the JSON as a single string
     * argument, not as an object.
     */
    private void callVueMethod(String methodName, String jsonParam) {
        if (isDestroyed || mWebView == null) return;

        mWebView.post(() -> {
            if (isDestroyed) return;
            String escapedParam = escapeJsonForVue(jsonParam);
            // The generated script calls window[methodName] only if it is a function. It returns
            // true on success and false if the function is missing or throws, and logs the reason
            // to the page console. The escaped JSON is placed inside single quotes, which is why
            // escapeJsonForVue must escape single quotes.
            String script = String.format(
                    "javascript:(function(){" +
                            "if (typeof window.%s === 'function') {" +
                            "   try { window.%s('%s'); return true; }" +
                            "    catch(e) { console.error('调用WebViewBridge方法失败：' + e.message); return false; }" +
                            "} else {" +
                            "   console.log('WebViewBridge：Vue层未实现方法' + '%s' + '，忽略调用');" +
                            "    return false;" +
                            "}" +
                            "})();",
                    methodName, methodName, escapedParam, methodName
            );

            // evaluateJavascript hands back the script's result serialized as JSON, so a false
            // return arrives as the string "false" and is only logged here.
            mWebView.evaluateJavascript(script, result -> {
                if ("false".equals(result) && !isDestroyed) {
                    Log.d(TAG, "Vue层未实现方法：" + methodName + "（已忽略调用）");
                }
            });
        });
    }

    /**
     * Makes the JSON safe inside a single-quoted JavaScript string literal. A null input becomes
     * "{}". Backslashes are doubled first so the backslashes added by later replacements are not
     * doubled again. For example, {"t":"it's"} becomes {"t":"it\'s"}, and a JSON escape \" becomes
     * \\" so the page still decodes it to \".
     */
    private String escapeJsonForVue(String json) {
        if (json == null) return "{}";
        return json.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t")
                .replace("\b", "\\b")
                .replace("\f", "\\f");
    }

    /**
     * Builds the common error payload {code, msg, extra, timestamp}. A null extra is sent as an
     * empty map so the page can always read the field. Codes are grouped per method: 1xxx for
     * product queries, 2xxx for launch, 3xxx and 4xxx for purchase and verification results, 5xxx
     * for restore, 6xxx for disclosure, and -1 after destroy.
     */
    private void callVueError(String methodName, String msg, int code, Map<String, Object> extra) {
        Map<String, Object> data = new HashMap<>();
        data.put("code", code);
        data.put("msg", msg);
        data.put("extra", extra != null ? extra : Collections.emptyMap());
        data.put("timestamp", System.currentTimeMillis());
        callVueMethod(methodName, mGson.toJson(data));
    }

    /**
     * Called by the page with "granted" or "denied" to answer the last consent prompt. The chosen
     * runnable runs directly on the JS bridge thread.
     */
    @JavascriptInterface
    public void onConsentAction(final String action) {
        if (isDestroyed) {
            callVueError("onConsentError", "Bridge已销毁", -1, null);
            return;
        }

        // The runnable must still be stored. A second answer to the same prompt finds both fields
        // null and falls through to error 100, as does any other action string or null.
        if ("granted".equals(action) && mCurrentConsentGrantedRunnable != null) {
            mCurrentConsentGrantedRunnable.run();
            LogUtil.d("用户同意数据收集授权");
        } else if ("denied".equals(action) && mCurrentConsentDeniedRunnable != null) {
            mCurrentConsentDeniedRunnable.run();
            LogUtil.d("用户拒绝数据收集授权");
        } else {
            callVueError("onConsentError", "无效的授权操作：" + action, 100, null);
        }

        // Both runnables are cleared after any answer, including an invalid one, so each prompt
        // can be answered only once.
        mCurrentConsentGrantedRunnable = null;
        mCurrentConsentDeniedRunnable = null;
    }

    /**
     * Forwards the page's data-collection switch to the manager once billing is ready. It reports
     * onDataCollectionSuccess, error 102 if the manager throws, or error 101 if readiness times
     * out.
     */
    @JavascriptInterface
    public void setDataCollectionEnabled(final boolean enabled) {
        if (isDestroyed) {
            callVueError("onDataCollectionError", "Bridge已销毁", -1, null);
            return;
        }

        waitForBillingReady(() -> {
            try {
                mBillingManager.setDataCollectionEnabled(enabled);
                LogUtil.d("数据收集状态修改为：" + enabled);
                Map<String, Object> success = new HashMap<>();
                success.put("code", 0);
                success.put("msg", "数据收集状态修改成功");
                success.put("isEnabled", enabled);
                callVueMethod("onDataCollectionSuccess", mGson.toJson(success));
            } catch (Exception e) {
                callVueError("onDataCollectionError", "修改数据收集状态失败：" + e.getMessage(), 102, null);
            }
        }, () -> callVueError("onDataCollectionError", "内购服务未就绪", 101, null));
    }

    /**
     * Looks up product details for a JSON array of product IDs and one product type. Parsing and
     * validation happen only after billing is ready, so even a malformed request waits for
     * readiness first. Errors are 1001 for unparseable JSON, 1002 for an empty list, 1003 for an
     * unsupported type, 1004 if the query call throws, and 101 if readiness times out. Otherwise
     * the billing response code from the listener is used.
     */
    @JavascriptInterface
    public void querySkuDetails(final String skuIdsJson, final String productType) {
        if (isDestroyed) {
            callVueError("onSkuDetailsFailed", "Bridge已销毁", -1, null);
            return;
        }

        waitForBillingReady(() -> {
            // Gson needs a TypeToken to keep the List<String> element type. For example,
            // '["coins_100","vip_month"]' parses to two IDs.
            Type listType = new TypeToken<List<String>>() {}.getType();
            List<String> skuIds;

            try {
                skuIds = mGson.fromJson(skuIdsJson, listType);
            } catch (Exception e) {
                Map<String, Object> extra = new HashMap<>();
                extra.put("invalidSkuIdsJson", skuIdsJson);
                extra.put("error", e.getMessage());
                callVueError("onSkuDetailsFailed", "商品ID格式错误（需为JSON数组）", 1001, extra);
                return;
            }

            // Gson returns null for a null or empty input string, so both cases report 1002 rather
            // than 1001.
            if (skuIds == null || skuIds.isEmpty()) {
                callVueError("onSkuDetailsFailed", "商品ID列表为空", 1002, null);
                return;
            }

            // Only the exact constants for one-time and subscription products pass; any other
            // value, including null, is rejected with 1003.
            String billingType = BillingClient.ProductType.INAPP;
            if (!BillingClient.ProductType.INAPP.equals(productType) &&
                    !BillingClient.ProductType.SUBS.equals(productType)) {
                Map<String, Object> extra = new HashMap<>();
                extra.put("invalidType", productType);
                callVueError("onSkuDetailsFailed", "商品类型错误（仅支持inapp/subs）", 1003, extra);
                return;
            } else {
                billingType = BillingClient.ProductType.SUBS.equals(productType) ?
                        BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
            }

            try {
                // The listener may run on a billing thread. That is harmless because callVueMethod
                // posts to the UI thread itself.
                mBillingManager.querySkuDetailsAsync(skuIds, billingType, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult br, List<ProductDetails> details) {
                        if (isDestroyed) return;
                        int code = br.getResponseCode();
                        String msg = br.getDebugMessage() != null ? br.getDebugMessage() : "无详细信息";

                        // A response is treated as failure on a non-OK code and also on an OK code
                        // with no details. In that second case the default branch reports billing
                        // code 0 with the debug message.
                        if (code != BillingClient.BillingResponseCode.OK || details == null || details.isEmpty()) {
                            Map<String, Object> extra = new HashMap<>();
                            extra.put("billingCode", code);
                            extra.put("billingMsg", msg);
                            extra.put("requestSkuIds", skuIds);

                            String errorMsg;
                            switch (code) {
                                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                                    errorMsg = "部分商品已下架或未发布";
                                    break;
                                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                                    errorMsg = "内购服务断开连接，已尝试重连";
                                    // Starts a new readiness poll. It has no effect if a poll is
                                    // already running, and it does not fail this request a second
                                    // time.
                                    startBillingServiceConnection();
                                    break;
                                default:
                                    errorMsg = "商品查询失败：" + msg;
                            }
                            callVueError("onSkuDetailsFailed", errorMsg, code, extra);
                            return;
                        }

                        // Each product becomes one map. The formatted price comes from the
                        // manager, while the micros amount and currency code are read directly
                        // from the offer below.
                        List<Map<String, Object>> skuList = new ArrayList<>();
                        for (ProductDetails pd : details) {
                            Map<String, Object> skuInfo = new HashMap<>();
                            skuInfo.put("skuId", pd.getProductId());
                            skuInfo.put("title", pd.getTitle());
                            skuInfo.put("description", pd.getDescription());
                            skuInfo.put("price", mBillingManager.getProductDisplayPrice(pd));
                            skuInfo.put("priceMicros", getPriceMicros(pd));
                            skuInfo.put("currency", getCurrencyCode(pd));
                            skuInfo.put("type", pd.getProductType());
                            skuInfo.put("isDynamic", mBillingManager.isUsingDynamicProductDetails());
                            skuList.add(skuInfo);
                        }

                        Map<String, Object> successData = new HashMap<>();
                        successData.put("code", 0);
                        successData.put("msg", "商品查询成功");
                        successData.put("data", skuList);
                        Map<String, Object> extra = new HashMap<>();
                        extra.put("requestSkuIds", skuIds);
                        extra.put("requestType", productType);
                        extra.put("total", skuList.size());
                        successData.put("extra", extra);

                        callVueMethod("onSkuDetailsSuccess", mGson.toJson(successData));
                    }
                });
            } catch (Exception e) {
                Map<String, Object> extra = new HashMap<>();
                extra.put("requestSkuIds", skuIds);
                extra.put("requestType", productType);
                extra.put("error", e.getMessage());
                callVueError("onSkuDetailsFailed", "商品查询异常：" + e.getMessage(), 1004, extra);
            }
        }, () -> callVueError("onSkuDetailsFailed", "内购服务连接超时，无法查询商品", 101, null));
    }

    /**
     * Validates a purchase request and then hands it to startBillingFlow on the UI thread once
     * billing is ready. Checks run in order: blank product ID (2001), unsupported type (2002),
     * blank order number (2003). The first failing check is reported along with the request
     * fields. An exception from the launch is 2004, and a readiness timeout is 201.
     */
    @JavascriptInterface
    public void launchPurchase(final String skuId, final String productType, final String orderNo) {
        if (isDestroyed) {
            callVueError("onPurchaseLaunchFailed", "Bridge已销毁", -1, null);
            return;
        }

        waitForBillingReady(() -> {
            Map<String, Object> extra = new HashMap<>();
            extra.put("skuId", skuId);
            extra.put("type", productType);
            extra.put("orderNo", orderNo);

            if (skuId == null || skuId.trim().isEmpty()) {
                callVueError("onPurchaseLaunchFailed", "商品ID为空", 2001, extra);
                return;
            }

            if (!BillingClient.ProductType.INAPP.equals(productType) &&
                    !BillingClient.ProductType.SUBS.equals(productType)) {
                callVueError("onPurchaseLaunchFailed", "商品类型错误（仅支持inapp/subs）", 2002, extra);
                return;
            }

            if (orderNo == null || orderNo.trim().isEmpty()) {
                callVueError("onPurchaseLaunchFailed", "业务订单号为空", 2003, extra);
                return;
            }

            try {
                mPendingPurchaseSkuId = skuId;
                mPendingPurchaseType = productType;
                mPendingPurchaseOrderNo = orderNo;
                startBillingFlow(skuId, productType, orderNo);
            } catch (Exception e) {
                extra.put("error", e.getMessage());
                callVueError("onPurchaseLaunchFailed", "启动购买异常：" + e.getMessage(), 2004, extra);
            }
        }, () -> callVueError("onPurchaseLaunchFailed", "内购服务连接超时，无法发起购买", 201, null));
    }

    /**
     * Confirms a purchase the page previously had to disclose. Its three values must equal the
     * pending skuId, type and orderNo fields exactly, compared on the calling thread before
     * waiting for readiness. A mismatch is error 6001 and reports both sides as "skuId/orderNo". A
     * readiness timeout is 6002, and an exception during launch is 6003.
     */
    @JavascriptInterface
    public void confirmDisclosure(final String skuId, final String productType, final String orderNo) {
        if (isDestroyed) {
            callVueError("onDisclosureConfirmFailed", "Bridge已销毁", -1, null);
            return;
        }

        // The received values are on the left of each equals, so a null argument from the page
        // throws here instead of reporting a mismatch.
        boolean isMatch = skuId.equals(mPendingPurchaseSkuId) &&
                productType.equals(mPendingPurchaseType) &&
                orderNo.equals(mPendingPurchaseOrderNo);

        if (!isMatch) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("cached", mPendingPurchaseSkuId + "/" + mPendingPurchaseOrderNo);
            extra.put("received", skuId + "/" + orderNo);
            callVueError("onDisclosureConfirmFailed", "商品信息不匹配", 6001, extra);
            return;
        }

        waitForBillingReady(() -> {
            try {
                // The page is told the confirmation succeeded before the launch starts, so a
                // launch failure reported by startBillingFlow arrives after
                // onDisclosureConfirmSuccess.
                callVueMethod("onDisclosureConfirmSuccess", "{}");
                startBillingFlow(skuId, productType, orderNo);

                // Pending fields are cleared only after startBillingFlow returns without throwing.
                // A thrown exception leaves them set, so the same confirmation can be retried.
                mPendingPurchaseSkuId = null;
                mPendingPurchaseType = null;
                mPendingPurchaseOrderNo = null;
            } catch (Exception e) {
                Map<String, Object> extra = new HashMap<>();
                extra.put("skuId", skuId);
                extra.put("orderNo", orderNo);
                extra.put("error", e.getMessage());
                callVueError("onDisclosureConfirmFailed", "确认披露后启动购买异常：" + e.getMessage(), 6003, extra);
            }
        }, () -> callVueError("onDisclosureConfirmFailed", "内购服务未就绪", 6002, null));
    }

    /**
     * Runs on the UI thread, as posted by waitForBillingReady. It needs a live Activity (error
     * 2005) and a billing service that is still connected (error 2006, which also restarts the
     * readiness poll). Only then does it call launchBillingFlow with a listener that turns each
     * manager purchase event into a page call. A false return from the launch is also reported as
     * 2006, and a thrown exception as 2007.
     */
    private void startBillingFlow(String skuId, String productType, String orderNo) {
        Activity activity = getCurrentActivity();
        // An Activity that is finishing or destroyed is rejected the same as a missing one,
        // because the billing UI needs a live window.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("orderNo", orderNo);
            callVueError("onPurchaseLaunchFailed", "当前无活跃页面，无法发起购买", 2005, extra);
            return;
        }

        // Checked again here because the service can disconnect after isBillingReady was set, and
        // that flag is not cleared on disconnect.
        if (!mBillingManager.isBillingServiceReady()) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("orderNo", orderNo);
            callVueError("onPurchaseLaunchFailed", "内购服务已断开，正在重连", 2006, extra);
            startBillingServiceConnection();
            return;
        }

        // Any value other than the one-time constant is sent as a subscription; the callers have
        // already limited productType to those two values.
        String billingType = BillingClient.ProductType.INAPP.equals(productType) ?
                BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS;
        LogUtil.d("启动内购：skuId=" + skuId + ", 类型=" + billingType + ", 业务订单号=" + orderNo);

        try {
            // The listener's callbacks receive their own orderNo parameter, which shadows the
            // method argument. skuId always comes from this launch. onPurchaseCancelled has no
            // parameters, so it reports the launch's own orderNo.
            boolean flowStarted = mBillingManager.launchBillingFlow(activity, skuId, billingType, orderNo, new BillingManager.PurchaseUpdateListener() {
                @Override
                public void onPurchaseSuccess(String orderNo, Purchase purchase) {
                    if (isDestroyed) return;
                    Map<String, Object> successData = new HashMap<>();
                    successData.put("code", 0);
                    successData.put("msg", "购买流程完成");
                    Map<String, Object> data = new HashMap<>();
                    data.put("orderNo", orderNo);
                    data.put("googleOrderId", purchase.getOrderId() != null ? purchase.getOrderId() : "");
                    data.put("skuId", skuId);
                    data.put("purchaseTime", purchase.getPurchaseTime());
                    successData.put("data", data);
                    callVueMethod("onPurchaseSuccess", mGson.toJson(successData));
                    // The purchase went through, so a later confirmation of it no longer matches.
                    mPendingPurchaseSkuId = null;
                    mPendingPurchaseType = null;
                    mPendingPurchaseOrderNo = null;
                }

                @Override
                public void onPurchaseFailed(String orderNo, String errorMsg) {
                    if (isDestroyed) return;
                    Map<String, Object> extra = new HashMap<>();
                    extra.put("orderNo", orderNo);
                    extra.put("skuId", skuId);
                    callVueError("onPurchaseFailed", errorMsg, 3001, extra);
                }

                @Override
                public void onPurchaseCancelled() {
                    if (isDestroyed) return;
                    Map<String, Object> successData = new HashMap<>();
                    successData.put("code", 0);
                    successData.put("msg", "用户取消购买");
                    Map<String, Object> extra = new HashMap<>();
                    extra.put("orderNo", orderNo);
                    extra.put("skuId", skuId);
                    successData.put("extra", extra);
                    callVueMethod("onPurchaseCancelled", mGson.toJson(successData));
                }

                @Override
                public void onPurchaseConsumed(String orderNo, Purchase purchase) {
                    if (isDestroyed) return;
                    Map<String, Object> successData = new HashMap<>();
                    successData.put("code", 0);
                    successData.put("msg", "商品消耗成功");
                    Map<String, Object> data = new HashMap<>();
                    data.put("googleOrderId", purchase.getOrderId() != null ? purchase.getOrderId() : "");
                    data.put("skuId", skuId);
                    data.put("orderNo", orderNo);
                    successData.put("data", data);
                    callVueMethod("onPurchaseConsumed", mGson.toJson(successData));
                }

                @Override
                public void onVerifySuccess(String orderNo, Purchase purchase) {
                    if (isDestroyed) return;
                    Map<String, Object> successData = new HashMap<>();
                    successData.put("code", 0);
                    successData.put("msg", "订单验证成功，已发放商品");
                    Map<String, Object> data = new HashMap<>();
                    data.put("orderNo", orderNo);
                    data.put("googleOrderId", purchase.getOrderId() != null ? purchase.getOrderId() : "");
                    data.put("skuId", skuId);
                    // The expiry sent here is computed locally, not read from the purchase:
                    // 180*24*3600 is 15,552,000 and stays in int range. The trailing 1000L
                    // turns it into a long of 15,552,000,000 ms, which is added to the current
                    // time.
                    data.put("expireTime", System.currentTimeMillis() + 180 * 24 * 3600 * 1000L); // 当前时间加180天
                    successData.put("data", data);
                    callVueMethod("onVerifySuccess", mGson.toJson(successData));
                }

                @Override
                public void onVerifyFailed(String orderNo, String errorMsg) {
                    if (isDestroyed) return;
                    Map<String, Object> extra = new HashMap<>();
                    extra.put("orderNo", orderNo);
                    extra.put("skuId", skuId);
                    callVueError("onVerifyFailed", "订单验证失败：" + errorMsg, 4001, extra);
                }

                @Override
                public void onSubscriptionRenewed(String orderNo, Purchase purchase) {
                    if (isDestroyed) return;
                    Map<String, Object> successData = new HashMap<>();
                    successData.put("code", 0);
                    successData.put("msg", "订阅自动续约成功");
                    Map<String, Object> data = new HashMap<>();
                    data.put("orderNo", orderNo);
                    data.put("googleOrderId", purchase.getOrderId() != null ? purchase.getOrderId() : "");
                    data.put("skuId", skuId);
                    // The next renewal time is computed locally as now + 30*24*3600*1000L =
                    // now + 2,592,000,000 ms. The L suffix makes the last multiplication long,
                    // so the product cannot overflow an int.
                    data.put("nextRenewTime", System.currentTimeMillis() + 30 * 24 * 3600 * 1000L); // 当前时间加30天
                    successData.put("data", data);
                    callVueMethod("onSubscriptionRenewed", mGson.toJson(successData));
                }

                @Override
                public void onSubscriptionExpired(String orderNo, Purchase purchase) {
                    if (isDestroyed) return;
                    Map<String, Object> successData = new HashMap<>();
                    successData.put("code", 0);
                    successData.put("msg", "订阅已过期");
                    Map<String, Object> data = new HashMap<>();
                    data.put("orderNo", orderNo);
                    data.put("googleOrderId", purchase.getOrderId() != null ? purchase.getOrderId() : "");
                    data.put("skuId", skuId);
                    // The expiry is computed from the purchase's own purchase time plus
                    // 2,592,000,000 ms (30 days), not from the current time.
                    data.put("expireTime", purchase.getPurchaseTime() + 30 * 24 * 3600 * 1000L); // 购买时间加30天
                    successData.put("data", data);
                    callVueMethod("onSubscriptionExpired", mGson.toJson(successData));
                }

                @Override
                public void onSubscriptionInGracePeriod(String orderNo, Purchase purchase) {
                    if (isDestroyed) return;
                    Map<String, Object> successData = new HashMap<>();
                    successData.put("code", 0);
                    successData.put("msg", "订阅处于宽限期，请及时付款");
                    Map<String, Object> data = new HashMap<>();
                    data.put("orderNo", orderNo);
                    data.put("skuId", skuId);
                    successData.put("data", data);
                    callVueMethod("onSubscriptionGracePeriod", mGson.toJson(successData));
                }
            });

            // A true result only means the billing UI was started; the outcome arrives later
            // through the listener above.
            if (flowStarted) {
                Map<String, Object> successData = new HashMap<>();
                successData.put("code", 0);
                successData.put("msg", "内购弹窗已启动，请完成支付");
                Map<String, Object> extra = new HashMap<>();
                extra.put("orderNo", orderNo);
                extra.put("skuId", skuId);
                successData.put("extra", extra);
                callVueMethod("onPurchaseLaunchSuccess", mGson.toJson(successData));
            } else {
                Map<String, Object> extra = new HashMap<>();
                extra.put("orderNo", orderNo);
                extra.put("skuId", skuId);
                callVueError("onPurchaseLaunchFailed", "内购启动失败，请检查商品是否有效", 2006, extra);
            }
        } catch (Exception e) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("orderNo", orderNo);
            extra.put("skuId", skuId);
            extra.put("error", e.getMessage());
            callVueError("onPurchaseLaunchFailed", "启动内购异常：" + e.getMessage(), 2007, extra);
        }
    }

    /**
     * Re-reads owned purchases once billing is ready. It first sends onRestoreInitiated, then
     * starts the manager's async query, then waits a fixed RESTORE_PURCHASE_WAIT_TIME on a worker
     * thread before reading the cache. Error codes are 5002 if starting the query throws, 5001 if
     * the wait is interrupted, 5003 for any other failure while reading, and 501 if readiness
     * times out.
     */
    @JavascriptInterface
    public void restorePurchases() {
        if (isDestroyed) {
            callVueError("onRestoreFailed", "Bridge已销毁", -1, null);
            return;
        }

        waitForBillingReady(() -> {
            Map<String, Object> successData = new HashMap<>();
            successData.put("code", 0);
            successData.put("msg", "恢复购买请求已提交，正在查询已购商品");
            callVueMethod("onRestoreInitiated", mGson.toJson(successData));

            try {
                // If this throws, the page has already received onRestoreInitiated and then gets
                // onRestoreFailed.
                mBillingManager.queryPurchasesAsync();
            } catch (Exception e) {
                LogUtil.e("查询已购商品异常：" + e.getMessage());
                callVueError("onRestoreFailed", "查询已购商品异常：" + e.getMessage(), 5002, null);
                return;
            }

            // 等待异步查询填充购买缓存后再读取
            new Thread(() -> {
                try {
                    // The read happens after the fixed 3,000 ms whether or not the query has
                    // finished, so the result is whatever the cache holds at that moment.
                    Thread.sleep(RESTORE_PURCHASE_WAIT_TIME);
                    if (isDestroyed) return;

                    List<Map<String, Object>> restoredPurchases = new ArrayList<>();
                    // Locks on the manager's cache map itself so the iteration does not run
                    // concurrently with code that updates it under the same lock.
                    synchronized (mBillingManager.mPurchasesCache) {
                        for (Purchase purchase : mBillingManager.mPurchasesCache.values()) {
                            // Only completed purchases are returned; pending and unspecified
                            // states are skipped.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                Map<String, Object> purchaseInfo = new HashMap<>();
                                purchaseInfo.put("skuId", mBillingManager.getFirstProductIdFromPurchase(purchase));
                                purchaseInfo.put("googleOrderId", purchase.getOrderId() != null ? purchase.getOrderId() : "");
                                purchaseInfo.put("purchaseTime", purchase.getPurchaseTime());
                                purchaseInfo.put("type", mBillingManager.getProductTypeFromPurchase(purchase));
                                purchaseInfo.put("isAutoRenew", purchase.isAutoRenewing());
                                // Marked true only for acknowledged purchases whose type the
                                // manager reports as "inapp"; subscriptions always report false.
                                purchaseInfo.put("isConsumed", purchase.isAcknowledged() && "inapp".equals(mBillingManager.getProductTypeFromPurchase(purchase))); // 消耗型是否已消耗
                                restoredPurchases.add(purchaseInfo);
                            }
                        }
                    }

                    Map<String, Object> restoreData = new HashMap<>();
                    restoreData.put("code", 0);
                    restoreData.put("msg", "恢复成功，共找到" + restoredPurchases.size() + "个已购商品");
                    restoreData.put("data", restoredPurchases);
                    callVueMethod("onRestoreSuccess", mGson.toJson(restoreData));

                } catch (InterruptedException e) {
                    LogUtil.e("恢复购买线程中断：" + e.getMessage());
                    callVueError("onRestoreFailed", "恢复购买失败：" + e.getMessage(), 5001, null);
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    LogUtil.e("恢复购买异常：" + e.getMessage());
                    callVueError("onRestoreFailed", "恢复购买异常：" + e.getMessage(), 5003, null);
                }
            }, "RestorePurchasesThread").start();

        }, () -> callVueError("onRestoreFailed", "内购服务连接超时，无法恢复购买", 501, null));
    }

    /**
     * Price in micro-units of the currency; for example, a 4.99 price is 4,990,000. One-time
     * products read their single offer. Any other type is treated as a subscription and reads the
     * first pricing phase of the first offer, which may be an introductory phase. A null product
     * or a missing offer or phase yields 0.
     */
    private long getPriceMicros(ProductDetails pd) {
        if (pd == null) return 0;
        if (BillingClient.ProductType.INAPP.equals(pd.getProductType())) {
            ProductDetails.OneTimePurchaseOfferDetails offer = pd.getOneTimePurchaseOfferDetails();
            return offer != null ? offer.getPriceAmountMicros() : 0;
        } else {
            List<ProductDetails.SubscriptionOfferDetails> offers = pd.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty()) {
                ProductDetails.SubscriptionOfferDetails offer = offers.get(0);
                if (offer.getPricingPhases() != null && !offer.getPricingPhases().getPricingPhaseList().isEmpty()) {
                    return offer.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
                }
            }
            return 0;
        }
    }

    /**
     * Follows the same offer and phase path as getPriceMicros and returns the matching ISO
     * currency code, or an empty string where that method would return 0.
     */
    private String getCurrencyCode(ProductDetails pd) {
        if (pd == null) return "";
        if (BillingClient.ProductType.INAPP.equals(pd.getProductType())) {
            ProductDetails.OneTimePurchaseOfferDetails offer = pd.getOneTimePurchaseOfferDetails();
            return offer != null ? offer.getPriceCurrencyCode() : "";
        } else {
            List<ProductDetails.SubscriptionOfferDetails> offers = pd.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty()) {
                ProductDetails.SubscriptionOfferDetails offer = offers.get(0);
                if (offer.getPricingPhases() != null && !offer.getPricingPhases().getPricingPhaseList().isEmpty()) {
                    return offer.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                }
            }
            return "";
        }
    }

    /**
     * Tears down once; repeat calls return immediately. The flag is set first so that posted UI
     * tasks, listener callbacks and the polling, watchdog and restore threads stop at their next
     * isDestroyed check. Those threads are not interrupted and may stay asleep until their timers
     * end.
     */
    public void destroy() {
        if (isDestroyed) return;
        LogUtil.d("WebViewBridge开始销毁，释放资源");
        isDestroyed = true;

        // Queued readiness actions are dropped without running and without their timeout
        // callbacks, because the watchdogs return once they see the flag.
        billingReadyCallbackQueue.clear();

        if (mWebView != null) {
            // Removing the interface stops further page calls to this object.
            mWebView.removeJavascriptInterface("WebViewBridge");
        }

        // A failure in the manager's own teardown is logged and does not stop the remaining state
        // reset.
        if (mBillingManager != null) {
            try {
                mBillingManager.destroy();
            } catch (Exception e) {
                LogUtil.e("销毁BillingManager异常：" + e.getMessage());
            }
        }

        mPendingPurchaseSkuId = null;
        mPendingPurchaseType = null;
        mPendingPurchaseOrderNo = null;
        mCurrentConsentGrantedRunnable = null;
        mCurrentConsentDeniedRunnable = null;

        isBillingReady = false;
        isBillingConnecting = false;

        Log.d(TAG, "WebViewBridge已销毁");
    }

    public boolean isDestroyed() {
        return isDestroyed;
    }

    /**
     * True only when all of these hold: the bridge is not destroyed, this bridge's poll has seen
     * readiness, and the manager still reports its service ready right now.
     */
    public boolean isBillingServiceReady() {
        return !isDestroyed && mBillingManager != null && isBillingReady && mBillingManager.isBillingServiceReady();
    }
}
