/*
 * Shows a full-window dialog whose embedded web page lets the player read and change in-game
 * settings. The constructor seeds the two QoS flags from CacheManager, then initUI sets up the
 * ChromeWebView, registers a JavaScript bridge named "interactObj" and loads the settings page for
 * the current record id. The page pulls current values through getData, which rebuilds them from
 * CacheManager. It pushes each change through setData as a JSON object holding a "column" and a
 * "config"; setData persists the value and forwards it to the OnGameWebSettingListener given to
 * build. The same listener also receives touch state, hang-up, exit and mini-activity requests,
 * and the isShow* getters expose the QoS flags the page last set.
 */
package com.briteto.roamtool.rt.dialog;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.miretix.chrome.ChromeWebView;
import com.miretix.dialog.ViewDialog;
import com.miretix.util.BaseUtil;
import com.miretix.util.JsonUtil;
import com.miretix.util.LogUtil;
import com.miretix.util.MainHandler;
import com.miretix.util.ToastUtil;
import com.miretix.util.UrlUtils;
import com.miretix.util.VibratorUtil;
import com.miretix.widget.RoundProgressBar;
import com.briteto.jyengine.WhaleCloud;
import com.briteto.roamtool.CacheManager;
import com.briteto.roamtool.R;
import com.briteto.roamtool.SettingPageJavaScriptMethod;
import com.briteto.roamtool.bean.info.SettingPageInfo;
import com.briteto.roamtool.handler.ControllerProtocol;
import com.briteto.roamtool.rt.CloudGameConfig;
import com.briteto.roamtool.rt.HttpUtils.HttpResultListener;
import com.briteto.roamtool.rt.api.OpenApiRequest;
import com.briteto.roamtool.rt.entity.displayGradeEntity;
import com.briteto.roamtool.rt.misc.ControllerRumbleManager;
import com.briteto.roamtool.ui.App;
import com.briteto.roamtool.utils.ChannelUtil;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 游戏设置Dialog
 *
 */
public class RtGameDefaultWebSettingDialog extends ViewDialog implements View.OnClickListener {

    /**
     * Supplied once through build. Most callbacks null-check it, and setData returns before
     * persisting anything when it is null, so a null listener also means no setting is saved.
     */
    private OnGameWebSettingListener onGameWebSettingListener;
    //显示触摸点信息
    private boolean isShowCtrlInfo;
    //显示会话
    private boolean isShowChatInfo;
    //显示网络状态
    boolean isShowNetworkInfo;
    //显示视频信息
    boolean isShowFrameInfo;

    public boolean isShowCtrlInfo() {
        return isShowCtrlInfo;
    }

    public boolean isShowChatInfo() {
        return isShowChatInfo;
    }

    /**
     * Holds the cached "qosNetwork" value read at construction, then the latest value the page
     * sent; any value other than exactly "on" reads as false.
     */
    public boolean isShowNetworkInfo() {
        return isShowNetworkInfo;
    }

    public boolean isShowFrameInfo() {
        return isShowFrameInfo;
    }

    /**
     * Private so that instances come only from build, which inflates the layout whose web_setting
     * and rpb_main views initUI looks up.
     */
    private RtGameDefaultWebSettingDialog(Activity context, View view, OnGameWebSettingListener onGameWebSettingListener) {
        super(context, view);
        this.onGameWebSettingListener = onGameWebSettingListener;
        // Only the exact string "on" turns each overlay on, so a missing or different cached value
        // leaves it off.
        isShowNetworkInfo = "on".equals(CacheManager.getConfig("qosNetwork"));
        isShowFrameInfo = "on".equals(CacheManager.getConfig("qosGraphic"));
        // Taps outside the window never close the dialog, but the back key can still cancel it.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        setBgTransparent()//背景透明
                .setFixed(0)//固定区域
        ;
        // Clears the window decor's default padding so the inflated layout is not inset.
        window.getDecorView().setPadding(0, 0, 0, 0);
        initUI(context, view);
    }

