package com.briteto.gamestore.qqapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.miretix.util.LogUtil;

import java.util.UUID;

/**
 * Stand-in for the app's wrapper of the Tencent QQ SDK sign-in, which no registry here serves:
 * no QQ app is reached. login answers later on the main thread through the listener, as QQ does
 * once the user has agreed, with an access code of this stand-in's own making; joinQQGroup says
 * that QQ is not installed.
 */
public class QQUtil {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static OnQQListener onQQListener;

    public interface OnQQListener {
        void onQQAccessToken(String code);

        void onQQStatus(int status);
    }

    public static void init(Context context) {
        LogUtil.d("QQUtil.init: no QQ SDK here");
    }

    public static void setOnQQListener(OnQQListener listener) {
        onQQListener = listener;
    }

    public static void login(Activity activity) {
        final String code = "qq-standin-" + UUID.randomUUID().toString().replace("-", "");
        handler.post(() -> {
            if (onQQListener != null) {
                onQQListener.onQQAccessToken(code);
            }
        });
    }

    // login starts no QQ activity, so no result here is QQ's
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void joinQQGroup(Context context, String url, String key) {
        LogUtil.d("joinQQGroup: QQ is not installed, group " + key);
        handler.post(() -> Toast.makeText(context, "QQ is not installed", Toast.LENGTH_SHORT).show());
    }
}
