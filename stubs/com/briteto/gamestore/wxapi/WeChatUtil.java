package com.briteto.gamestore.wxapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miretix.util.LogUtil;

import java.util.UUID;

/**
 * Stand-in for the app's wrapper of the WeChat OpenSDK sign-in, which no registry here serves:
 * no WeChat app is reached. gotoWeChatAuth answers later on the main thread through the listener,
 * as WeChat does once the user has agreed, with an auth code of this stand-in's own making.
 */
public class WeChatUtil {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static OnWeChatListener onWeChatListener;

    public interface OnWeChatListener {
        void onWeChatCode(String code);

        void onWeChatStatus(int status);
    }

    public static void init(Context context) {
        LogUtil.d("WeChatUtil.init: no WeChat SDK here");
    }

    public static void setOnWeChatListener(OnWeChatListener listener) {
        onWeChatListener = listener;
    }

    public static void gotoWeChatAuth() {
        final String code = "wx-standin-" + UUID.randomUUID().toString().replace("-", "");
        handler.post(() -> {
            if (onWeChatListener != null) {
                onWeChatListener.onWeChatCode(code);
            }
        });
    }
}
