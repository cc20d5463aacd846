/*
 * Bridges the home web page and the native app in both directions. The page calls the
 * @JavascriptInterface methods, which WebView runs off the main thread, so each one posts its work
 * to MainHandler. Apart from the Google login calls, each one skips that work when no activity was
 * given. The static methods go the other way, building a javascript: URL that calls
 * window.interactObj.<name>.connect on the last web view handed to the two-argument constructor.
 */
package com.briteto.roamtool;

import android.os.Build;
import android.webkit.JavascriptInterface;

import com.miretix.chrome.ChromeWebView;
import com.miretix.util.ConsoleLog;
import com.miretix.util.MainHandler;
import com.miretix.util.SPUtil;
import com.briteto.common.util.CommonUtil;
import com.briteto.roamtool.api.ApiRequest;
import com.briteto.roamtool.googleapi.GoogleUtil;
import com.briteto.roamtool.rt2.RtWhaleCloud;
import com.briteto.roamtool.ui.App;
import com.briteto.roamtool.ui.MainActivity;

import org.json.JSONObject;

/**
 * 首页 H5 的 interactObj：页面的指令交给 MainActivity(主线程)，静态方法把消息推给页面
 */
public class JavaScriptMethod {
    /**
     * Static so the static push methods can reach the page; each new two-argument instance
     * replaces it.
     */
    private static ChromeWebView webView;
    private MainActivity activity;

    /**
     * With this constructor activity stays null, so every call that checks it does nothing.
     */
    public JavaScriptMethod() {
    }

    public JavaScriptMethod(MainActivity activity, ChromeWebView web) {
        this.activity = activity;
        webView = web;
    }

    /**
     * 登录后页面交来用户 token；随后登录信令服务器(MS)
     */
    @JavascriptInterface
    public void getCloudToken(String userToken) {
        ConsoleLog.out("H5callNative getCloudToken");
        // Bridge calls arrive on a WebView background thread; work touching views or app state is
        // moved to the main thread.
        MainHandler.getInstance().post(() -> {
            if (activity != null) {
                // The token is kept in RtConstants and in SPUtil before MainActivity.getCloudToken
                // and getMsLimit run.
                RtConstants.userToken = userToken;
                SPUtil.setSP(activity, "userToken", userToken);
                activity.getCloudToken(userToken);
                ApiRequest.getInstance().getMsLimit();
            }
        });
    }

    /**
     * 连接自己的远程设备
     */
    @JavascriptInterface
    public void connectDevice(String deviceId) {
        ConsoleLog.out("H5callNative connectDevice:" + deviceId);
        MainHandler.getInstance().post(() -> {
            if (activity != null) {
                RtConstants.serverDeviceId = deviceId;
                // The loading dialog shows first; applyConversation gets its cancel as the
                // callback that closes it.
                activity.loadGameDialog.show();
                ApiRequest.getInstance().applyConversation(activity.loadGameDialog::cancel);
            }
        });
    }

    /**
     * 远程设备要求密码(connectPswVerify)：页面交回用户输入的密码
     */
    @JavascriptInterface
    public void pswVerify(String password) {
        ConsoleLog.out("H5callNative pswVerify");
        MainHandler.getInstance().post(() -> {
            if (activity != null) RtWhaleCloud.getInstance().sendPswVerifyMsg2Ms(password);
        });
    }

    /**
     * 加入房间
     */
    @JavascriptInterface
    public void joinRoom(String roomId) {
        ConsoleLog.out("H5callNative joinRoom:" + roomId);
        MainHandler.getInstance().post(() -> {
            if (activity != null) {
                // The room id and the "room" game mode are stored before
                // sendAddRoomInfoVerifyMsg2Ms runs.
                RtConstants.roomDeviceId = roomId;
                RtConstants.gameMode = "room";
                activity.loadGameDialog.show();
                RtWhaleCloud.getInstance().sendAddRoomInfoVerifyMsg2Ms(roomId);
            }
        });
    }

    /**
     * This and the following page calls pass their arguments unchanged to the MainActivity method
     * of the same name, on the main thread.
     */
    @JavascriptInterface
    public void playGame(String msg) {
        ConsoleLog.out("H5callNative playGame:" + msg);
        MainHandler.getInstance().post(() -> {
            if (activity != null) activity.playGame(msg);
        });
    }

    @JavascriptInterface
    public void takePlayCloudGame(String msg) {
        ConsoleLog.out("H5callNative takePlayCloudGame:" + msg);
        MainHandler.getInstance().post(() -> {
            if (activity != null) activity.takePlayCloudGame(msg);
        });
    }

    @JavascriptInterface
    public void reconCloudGame(String msg) {
        ConsoleLog.out("H5callNative reconCloudGame:" + msg);
        MainHandler.getInstance().post(() -> {
            if (activity != null) activity.reconCloudGame(msg);
        });
    }

