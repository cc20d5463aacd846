/*
 * Starts activities from any Context through one method. The single-class overload passes a null
 * bundle, and navigateToPayWebView checks the URL, stores it under the key that PayWebViewActivity
 * reads, then takes the same path.
 */
package com.briteto.roamtool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * 统一的页面跳转管理类
 */
public class NavigationManager {
    private static final String TAG = "NavigationManager";

    /**
     * 跳转到指定Activity
     * @param context 当前上下文
     * @param targetActivity 目标Activity类
     */
    public static void navigate(Context context, Class<?> targetActivity) {
        navigate(context, targetActivity, null);
    }

    /**
     * 跳转到指定Activity并传递参数
     * @param context 当前上下文
     * @param targetActivity 目标Activity类
     * @param bundle 传递的参数
     */
    public static void navigate(Context context, Class<?> targetActivity, Bundle bundle) {
        // A null context is logged and ignored, so callers get no exception and no navigation.
        if (context == null) {
            Log.e(TAG, "Context cannot be null");
            return;
        }

        Intent intent = new Intent(context, targetActivity);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // 如果context不是Activity，则添加FLAG_ACTIVITY_NEW_TASK标志
        if (!(context instanceof Activity)) {
            // Android rejects startActivity from a non-Activity context, such as the application
            // context, unless NEW_TASK is set, because there is no current task to join.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 跳转到支付WebView界面
     * @param context 当前上下文
     * @param url 要加载的URL
     */
    public static void navigateToPayWebView(Context context, String url) {
        if (url == null || url.isEmpty()) {
            Log.e(TAG, "URL cannot be empty");
            return;
        }

        Bundle bundle = new Bundle();
        // The key "url" must match the extra read in PayWebViewActivity.onCreate; a null or empty
        // url has already returned above without navigating.
        bundle.putString("url", url);
        navigate(context, PayWebViewActivity.class, bundle);
    }
}