    /**
     * Wires the progress bar, page clients and JavaScript bridge, then defers the first page load
     * until the view's queue runs.
     */
    private void initUI(final Activity activity, View view) {

        final ChromeWebView chromeWebView = view.findViewById(R.id.web_setting);
        final RoundProgressBar mRpbMain = view.findViewById(R.id.rpb_main);

        // The bar starts at 0 and stays visible until the page reports progress 100.
        mRpbMain.setProgress(0);

        WebSettings settings = chromeWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // WebSettings.MIXED_CONTENT_NEVER_ALLOW, so the HTTPS page may not load HTTP
        // sub-resources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        chromeWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mRpbMain.setProgress(newProgress);
                // The listener hears true while loading (for example, 40 gives onTouchState(true))
                // and false once progress reaches 100; dispatchTouchEvent only ever reports true.
                if (onGameWebSettingListener != null) {
                    onGameWebSettingListener.onTouchState(newProgress < 100);
                }
                // Only the edge values change visibility: 0 shows the bar, 100 hides it, and
                // values in between keep whatever state it already has.
                if (newProgress == 0)
                    mRpbMain.setVisibility(View.VISIBLE);
                else if (newProgress == 100) {
                    mRpbMain.setVisibility(View.GONE);
                }

            }
        });
        chromeWebView.setWebViewClientListener(new ChromeWebView.OnWebViewClientListener() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                UrlUtils.forceAddChannelParam(url);
                // Returning true tells the WebView the navigation was handled, so links inside the
                // page do not load in this view.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ChromeWebView.syncCookie(url);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
            }

            @Override
            public void onUrlLoadFail(WebView webView, int errorCode, CharSequence description) {

            }
        });
        settings.setSupportZoom(false);
        // Consuming the long press keeps the WebView's own long-press handling, such as text
        // selection, from running.
        chromeWebView.setOnLongClickListener(v -> true);

        // Posting defers the bridge, the user agent and the first load until the constructor has
        // returned and the runnable runs on the UI thread.
        chromeWebView.post(new Runnable() {
            @Override
            public void run() {
                chromeWebView.addJavascriptInterface(new SettingPageJavaScriptMethod(new SettingPageJavaScriptMethod.UserOperatingListener() {
                    @Override
                    public void setData(String data) {
                        // Expects JSON such as {"column":"btn_alpha","config":{"btn_alpha":60}}.
                        // The column picks the case and the value is read from config under the
                        // same key, so that example stores 60 with putBtnAlpha and calls
                        // onBtnAlpha(60).
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            String column = jsonObject.optString("column");
                            // An empty or absent column ends the call with nothing changed.
                            if (BaseUtil.isEmptyStr(column)) {
                                return;
                            }
                            JSONObject config = jsonObject.optJSONObject("config");
                            if (onGameWebSettingListener == null) return;
                            // A column with no matching case falls through the switch and has no
                            // effect.
                            switch (column) {
                                case "opmode":
                                    //控制模式
                                    String opmode = config.optString("opmode");
                                    CacheManager.putConfig("opmode", opmode);
                                    // Only "mouse" selects mouse mode; any other stored value
                                    // reports false.
                                    onGameWebSettingListener.onControl("mouse".equals(opmode));
                                    break;

                                case "virtualButtonShow":
                                    //虚拟按键显隐
                                    boolean virtualButtonShow = config.optBoolean("virtualButtonShow");
                                    CacheManager.putGameSet("virtualButtonShow", virtualButtonShow);
                                    onGameWebSettingListener.onVirtualButton(virtualButtonShow);
                                    break;

                                case "show_face_scale":
                                    //界面缩放
                                    String scale = config.optString("show_face_scale");
                                    CacheManager.putFaceScale(scale);
                                    onGameWebSettingListener.onFaceScale(scale);
                                    break;

                                case "right_joystick":
                                    //右摇杆模式
                                    String rightStick = config.optString("right_joystick");
                                    CacheManager.putConfig("right_joystick", rightStick);
                                    // Only the value "joystick" shows the right stick.
                                    onGameWebSettingListener.onShowRightJoyStick("joystick".equals(rightStick));
                                    break;

                                case "viberate":
                                    //马达震动
                                    String viburate = config.optString("viberate");
                                    VibratorUtil.setIsEnable("on".equals(viburate));
                                    CacheManager.putConfig("viberate", viburate);

                                    break;

                                case "btn_alpha":
                                    //虚拟按键透明度
                                    int btnAlpha = config.optInt("btn_alpha");
                                    CacheManager.putBtnAlpha(btnAlpha);
                                    onGameWebSettingListener.onBtnAlpha(btnAlpha);
                                    break;

                                case "mouse_delicacy":
                                    int mouseDelicacy = config.optInt("mouse_delicacy");
                                    // The live protocol value is set first, then cached, so the
                                    // change applies immediately and survives to the next getData.
                                    ControllerProtocol.setMouseDelicacy(mouseDelicacy);
                                    CacheManager.putMouseDelicacy(mouseDelicacy);
                                    break;

                                case "rumble":
                                    //手柄震动
                                    String rumble = config.optString("rumble");
                                    LogUtil.d("KEY_RUMBLE:" + rumble);
                                    ControllerRumbleManager.setIsEnable("on".equals(rumble));
                                    CacheManager.putConfig("rumble", rumble);
                                    break;

                                case "right_joystick_delicacy":
                                    //右摇杆灵敏度
                                    int right_joystick_delicacy = config.optInt("right_joystick_delicacy");
                                    // Stored as a decimal string because getData parses it back
                                    // with Integer.parseInt.
                                    CacheManager.putConfig("right_joystick_delicacy", String.valueOf(right_joystick_delicacy));
                                    break;

                                case "show_face_level":
                                    //画面等级
                                    String faceLevelStr = config.optString("show_face_level");
                                    Log.i("logs", "faceLevel====" + faceLevelStr);
                                    // A non-numeric level makes Integer.parseInt throw before any
                                    // request is sent, and the outer catch logs it. Otherwise the
                                    // request runs asynchronously, so its outcome arrives after
                                    // setData has returned.
                                    OpenApiRequest.displayGrade(0, Integer.parseInt(faceLevelStr), new HttpResultListener() {
                                        @Override
                                        public void onResponse(String content, int statusCode, String errorMsg) {
                                            // The level is accepted only when the body is
                                            // non-empty, parses, has status 200 and carries data.
                                            // Any other outcome, including onFailure, asks the
                                            // page to reset through
                                            // SettingPageJavaScriptMethod.ResetConfig and shows
                                            // text_48 on the main thread.
                                            if (!TextUtils.isEmpty(content)) {
                                                Gson gson = new Gson();
                                                displayGradeEntity data = gson.fromJson(content, displayGradeEntity.class);
                                                LogUtil.d("画面等级切换:" + content);
                                                if (data == null || data.status != 200 || data.data == null) {
                                                    MainHandler.getInstance().post(() -> {
                                                        SettingPageJavaScriptMethod.ResetConfig(chromeWebView);
                                                        ToastUtil.Toast(getContext(), getContext().getResources().getString(R.string.text_48));
                                                    });
                                                } else {
                                                    // The engine level is applied first, and the chosen
                                                    // level is cached only after the server has accepted
                                                    // it, so a rejected change leaves the previous
                                                    // cached level for getData.
                                                    WhaleCloud.getInstance().setServiceLevel(data.data.level_config);
                                                    CacheManager.putFaceLevel(faceLevelStr);
                                                }

                                            } else {
                                                MainHandler.getInstance().post(() -> {
                                                    SettingPageJavaScriptMethod.ResetConfig(chromeWebView);
                                                    ToastUtil.Toast(getContext(), getContext().getResources().getString(R.string.text_48));
                                                });
                                            }
                                        }

                                        @Override
                                        public void onFailure(Exception e) {
                                            MainHandler.getInstance().post(() -> {
                                                SettingPageJavaScriptMethod.ResetConfig(chromeWebView);
                                                ToastUtil.Toast(getContext(), getContext().getResources().getString(R.string.text_48));
                                            });
                                        }
                                    });
                                    break;

                                case "fps":
                                    String fps = config.optString("fps");
                                    CacheManager.putConfig("fps", fps);
                                    break;

                                case "qosNetwork":
                                    //网络指标
                                    String network = config.getString("qosNetwork");
                                    // Updates the field read through isShowNetworkInfo, so a
                                    // caller sees the new state without rereading the cache.
                                    isShowNetworkInfo = "on".equals(network);
                                    CacheManager.putConfig("qosNetwork", network);
                                    break;
                                case "qosGraphic":
                                    String qosGraphic = config.getString("qosGraphic");
                                    isShowFrameInfo = "on".equals(qosGraphic);
                                    CacheManager.putConfig("qosGraphic", qosGraphic);

                                    break;

                                //像素
                                case "pixel":
                                    String pixel = config.optString("pixel");
                                    switch (pixel) {
                                        case "1080P":
                                            break;
                                        case "2K":
                                            break;
                                        case "4K":
                                            break;
                                        case "720P":
                                            break;
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            // Any exception ends the call here after logging; steps already done
                            // in that case, such as a live setter call, are not rolled back.
                            LogUtil.e("设置页面操作====" + e.getMessage());
                        }

                    }

                    @Override
                    public String getData() {
                        // Uses the same keys as setData's columns, so a value the page sets comes
                        // back unchanged on its next read. The one exception is virtualButtonShow,
                        // which is stored as a boolean but returned as the string "true" or
                        // "false" and defaults to true.
                        SettingPageInfo settingPageInfo = new SettingPageInfo();
                        settingPageInfo.setOpmode(CacheManager.getConfig("opmode"));
                        settingPageInfo.setVirtualButtonShow(CacheManager.getGameSet("virtualButtonShow", true) + "");
                        settingPageInfo.setShow_face_scale(CacheManager.getFaceScale());
                        settingPageInfo.setRight_joystick(CacheManager.getConfig("right_joystick"));
                        settingPageInfo.setViberate(CacheManager.getConfig("viberate"));
                        settingPageInfo.setBtn_alpha(CacheManager.getBtnAlpha());
                        settingPageInfo.setMouse_delicacy(CacheManager.getMouseDelicacy());
                        // Relies on the cached value being a decimal string, which the
                        // right_joystick_delicacy case in setData writes.
                        settingPageInfo.setRight_joystick_delicacy(Integer.parseInt(CacheManager.getConfig("right_joystick_delicacy")));
                        settingPageInfo.setShow_face_level(CacheManager.getFaceLevel());
                        settingPageInfo.setFps(CacheManager.getConfig("fps"));
                        settingPageInfo.setQosNetwork(CacheManager.getConfig("qosNetwork"));
                        settingPageInfo.setQosGraphic(CacheManager.getConfig("qosGraphic"));
                        settingPageInfo.setIs_cloud(true);
                        // Asked on every call, so the page reflects the listener's current answer
                        // each time it reads data.
                        settingPageInfo.setEnable_restart(onGameWebSettingListener.isEnableGameRestart());
                        settingPageInfo.setRumble(CacheManager.getConfig("rumble"));
                        LogUtil.d("KEY_RUMBLE:" + CacheManager.getConfig("rumble"));
                        LogUtil.d("getData:" + JsonUtil.toJson(settingPageInfo));
                        return JsonUtil.toJson(settingPageInfo);
                    }

                    @Override
                    public void handleUP(int mac) {
                        if (onGameWebSettingListener != null) {
                            // The page's int is passed through unchanged as the hang-up type.
                            onGameWebSettingListener.onHangUp(mac);
                        }
                    }

                    @Override
                    public void dismiss() {
                        RtGameDefaultWebSettingDialog.this.dismiss();
                    }

                    @Override
                    public void QuitGame() {
                        // The dialog closes before the listener runs, so the exit handling starts
                        // with the settings window already gone.
                        RtGameDefaultWebSettingDialog.this.dismiss();
                        if (onGameWebSettingListener != null) {
                            onGameWebSettingListener.onExitGame();
                        }
                    }

                    @Override
                    public void miniActivity(String type) {
                        RtGameDefaultWebSettingDialog.this.dismiss();
                        if (onGameWebSettingListener != null) {
                            onGameWebSettingListener.miniActivity(type);
                        }
                    }
                }), "interactObj");

                // The flag string starts with a space so it separates cleanly from the default
                // user agent it is appended to. The app language, version string, fixed version
                // name and channel key let the page identify the client.
                Locale locale = Locale.getDefault();
                String version = String.valueOf(1001041);
                String channelFlag = "ChannelKey/" + ChannelUtil.getChannel(activity);
                String uaFlag = String.format(locale,
                        " Language/%s PlayHub/Android/%s %s  %s SettingPage",
                        App.lang, version, "1.1.41", channelFlag);
                settings.setUserAgentString(WebSettings.getDefaultUserAgent(activity) + uaFlag);
                // CloudGameConfig.record_id is read when this posted runnable runs, not when build
                // is called.
                String url = "https://www.playhub.example/wap/dist/#/contant/appviewset/viewindex?record_id=" + CloudGameConfig.record_id;
                chromeWebView.loadUrlOrHtml(url);
            }
        });

    }

    public void show(final Activity activity) {
        super.show();
    }

    /**
     * Every touch on the dialog reports true before normal dispatch. Only a page-load reaching 100
     * in onProgressChanged reports false.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (onGameWebSettingListener != null)
            onGameWebSettingListener.onTouchState(true);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Inflates the layout that initUI expects, then hands it to the private constructor.
     */
    public static RtGameDefaultWebSettingDialog build(Activity context, OnGameWebSettingListener onGameWebSettingListener) {
        View view = View.inflate(context, R.layout.dialog_rt_game_x5_web_setting, null);
        return new RtGameDefaultWebSettingDialog(context, view, onGameWebSettingListener);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_exit_setting) {
            onBackPressed();
        } else if (v.getId() == R.id.tv_close_game) {
            onBackPressed();
            // Instrumentation.sendKeySync cannot run on the main thread, hence the worker thread.
            // The 200 ms pause lets the dialog's own back handling finish before a back key-down
            // is injected into the app.
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                    //模拟返回事件
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeySync(new android.view.KeyEvent(KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Implemented by the caller of build; each method receives a setting the page changed or a
     * request the page made.
     */
    public interface OnGameWebSettingListener {
        //if onTouch  = true 触摸屏幕
        void onTouchState(boolean onTouch);

        //控制模式：鼠标=true 手柄=false
        void onControl(boolean controlMode);

        //显示/隐藏虚拟按键
        void onVirtualButton(boolean show);

        //界面比例
        void onFaceScale(String scale);

        //显示/隐藏右侧摇杆
        void onShowRightJoyStick(boolean show);

        //修改虚拟按键透明度
        void onBtnAlpha(int btnAlpha);

        /**
         * Called only after the dialog has dismissed itself; the page's type string is passed
         * through unchanged.
         */
        void miniActivity(String type);

        //挂断
        void onHangUp(int type);

        //退出游戏
        void onExitGame();

        boolean isEnableGameRestart();
    }

    public void hiddenNav(Activity activity) {
    }

}
