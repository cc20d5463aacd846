/*
 * Connects an H5 game page to native code through a listener. The page calls GetShareData and gets
 * the listener's string back at once, and calls SetDirection with JSON whose orientation change is
 * applied later on the main thread. ResetConfig runs the other way, posting a call into the page's
 * own script.
 */
package com.briteto.roamtool;

import android.webkit.JavascriptInterface;

import com.miretix.chrome.ChromeWebView;
import com.miretix.util.ConsoleLog;
import com.miretix.util.MainHandler;

import org.json.JSONObject;

public class H5GamesPageJavaScriptMethod extends JavaScriptMethod{
    UserOperatingListener listener;
    public H5GamesPageJavaScriptMethod(UserOperatingListener listener) {
        this.listener = listener;
    }
    public interface UserOperatingListener{
        String getShareDataStr();
        void setDirection(boolean isPortrait);
    }

    /**
     * 获取分享页面数据
     */
    @JavascriptInterface
    public String GetShareData() {
        // Stays empty when no listener is set.
        String msg = "";
        if (listener != null) {
            msg = listener.getShareDataStr();
        }
        ConsoleLog.out("=================H5callNative GetShareData==============" + msg);
        return msg;
    }

    /**
     * 设置横竖屏，direction为2时传false，否则传true
     */
    @JavascriptInterface
    public void SetDirection(String msg) {
        ConsoleLog.out("=================H5callNative SetDirection==============" + msg);
        // JavascriptInterface calls arrive on a WebView background thread, so the orientation
        // change is posted to the main thread; with a null listener nothing happens, and JSON that
        // fails to parse is only logged.
        MainHandler.getInstance().post(() -> {
            if (listener != null) {
                try {
                    JSONObject object = new JSONObject(msg);
                    int direction = object.optInt("direction");
                    // Only direction 2 passes false; {"direction":1} and a missing key (optInt
                    // gives 0) both pass true.
                    listener.setDirection(direction != 2);
                } catch (Exception e) {
                    ConsoleLog.out("解析h5横竖屏发生异常====" + e.getMessage());
                }
            }
        });
    }


    /**
     * 在主线程调用页面的ResetConfig.connect()
     */
    public static boolean ResetConfig(ChromeWebView web) {
        if (web != null) {
            MainHandler.getInstance().post(() -> web.loadUrlOrHtml("javascript:window.interactObj.ResetConfig.connect()"));
        }
        return true;
    }
}
