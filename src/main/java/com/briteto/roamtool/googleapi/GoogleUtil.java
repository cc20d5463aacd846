/*
 * Keeps one static login listener that Login registers and that notifyLoginSuccess or
 * notifyLoginFail later fires once, with the result coming from the WebView flow. Only one
 * listener can be pending: a second Login replaces the first, and each notify call clears it.
 * Results that arrive with no listener are only logged.
 */
package com.briteto.roamtool.googleapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Google登录工具类
 * 管理登录监听器，处理登录结果回调（纯WebView模式）
 */
public class GoogleUtil {
    private static final String TAG = "GoogleUtil";
    /**
     * Shared by all callers; null means no login is waiting for a result.
     */
    private static OnGoogleListener mListener;  // Google登录结果监听器

    /**
     * 初始化Google登录工具（纯WebView模式下仅输出日志）
     *
     * @param ctx 上下文
     */
    public static void init(Context ctx) {
        Log.d(TAG, "GoogleUtil初始化（纯WebView模式）");
    }

    /**
     * 发起Google登录流程
     * 此方法仅注册登录监听器，等待WebView返回结果
     *
     * @param ctx 上下文
     * @param listener Google登录结果回调监听器，用于处理登录成功/失败事件
     */
    public static void Login(Context ctx, OnGoogleListener listener) {
        // Overwrites any earlier listener, which will then never be called.
        mListener = listener;
        Log.d(TAG, "已绑定登录回调监听器，等待WebView处理结果");
    }

    /**
     * 通知登录成功
     *
     * @param accountId 账号ID
     * @param idToken 身份令牌
     */
    public static void notifyLoginSuccess(String accountId, String idToken) {
        if (mListener != null) {
            Log.d(TAG, "登录成功，回调结果：accountId=" + accountId);
            mListener.onSucc(accountId, idToken);
        } else {
            Log.w(TAG, "登录成功但未设置监听器，结果无法回调");
        }
        // Because the listener is cleared after the callback, a duplicate success or failure
        // notification reaches no one.
        mListener = null;  // 通知后立即清空监听器
    }

    /**
     * 通知登录失败
     */
    public static void notifyLoginFail() {
        if (mListener != null) {
            Log.d(TAG, "登录失败，回调通知");
            mListener.onFail();
        } else {
            Log.w(TAG, "登录失败但未设置监听器，结果无法回调");
        }
        mListener = null;  // 通知后立即清空监听器
    }

    /**
     * 页面返回结果（纯WebView模式下登录结果由WebView回传，这里仅输出日志）
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);
    }

    /**
     * 清除已注册的登录监听器
     */
    public static void clearListener() {
        mListener = null;
        Log.d(TAG, "已清除登录监听器");
    }

    /**
     * Google登录结果回调接口
     */
    public interface OnGoogleListener {
        /**
         * 登录成功回调
         *
         * @param id 账号ID
         * @param idToken 身份令牌
         */
        void onSucc(String id, String idToken);

        /**
         * 登录失败回调
         */
        void onFail();
    }
}