    @JavascriptInterface
    public void joinQQGroup(String msg) {
        ConsoleLog.out("H5callNative joinQQGroup:" + msg);
        MainHandler.getInstance().post(() -> {
            if (activity != null) activity.joinQQGroup(msg);
        });
    }

    /**
     * Unlike the calls above, this one and those below up to sendExitActivity log nothing.
     */
    @JavascriptInterface
    public void stopEmulator() {
        MainHandler.getInstance().post(() -> {
            if (activity != null) activity.stopEmulator();
        });
    }

    @JavascriptInterface
    public void costEmulator(int sc_id, String game_key) {
        MainHandler.getInstance().post(() -> {
            if (activity != null) activity.costEmulator(sc_id, game_key);
        });
    }

    @JavascriptInterface
    public void sendStartQue(int play_queue_id, int queue_grade, String game_key, String gameIcon) {
        MainHandler.getInstance().post(() -> {
            if (activity != null) activity.sendStartQue(play_queue_id, queue_grade, game_key, gameIcon);
        });
    }

    @JavascriptInterface
    public void sendStopQue(String game_key) {
        MainHandler.getInstance().post(() -> {
            if (activity != null) activity.sendStopQue(game_key);
        });
    }

    @JavascriptInterface
    public void sendExitActivity() {
        MainHandler.getInstance().post(() -> {
            if (activity != null) activity.sendExitActivity();
        });
    }

    /**
     * 打开支付页
     */
    @JavascriptInterface
    public void navigateToPayWebView(String url) {
        ConsoleLog.out("H5callNative navigateToPayWebView:" + url);
        MainHandler.getInstance().post(() -> {
            if (activity != null) NavigationManager.navigateToPayWebView(activity, url);
        });
    }

    /**
     * 用户对协议的回答：存 auth，同意后请求才带上设备 SN 和型号(同 App.onCreate)
     */
    @JavascriptInterface
    public void agreeProtocol(boolean agree) {
        ConsoleLog.out("H5callNative agreeProtocol:" + agree);
        MainHandler.getInstance().post(() -> {
            if (activity != null) {
                SPUtil.setSP(activity, "auth", agree);
                // Declining sets App.sn to an empty string and passes an empty model; agreeing
                // generates the SN from the application and passes Build.MODEL.
                App.sn = agree ? CommonUtil.generateSN(activity.getApplication()) : "";
                ((App) activity.getApplication()).loadAgreeProtocol(App.sn, agree ? Build.MODEL : "");
            }
        });
    }

    /**
     * 页面的 Google 登录结果交给 GoogleUtil 的监听
     */
    @JavascriptInterface
    public void googleLoginSuccess(String accountId, String idToken) {
        ConsoleLog.out("H5callNative googleLoginSuccess");
        // Not guarded by activity: Google results reach GoogleUtil even from an instance made
        // without one.
        MainHandler.getInstance().post(() -> GoogleUtil.notifyLoginSuccess(accountId, idToken));
    }

    /**
     * 页面的 Google 登录失败交给 GoogleUtil 的监听
     */
    @JavascriptInterface
    public void googleLoginFail() {
        ConsoleLog.out("H5callNative googleLoginFail");
        MainHandler.getInstance().post(GoogleUtil::notifyLoginFail);
    }

    /**
     * 信令服务器发给页面的消息
     */
    public static void msgToH5(String msg) {
        // JSONObject.quote turns the message into a JavaScript string literal with quotes and
        // escapes, e.g. a"b becomes "a\"b".
        callPage("msgToH5", JSONObject.quote(msg));
    }

    /**
     * 远程连接需要密码：让页面输入
     */
    public static void connectPswVerify() {
        // An empty args string gives connect() with no argument.
        callPage("connectPswVerify", "");
    }

    public static void ClosedRoom(String msg) {
        callPage("ClosedRoom", JSONObject.quote(msg));
    }

    /**
     * 从游戏返回首页
     */
    public static void gameOut(String gameMode, String scId) {
        // Two quoted arguments: gameOut("room", "12") runs connect("room","12").
        callPage("gameOut", JSONObject.quote(gameMode) + "," + JSONObject.quote(scId));
    }

    /**
     * 在主线程调用页面的 interactObj.name.connect(args)
     */
    private static void callPage(String name, String args) {
        // The static field is copied so the posted task uses the view current at call time, and
        // nothing is queued when there is none.
        ChromeWebView web = webView;
        if (web != null) {
            // Posted even when already on the main thread, so the page call always runs later, not
            // inside the caller.
            MainHandler.getInstance().post(() -> web.loadUrlOrHtml("javascript:window.interactObj." + name + ".connect(" + args + ")"));
        }
    }
}
