/*
 * Runs a cloud game streaming session on screen and relays the session's callbacks to the UI.
 * onCreate finds the views, registers a client listener on the RtWhaleCloud singleton, sends
 * stream settings, starts the game and loads a key layout. The listener's callbacks can arrive off
 * the main thread, so UI work is posted through MainHandler: the connection dialog, the cursor
 * image and position, the stats overlay and the error popup. The layout in use (currProgram) is
 * loaded from CacheManager on create or after the layout editors return, and saved back in
 * onDestroy. A matching StopActivityEvent on EventBus, or the end of the error countdown, stops
 * the game.
 */
package com.briteto.roamtool.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.PointerIcon;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.miretix.eventbus.StopActivityEvent;
import com.miretix.util.BaseUtil;
import com.miretix.util.BitmapUtil;
import com.miretix.util.JsonUtil;
import com.miretix.util.LogUtil;
import com.miretix.util.MainHandler;
import com.miretix.util.ToastUtil;
import com.miretix.windows.FloatPopupWin;
import com.briteto.roamtool.CacheManager;
import com.briteto.roamtool.R;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.api.ApiRequest;
import com.briteto.roamtool.bean.CustomLayoutBean;
import com.briteto.roamtool.bean.ForwardMsg2ParseBean;
import com.briteto.roamtool.bean.QosDetailBean;
import com.briteto.roamtool.handler.CustomLayoutUtil;
import com.briteto.roamtool.handler.KeyMouseTouchListener;
import com.briteto.roamtool.handler.VirtualKeyboardController;
import com.briteto.roamtool.rt.ui.CloudGameQueService;
import com.briteto.roamtool.rt2.OnRtClientListener;
import com.briteto.roamtool.rt2.Rt2FeedBackEvent;
import com.briteto.roamtool.rt2.RtWhaleCloud;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GameNewActivity extends GameBaseActivity {

    /**
     * Cache key under which initLayoutNew reads and onDestroy writes the last layout used on this
     * screen, so a new session restarts with the previous layout.
     */
    private final String layout_key = "STREAMING";

    private CloudGameQueService cloudGameQueService;

    /**
     * Only onServiceConnected does anything: it casts the binder to
     * CloudGameQueService.FloatingButtonBinder, so a binder of any other type would throw
     * ClassCastException. The other callbacks leave cloudGameQueService as it is.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onBindingDied(ComponentName name) {
        }

        @Override
        public void onNullBinding(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d("onServiceConnected");
            CloudGameQueService.FloatingButtonBinder binder = (CloudGameQueService.FloatingButtonBinder) service;
            cloudGameQueService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * The keep-screen-on flag is added to the window before super.onCreate. The init calls below
     * depend on their order: initUI creates customLayoutUtil and gives RtWhaleCloud its render
     * surfaces before anything uses them, and the listener is registered before startConnectRtc so
     * callbacks raised once the game starts reach it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game);
        initUI();
        // initDialog must run before startConnectRtc, because the runnable posted there shows
        // loadGameDialog.
        initDialog();
        rtcListener();
        startConnectRtc();
        // Runs after initUI because it calls customLayoutUtil, which initUI creates.
        initLayoutNew();
        initMenu();
    }

    /**
     * A layout cached under layout_key is reloaded and kept as it was. With none cached, the
     * simulated mouse starts hidden and a generated default layout becomes currProgram, so
     * currProgram is non-null afterwards on both paths.
     */
    private void initLayoutNew() {
        LogUtil.d("initLayoutNew: ");
        currProgram = CacheManager.loadGameLastLayout(layout_key);
        if (currProgram != null) {
            LogUtil.d("initLayoutNew  loadGameLastLayout:" + currProgram.toJson());
            customLayoutUtil.loadCustomLayout(false, currProgram);
            return;
        }

        //没有上次布局时，默认隐藏模拟鼠标
        isShowMouseIcon = false;
        showOrHideMouseIcon(false);

        // The generated default is not saved here. onDestroy stores it with whatever layout is in
        // use at that point.
        currProgram = customLayoutUtil.generateDefLayout(false, false);
        LogUtil.d("rtInitLayout currProgram: " + currProgram.toJson());
    }

    /**
     * Only the result codes of the two layout editors are handled. The edited layout is read back
     * as entry 0 of CacheManager.getRecentLayouts, and an empty or null list leaves the current
     * layout unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //从自定义键位编辑页点保存，加载最新布局
        if (resultCode == CustomKeyMouseLayoutActivity.RESULT_CODE
                || resultCode == CustomGamePadLayoutActivity.RESULT_CODE) {
            CustomLayoutBean program = CacheManager.getRecentLayouts();
            if (program != null && program.getProgramList().size() > 0) {
                currProgram = (CustomLayoutBean.Program) program.getProgramList().get(0);
                com.miretix.util.LogUtil.d("currProgram onActivityResult id:" + currProgram.getId() + " programeName:" + currProgram.getProgramName());
                customLayoutUtil.loadCustomLayout(false, currProgram);
                // The on-screen mouse is shown for key-and-mouse layouts and hidden for gamepad
                // layouts.
                isShowMouseIcon = !currProgram.isGamePad();
                showOrHideMouseIcon(isShowMouseIcon);
            }
        }
    }

    /**
     * Sends the cached pixel, fps and decode_type settings before the game starts. The dialog and
     * startGame are then posted to the main thread, so the dialog is showing while the connection
     * is set up.
     */
    private void startConnectRtc() {
        LogUtil.d("CacheManager.getConfig(CacheManager.KEY_ENCODE_FORMAT)" + CacheManager.getConfig("decode_type"));
        RtWhaleCloud.getInstance().sendSettingInfoMsg2Ms(
                true,
                CacheManager.getConfig("pixel"),
                CacheManager.getConfig("fps"),
                CacheManager.getConfig("decode_type"));

        MainHandler.getInstance().post(() -> {
            loadGameDialog.show();
            RtWhaleCloud.getInstance().startGame();
        });
    }

    private void rtcListener() {
        RtWhaleCloud.getInstance().setOnRtcClientListener(new OnRtClientListener.OnRtcClientListener() {
            // Filled by onControlInfoSignAck and read only by the control section of the stats
            // overlay. Each stays an empty string until the first ack arrives, so the overlay then
            // shows the "else" labels.
            private String type = "";
            private String kmEnable = "";
            private String gpEnable = "";

            @Override
            public void onGameStart() {

            }

            // The dialog is cancelled first so that the error popup is not hidden behind it.
            // Exceptions from the UI calls are caught and printed instead of crashing the main
            // loop.
            @Override
            public void onRtcConnectTimeout() {
                MainHandler.getInstance().post(() -> {
                    try {
                        loadGameDialog.cancel();
                        showErrorHint(getResources().getString(R.string.text_19));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            // Events that arrive after the activity is finishing or destroyed are dropped, so no
            // toast or popup is posted to a window that is going away.
            @Override
            public void onVideoStreamStatus(int status) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                switch (status) {
                    case RtConstants.RTC_CONNECT_SUCCESS:
                        RtWhaleCloud.getInstance().sendRtcConnectSuccess();
                        MainHandler.getInstance().post(() -> {
                            loadGameDialog.cancel();
                            // Session start time in whole seconds, which onQosDetailInfo uses to
                            // pace its uploads.
                            rtcStartTime = System.currentTimeMillis() / 1000;
                            ToastUtil.Toast(activity, getResources().getString(R.string.text_17));
                        });
                        break;
                    case RtConstants.RTC_CONNECT_DISCONNECT:
                        MainHandler.getInstance().post(() -> ToastUtil.Toast(activity, getResources().getString(R.string.text_18)));
                        break;
                    case RtConstants.RTC_CONNECT_FAILED:
                        // showErrorHint also starts a 3 second countdown that ends the game,
                        // unlike the toast shown for a disconnect.
                        showErrorHint(getResources().getString(R.string.text_11));
                        break;
                }
            }

            // Event type 7 carries only a position as fractions of the screen. Otherwise a cursor
            // bitmap is decoded: a missing or empty image hides the simulated mouse, and a valid
            // image becomes the window's pointer icon with its hotspot at x_offset and y_offset.
            @Override
            public void onDataChannelMsg(int eventType, byte[] cursorIcon, byte x_offset, byte y_offset, float xScale, float yScale) {
                //收到坐标位置数据，更新鼠标位置
                if (eventType == 7) {
                    // The fractions are scaled by the screen size that initUI took in the current
                    // orientation. For example, xScale 0.5 on a 1920 pixel width gives x = 960.
                    float x = xScale * screenWidth;
                    float y = yScale * screenHeight;
                    showOrHideMouseIcon(isShowMouseIcon);
                    MainHandler.getInstance().post(() -> {
                        KeyMouseTouchListener.getInstance().setMouseFeedbackValue(false, x, y);
                    });
                    return;
                }

                if (cursorIcon == null) {
                    LogUtil.d("onDataChannelMsg " + "iconData null hide:");
                    isShowMouseIcon = false;
                    showOrHideMouseIcon(false);
                    return;
                }
                // bmpMouseIcon is a shared field, and the posted runnable reads it later, so a
                // newer decode can replace it before the runnable runs.
                bmpMouseIcon = BitmapFactory.decodeByteArray(cursorIcon, 0, cursorIcon.length);
                if (BaseUtil.isEmpty(bmpMouseIcon)) {
                    LogUtil.d("onDataChannelMsg " + "bmpMouseIcon isEmpty hide:");
                    //隐藏鼠标
                    MainHandler.getInstance().post(() -> {
                        isShowMouseIcon = false;
                        showOrHideMouseIcon(false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Pointer icons exist only from API 24 (N). Here the system pointer is
                            // swapped for the bitmap from BitmapUtil.createAlphaBmp, with its
                            // hotspot at 0,0.
                            PointerIcon nPointerIcon = PointerIcon.create(BitmapUtil.createAlphaBmp(), 0, 0);
                            getWindow().getDecorView().setPointerIcon(nPointerIcon);
                        }
                    });
                } else {
                    LogUtil.d("onDataChannelMsg " + "bmpMouseIcon show mouse:");
                    MainHandler.getInstance().post(() -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                PointerIcon nPointerIcon = PointerIcon.create(bmpMouseIcon, x_offset, y_offset);
                                getWindow().getDecorView().setPointerIcon(nPointerIcon);
                            } catch (Exception ignord) {
                            }
                        }

                        // The simulated icon is drawn only when RtWhaleCloud reports no physical
                        // mouse. With a physical mouse, the system pointer set just above is the
                        // only cursor.
                        if (!RtWhaleCloud.getInstance().isHasPhysicsMouse()) {
                            LogUtil.d("onDataChannelMsg " + "bmpMouseIcon show mouse 1:");
                            isShowMouseIcon = true;
                            showOrHideMouseIcon(true);
                            // Here the hotspot offsets, not a screen position, are passed with
                            // true as the first argument. The position branch above passes false
                            // with scaled coordinates.
                            MainHandler.getInstance().post(() -> KeyMouseTouchListener.getInstance().setMouseFeedbackValue(true, x_offset, y_offset));
                        } else {
                            isShowMouseIcon = false;
                            showOrHideMouseIcon(false);
                        }
                    });
                }
            }

            // Follows the same steps as onDataChannelMsg, with the values read from the event.
            // Type 7 sets the position and type 6 the cursor image. Type 10 only logs encoder
            // values and shows a toast, and type 8 is only logged; any other type is ignored.
            @Override
            public void onGameFeedBack(Rt2FeedBackEvent event) {
                //坐标位置数据，更新鼠标位置
                if (event.eventType == 7) {
                    float x = event.xScale * screenWidth;
                    float y = event.yScale * screenHeight;
                    showOrHideMouseIcon(isShowMouseIcon);
                    MainHandler.getInstance().post(() -> KeyMouseTouchListener.getInstance().setMouseFeedbackValue(false, x, y));
                    return;
                }

                if (event.eventType == 6) {
                    //鼠标形态数据
                    if (event.cursorIcon == null) {
                        isShowMouseIcon = false;
                        showOrHideMouseIcon(false);
                        return;
                    }
                    // As above, a failed decode gives an empty bitmap, and the mouse is then
                    // hidden instead of a broken pointer icon being shown.
                    bmpMouseIcon = BitmapFactory.decodeByteArray(event.cursorIcon, 0, event.cursorIcon.length);
                    if (BaseUtil.isEmpty(bmpMouseIcon)) {
                        LogUtil.d("onDataChannelMsg " + "bmpMouseIcon isEmpty hide:");
                        //隐藏鼠标
                        MainHandler.getInstance().post(() -> {
                            isShowMouseIcon = false;
                            showOrHideMouseIcon(false);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                PointerIcon nPointerIcon = PointerIcon.create(BitmapUtil.createAlphaBmp(), 0, 0);
                                getWindow().getDecorView().setPointerIcon(nPointerIcon);
                            }
                        });
                    } else {
                        MainHandler.getInstance().post(() -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                try {
                                    PointerIcon nPointerIcon = PointerIcon.create(bmpMouseIcon, event.x_offset, event.y_offset);
                                    getWindow().getDecorView().setPointerIcon(nPointerIcon);
                                } catch (Exception ignord) {
                                }
                            }

                            if (!RtWhaleCloud.getInstance().isHasPhysicsMouse()) {
                                isShowMouseIcon = true;
                                showOrHideMouseIcon(true);
                                MainHandler.getInstance().post(() -> KeyMouseTouchListener.getInstance().setMouseFeedbackValue(true, event.x_offset, event.y_offset));
                            } else {
                                isShowMouseIcon = false;
                                showOrHideMouseIcon(false);
                            }
                        });
                    }
                } else if (event.eventType == 10) {
                    //编码信息
                    LogUtil.d("enctype = " + (int) event.enctype);
                    // The encoder fields are cast to int only for the log. Nothing here stores
                    // them.
                    LogUtil.d("avgencms = " + (int) event.avgencms);
                    LogUtil.d("encfps = " + (int) event.encfps);
                    LogUtil.d("enc_width = " + (int) event.enc_width);
                    LogUtil.d("enc_height = " + (int) event.enc_height);
                    MainHandler.getInstance().post(() -> ToastUtil.Toast(activity, getResources().getString(R.string.text_10)));
                } else if (event.eventType == 8) {
                    LogUtil.d("收到输入框指令 ");
                }
            }

            // Stores the first frame's size on the activity; the angle is not used here.
            @Override
            public void onFirstFrameRendered(int width, int height, int angle) {
                activity.videoHeight = height;
                activity.videoWidth = width;
                LogUtil.d("onFirstFrameRendered :(" + width + "x" + height + ")");
            }

            @Override
            public void onDataChannelState(String state) {
                LogUtil.d("onDataChannelState :" + state);
                // A substring match, so any state text that contains "OPEN" makes the gamepads be
                // announced once the data channel is usable.
                if (state.contains("OPEN")) {
                    LogUtil.d("onDataChannelState open");
                    RtWhaleCloud.getInstance().sendAllInsertGamePad();
                }
            }

            // Only the dialog cancel is posted; finish is called at once on the calling thread.
            @Override
            public void onStopGame() {
                //游戏结束
                try {
                    MainHandler.getInstance().post(loadGameDialog::cancel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }

            // The simulated mouse is the inverse of a physical one: hidden when one is attached,
            // shown when none is. For a key-and-mouse layout, the mouse panel listener is then set
            // up again through customLayoutUtil.
            @Override
            public void onPhysicsMouseChanged(boolean has, int x) {
                LogUtil.d("onPhysicsMouseChanged");
                MainHandler.getInstance().post(() -> {
                    if (has) {
                        isShowMouseIcon = false;
                        showOrHideMouseIcon(false);
                    } else {
                        isShowMouseIcon = true;
                        showOrHideMouseIcon(true);
                    }
                });
                LogUtil.d("物理鼠标设置");
                if (!currProgram.isGamePad()) {
                    customLayoutUtil.setMousePanelListener(false);
                }
            }

            // Treated like a connection failure: the same message is shown and the 3 second
            // countdown then stops the game.
            @Override
            public void onRemoteShutdownService(String reason) {
                try {
                    MainHandler.getInstance().post(loadGameDialog::cancel);
                    showErrorHint(getResources().getString(R.string.text_11));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Each supported list arrives as a comma-separated string, so "720,1080" becomes two
            // entries. Objects.requireNonNull throws if any of the codec, fps or pixel keys is
            // missing, and the dialog is then not updated.
            @Override
            public void onGetSupportSetting(String json) {
                LogUtil.d(json);
                HashMap<String, String> hashMap = JsonUtil.parseJson(json, ForwardMsg2ParseBean.class).getData().getInfo();
                String[] codec = Objects.requireNonNull(hashMap.get("codec")).split(",");
                String[] fps = Objects.requireNonNull(hashMap.get("fps")).split(",");
                String[] pixel = Objects.requireNonNull(hashMap.get("pixel")).split(",");
                MainHandler.getInstance().post(() -> gameSettingDialog.setSupportSetting(codec, fps, pixel));
            }

            // Each QoS report does two things: it may upload the report, and it rebuilds the stats
            // overlay on the main thread.
            @Override
            public void onQosDetailInfo(QosDetailBean qosDetailBean) {
                long duration = System.currentTimeMillis() / 1000 - rtcStartTime;
                // Uploads only when the elapsed whole seconds are a multiple of 30. A report at 60
                // s after connect is sent and one at 61 s is not, so the number of uploads depends
                // on when reports arrive.
                if (duration % 30 == 0) {
                    ApiRequest.getInstance().conversationCollect(qosDetailBean);
                }
                MainHandler.getInstance().post(() -> {
                    // With all four overlay options off, both text views are hidden and no QoS
                    // text is built.
                    if (!gameSettingDialog.isShowNetworkInfo() && !gameSettingDialog.isShowFrameInfo() && !gameSettingDialog.isShowChatInfo()
                            && !gameSettingDialog.isShowCtrlInfo()) {
                        tvQos.setVisibility(View.GONE);
                        tvShowInfo.setVisibility(View.GONE);
                    } else {
                        tvShowInfo.setVisibility(View.VISIBLE);
                        // setText resets the overlay to a header line on every report, and the
                        // sections below are appended after it, so stale values never pile up.
                        tvShowInfo.setText(
                                String.format(Locale.getDefault(), getResources().getString(R.string.text_12) + ":%s(%s)\n", String.valueOf(1001009), "1.1.9"));
                        try {
                            // The tag is set once the poor-network toast is shown and is not
                            // cleared in this class. The warning therefore appears at most once
                            // per activity.
                            if (tvShowInfo.getTag() == null) {
                                String losterRate = qosDetailBean.getPacketsLostRate();
                                if (!BaseUtil.isEmptyStr(losterRate)) {
                                    // The loss rate arrives as text with a percent sign. "2.5%"
                                    // becomes 2.5, which is above 1 and goes on to the resolution
                                    // and frame-rate check.
                                    losterRate = losterRate.replace("%", "");
                                    BigDecimal lossRateD = new BigDecimal(losterRate);
                                    // The warning needs more than 1% loss together with either a
                                    // frame larger than 1280x720 in both dimensions or more than
                                    // 30 fps received. For example, 1920x1080 at 30 fps qualifies,
                                    // and 1280x720 at 60 fps qualifies through the frame rate.
                                    if (lossRateD.compareTo(new BigDecimal("1")) > 0) {
                                        //分辨率大于720p or 帧率大于30提示
                                        if ((Integer.parseInt(qosDetailBean.getFrameWidth()) > 1280 && Integer.parseInt(qosDetailBean.getFrameHeight()) > 720)
                                                || Integer.parseInt(qosDetailBean.getFrameRateReceived()) > 30) {
                                            ToastUtil.ToastLong(GameNewActivity.this, getString(R.string.poor_network_prompt));
                                            tvShowInfo.setTag(true);
                                        }
                                    }
                                }
                            }
                            // A number that fails to parse above throws into the catch, so the
                            // sections below are skipped for that report and only the header
                            // stays.
                            if (gameSettingDialog.isShowFrameInfo()) {
                                tvShowInfo.append(
                                        String.format(getResources().getString(R.string.text_6) + ":%sx%s\n", qosDetailBean.getFrameWidth(), qosDetailBean.getFrameHeight()));
                                tvShowInfo.append(
                                        String.format(getResources().getString(R.string.text_7) + ":%sfps\n", qosDetailBean.getFrameRateReceived()));
                            }
                            if (gameSettingDialog.isShowNetworkInfo()) {
                                tvShowInfo.append(
                                        String.format(getResources().getString(R.string.text_8) + ":%sms\n", qosDetailBean.getNetworkDelay()));
                                tvShowInfo.append(
                                        String.format(getResources().getString(R.string.text_9) + ":%s%%\n", qosDetailBean.getPacketsLostRate()));
                            }
                            if (gameSettingDialog.isShowCtrlInfo()) {
                                // type "1" picks the first label, and any other value, including
                                // the initial empty string, picks the second. For the two enable
                                // flags only "0" means disabled.
                                tvShowInfo.append(
                                        String.format(getResources().getString(R.string.text_13) + ":%s\n", BaseUtil.equals(type, "1") ? "游戏未置顶" : "房主设置操控属性"));
                                tvShowInfo.append(String.format(getResources().getString(R.string.text_14) + ":%s\n", BaseUtil.equals(gpEnable, "0") ? "禁用" : "启用"));
                                tvShowInfo.append(String.format(getResources().getString(R.string.text_15) + ":%s\n", BaseUtil.equals(kmEnable, "0") ? "禁用" : "启用"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // Keeps the last control values received, which the next onQosDetailInfo update
            // displays. A missing key stores null, and BaseUtil.equals then shows the non-matching
            // label.
            @Override
            public void onControlInfoSignAck(String json) {
                HashMap<String, String> hashMap = JsonUtil.parseJson(json, ForwardMsg2ParseBean.class).getData().getInfo();
                type = hashMap.get("type");
                gpEnable = hashMap.get("gp_enable");
                kmEnable = hashMap.get("km_enable");
            }

            @Override
            public void onReportError(String error) {
                ApiRequest.getInstance().report("android_log", error);
            }
        });
    }

    /**
     * The popup is built once and reused. Later calls only rewrite the text and show it again. The
     * tag holds the latest error, so the countdown text always repeats the newest message.
     */
    private void showErrorHint(String error) {
        MainHandler.getInstance().post(() -> {
            ToastUtil.Toast(activity, error);
            if (fpwError != null) {
                tvError.setText(String.format("%s,\n3s" + getResources().getString(R.string.text_16), error));
                tvError.setTag(error);
                fpwError.showCenter();
            } else {
                tvError = new TextView(activity);
                tvError.setPadding(30, 30, 30, 30);
                tvError.setBackgroundResource(R.drawable.bg_white_r10);
                tvError.setTextColor(Color.GRAY);
                tvError.setGravity(Gravity.CENTER);
                tvError.setText(String.format("%s,\n3s" + getResources().getString(R.string.text_16), error));
                tvError.setTag(error);
                fpwError = new FloatPopupWin(tvError, true);
                // Closes itself after 3000 ms. When it finishes, the game is stopped through
                // RtWhaleCloud.
                fpwError.setAutoCancel(3 * 1000, new FloatPopupWin.OnAutoCancelListener() {

                    @Override
                    public void onFinish() {
                        RtWhaleCloud.getInstance().stopGame(activity);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Rewrites the countdown with whole seconds left; 2400 ms remaining
                        // displays as 2s.
                        tvError.setText(String.format("%s,\n%ss" + getResources().getString(R.string.text_16), tvError.getTag(), millisUntilFinished / 1000));
                    }
                });
                fpwError.showCenter();
            }
        });

    }

    /**
     * Sets the activity and screen-size fields that the callbacks and layout code rely on. It must
     * run before any other init step.
     */
    private void initUI() {
        activity = this;

        //获得屏幕尺寸
        DisplayMetrics dm = new DisplayMetrics();
        //为了便于处理依据设备当前方向获取尺寸
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The size follows the current orientation and feeds the position scaling in the mouse
        // callbacks.
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        svVideoRender = findViewById(R.id.sv_video_render);
        svRenderLegacy = findViewById(R.id.sv_render_legacy);

        ivGameSetting = findViewById(R.id.iv_game_setting);
        ivDownMenu = findViewById(R.id.iv_down_menu);

        tvQos = findViewById(R.id.tv_qos);
        tvShowInfo = findViewById(R.id.tv_show_info);
        dmvGameSetting = findViewById(R.id.dmv_game_setting);
        dmvGameSetting.setCtrlView(ivGameSetting);
        dmvDownMenu = findViewById(R.id.dmv_down_menu);
        dmvDownMenu.setCtrlView(ivDownMenu);
        ivMouseIcon = findViewById(R.id.iv_mouse_icon);
        flyTouchPanel = findViewById(R.id.fly_touch_panel);
        flyLayoutContainer = findViewById(R.id.fly_layout_container);
        sflyCapacity = findViewById(R.id.sfly_capacity);
        fbMouseMode = findViewById(R.id.fb_mouse_mode);

        // Gives the streaming client both render surfaces before startGame is called.
        RtWhaleCloud.getInstance().initRtcClient(svVideoRender, svRenderLegacy);
        // customLayoutUtil and KeyMouseTouchListener share ivMouseIcon, which showOrHideMouseIcon
        // also controls.
        customLayoutUtil = new CustomLayoutUtil(this, flyLayoutContainer, flyTouchPanel, ivMouseIcon);
        KeyMouseTouchListener.getInstance().setIvMouse(ivMouseIcon);

        virtualKeyboardController = new VirtualKeyboardController(this);
        // The virtual keyboard starts closed.
        virtualKeyboardController.toggle(false);
    }

    /**
     * Unregisters from EventBus, then saves currProgram both to the recent layouts and under
     * layout_key, which initLayoutNew reads on the next create.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        CacheManager.updateRecentLayout(currProgram);
        CacheManager.saveGameLastLayout(layout_key, currProgram);
    }

    @Override
    protected void onStart() {
        LogUtil.d("onStart " + this);
        // onStart runs on every return to the foreground, and greenrobot EventBus throws if a
        // subscriber registers twice. The isRegistered check allows only one registration, which
        // onDestroy undoes.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onStart();
    }

    /**
     * 收到关闭本页面的消息后退出游戏
     *
     * @param event 退出设备/房间消息
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onExitEvent(StopActivityEvent event) {
        // Runs on a background thread and acts only on events that name this class's fully
        // qualified name. Stopping the game is left to RtWhaleCloud, not to a direct finish call
        // here.
        if (event != null && event.activityName.equals(this.getClass().getName())) {
            LogUtil.d("远程指令退出设备/房间");
            RtWhaleCloud.getInstance().stopGame(activity);
        }
    }
}
