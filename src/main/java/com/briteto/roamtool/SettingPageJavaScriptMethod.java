/*
 * Lets the settings H5 page read and change native game state through a listener. GetGameConfig
 * returns the listener's string synchronously. The other calls log, post their work to the main
 * thread and return true at once, so true means only that the work was queued. ResetConfig runs
 * the other way, posting a script call into the page.
 */
package com.briteto.roamtool;

import android.webkit.JavascriptInterface;

import com.miretix.chrome.ChromeWebView;
import com.miretix.util.ConsoleLog;
import com.miretix.util.MainHandler;

import org.json.JSONObject;

public class SettingPageJavaScriptMethod extends JavaScriptMethod {
    UserOperatingListener listener;
    public SettingPageJavaScriptMethod(UserOperatingListener listener) {
        this.listener = listener;
    }
    public interface UserOperatingListener{
        String getData();
        void setData(String msg);
        void dismiss();
        void QuitGame();
        void miniActivity(String msg);

        void handleUP(int timer);
    }

    @JavascriptInterface
    public String GetGameConfig() {
        // Stays empty when no listener is set; this runs on the WebView bridge thread, so getData
        // is called off the main thread.
        String msg = "";
        if (listener != null) {
            msg = listener.getData();
        }
        ConsoleLog.out("=================H5callNative GetGameConfig==============" + msg);
        return msg;
    }

    @JavascriptInterface
    public boolean SetGameConfig(String msg) {
        ConsoleLog.out("H5callNative SetGameConfig:" + msg);
        // The raw string from the page is passed through unparsed, leaving its format to the
        // listener.
        MainHandler.getInstance().post(() -> {
            if (listener != null) {
                listener.setData(msg);
            }
        });
        return true;
    }

    @JavascriptInterface
    public boolean HandleUP(String msg) {
        ConsoleLog.out("H5callNative HandleUP:" + msg);
        MainHandler.getInstance().post(() -> {
            // JSON that fails to parse is swallowed without logging and the listener is not
            // called; a missing hang_up_timer key passes 0.
            try {
                JSONObject object = new JSONObject(msg);
                int timer = object.optInt("hang_up_timer");
                if (listener != null) {
                    listener.handleUP(timer);
                }
            } catch (Exception e) {

            }
        });
        return true;
    }

    @JavascriptInterface
    public boolean QuitGame(String msg) {
        ConsoleLog.out("H5callNative QuitGame:" + msg);
        MainHandler.getInstance().post(() -> {
            if (listener != null) {
                listener.QuitGame();
            }
        });
        return true;
    }

    @JavascriptInterface
    public boolean BackApp(String msg) {
        ConsoleLog.out("H5callNative BackApp:" + msg);
        MainHandler.getInstance().post(() -> {
            if (listener != null) {
                // Receives the page's message unchanged, as setData does.
                listener.miniActivity(msg);
            }
        });
        return true;
    }

    @JavascriptInterface
    public boolean QuitSettingPage() {
        ConsoleLog.out("H5callNative QuitSettingPage:");
        MainHandler.getInstance().post(() -> {
            if (listener != null) {
                listener.dismiss();
            }
        });
        return true;
    }

    /**
     * Makes the same script call as the games page, posted to the main thread; true is returned
     * whether or not web is null.
     */
    public static boolean ResetConfig(ChromeWebView web) {
        if (web != null) {
            MainHandler.getInstance().post(() -> web.loadUrlOrHtml("javascript:window.interactObj.ResetConfig.connect()"));
        }
        return true;
    }

}
