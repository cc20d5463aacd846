/*
 * Runs a full-screen landscape cloud game session. onCreate reads the launch extras, builds the
 * render surface and control overlays, then starts, takes over or reconnects the game through the
 * WhaleCloud singleton, with gameListener receiving its callbacks. Those callbacks drive the
 * loading bar, cursor icon, rumble, QoS overlay and error dialogs, while key, touch and motion
 * input is forwarded to the engine and refreshes gameInputTime. A one-second Timer task enforces
 * an idle timeout and sends a cost heartbeat that can end the session. Exits go through exitGame,
 * whose engine stop triggers onGameStop and finish; onDestroy persists the current layout.
 */
package com.briteto.roamtool.rt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miretix.util.BaseUtil;
import com.miretix.util.BitmapUtil;
import com.miretix.util.HolderUtil;
import com.miretix.util.JsonUtil;
import com.miretix.util.MainHandler;
import com.miretix.util.SpUtils;
import com.miretix.util.TimerUtil;
import com.miretix.util.ToastUtil;
import com.miretix.widget.DrawerMenuView;
import com.miretix.widget.FloatButton;
import com.miretix.widget.IconTextView;
import com.miretix.util.LogUtil;
import com.briteto.jyengine.JyConfig;
import com.briteto.jyengine.JyFeedBackEvent;
import com.briteto.jyengine.JyGameStatusListener;
import com.briteto.jyengine.JySurfaceView;
import com.briteto.jyengine.WhaleCloud;
import com.briteto.jyengine.bs.OnApiRequestListener;
import com.briteto.jyengine.eventbus.AppContext;
import com.briteto.roamtool.CacheManager;
import com.briteto.roamtool.R;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.api.ApiRequest;
import com.briteto.roamtool.bean.CustomLayoutBean;
import com.briteto.roamtool.dialog.ProgramChoiceDialog2;
import com.briteto.roamtool.rt.HttpUtils.HttpResultListener;
import com.briteto.roamtool.rt.api.OpenApiRequest;
import com.briteto.roamtool.rt.dialog.RtGameDefaultWebSettingDialog;
import com.briteto.roamtool.rt.dialog.rtGameSettingDialog2;
import com.briteto.roamtool.rt.dialog.rtHangupDialog;
import com.briteto.roamtool.rt.entity.costEntity;
import com.briteto.roamtool.rt.entity.stopGameEntity;
import com.briteto.roamtool.rt.handler.cgCustomLayoutUtil;
import com.briteto.roamtool.rt.handler.cgKeyMouseTouchListener;
import com.briteto.roamtool.rt.handler.cgVirtualKeyboardController;
import com.briteto.roamtool.rt.listener.ScreenOrientationListener;
import com.briteto.roamtool.rt.misc.ControllerRumbleManager;
import com.briteto.roamtool.rt.ui.CloudGameMinimizeService;
import com.briteto.roamtool.rt2.RtWhaleCloud;
import com.briteto.roamtool.ui.CustomGamePadLayoutActivity;
import com.briteto.roamtool.ui.CustomKeyMouseLayoutActivity;
import com.briteto.roamtool.ui.FullAdActivity;
import com.briteto.roamtool.ui.MainActivity;
import com.briteto.roamtool.ui.widget.BaseRemovableImageView;
import com.briteto.roamtool.utils.AppTopUtils;
import com.briteto.roamtool.utils.RxTimerTool;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudGameActivity extends AppCompatActivity {
    private static final String TAG = "CloudGameActivity";


    protected Context mActivity;
    protected rtGameSettingDialog2 gameSettingDialog;
    protected rtHangupDialog gameHangupDialog;
    protected ProgramChoiceDialog2 programChoiceDialog;
    /**
     * Captured once in initUI from the display metrics; changeFace and the legacy full-screen game
     * rect are sized from these values.
     */
    protected int screenWidth; //屏幕宽
    protected int screenHeight; //屏幕高
    /**
     * Default stream size, replaced only when an EVENT_VIDEO_SIZE event carries a positive width
     * and height; changeFace uses it for aspect-fit sizing.
     */
    protected int videoWidth = 1280;
    protected int videoHeight = 720;
    /**
     * Active control layout: chosen in rtInitLayout, replaced by the menu, dialog and editor
     * results, and saved per game key in onDestroy so the next session restores it.
     */
    protected CustomLayoutBean.Program currProgram;
    /**
     * Starts true; when true, the quit confirmation stops the game through exitGame, otherwise the
     * "Yes" button only rotates to portrait and finishes.
     */
    public boolean bGameStart = true;
    public FrameLayout loadingContainer, loadingLayout;

    //控件
    protected DrawerMenuView dmvGameSetting, dmvDownMenu;
    protected ImageView ivGameSetting, ivDownMenu, ivMouseIcon;
    protected FrameLayout flyTouchPanel, flyLayoutContainer, sflyCapacity;
    protected TextView tvQos, tvShowInfo;
    protected FloatButton fbMouseMode;

    Dialog mDialog;

    protected cgCustomLayoutUtil customLayoutUtil;

    protected cgVirtualKeyboardController virtualKeyboardController;

    SurfaceView svRenderLegacy;
    JySurfaceView svVideoRender;

    GameFrameLayOut gameLayout;

    /**
     * True while FullAdActivity is showing; cleared when that activity returns RESULT_OK for
     * request code 10001.
     */
    boolean isShowAd = false;
    int orientation_now = Configuration.ORIENTATION_LANDSCAPE;
    int orientation_last = Configuration.ORIENTATION_PORTRAIT;

    JySurfaceView.ScaleType mScalingType = JySurfaceView.ScaleType.ASPECT_FULL_SCREEN; //周边对齐
    private RtGameDefaultWebSettingDialog mRtGameWebSettingDialog;


    private ProgressBar pbLoading;
    /**
     * Current loading percentage; the runnables posted in updateLoadingProgess read this field
     * when they run, so they always show the latest value.
     */
    private int loadingProgesss = 0;

    Timer tickTimer;
    TimerTask tickTimerTask;
    /**
     * Started in rtInitUi with no delay and a one-second period; each run adds 1 to the progress,
     * so the bar creeps forward between the engine milestones set in onEvent.
     */
    TimerUtil loadingTimer = new TimerUtil() {
        @Override
        public void runnable() {
            updateLoadingProgess(loadingProgesss + 1);
        }
    };

    JyConfig.START_GAME_MODE startGameMode;
    boolean isEnableGameRestart = false;
    /**
     * Layout id from the launch intent; rtInitLayout uses it only when no layout was saved for
     * this game.
     */
    int handle_custom_id = 0;
    /**
     * Session id from the launch intent, passed to the cost heartbeat, the server stop request,
     * the minimize service and the info overlay.
     */
    int scId;
    boolean showAd;
    String gameIcon;

    /**
     * 游戏下发的鼠标光标图标
     */
    protected Bitmap bmpMouseIcon;

    /**
     * Dialog kinds understood by createDialog.
     */
    public static final int DIALOG_QUIT_OK_CANCEL = 0;
    public static final int DIALOG_QUIT_OK = 1;
    public static final int DIALOG_SHOW_MESSAGE = 2;
    /**
     * Starts at 30 so that the first tick goes 30 -> 31, passes the threshold, resets to 0 and
     * sends a cost heartbeat at once; after that one is sent every 30 ticks, about every 30
     * seconds.
     */
    private int tick_count = 30;
    /**
     * Set while a layout editor is open; while true, each tick refreshes gameInputTime so the idle
     * timeout cannot fire. onResume clears it.
     */
    boolean isCancelCountDown = false;
    /**
     * Becomes true on the first QoS callback and false on game stop or destroy; countdown does
     * nothing while it is false.
     */
    private boolean isGameing = false;
    /**
     * Both limits are milliseconds compared with the current time minus gameInputTime: 360000 ms
     * is 6 minutes, 420000 ms is 7 minutes.
     */
    private final int COUNT_DOWN_PROMPT_SEC = 360_000;  //6分钟
    private final int COUNT_DOWN_TIME_OUT = 420_000;  //7分钟
    /**
     * Ensures the idle warning toast appears only once per idle period; updateGameInputTime resets
     * it.
     */
    private boolean isCountDownPrompt = false;
    /**
     * Wall-clock milliseconds of the last input; 0 means the idle countdown is inactive, both
     * before the first QoS callback and after the timeout has fired.
     */
    long gameInputTime;
    /**
     * URL kept when the minimize service could not start; onResume posts it as a load_address
     * event once the service starts.
     */
    String skipAddress;
    /**
     * 1 表示小窗
     * 2 表示小窗已启动，直接退到后台即可
     */
    private int moveTaskToBack = 0;
    private ScreenOrientationListener screenOrientationListener;
    private InputManager inputManager;

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to this activity forces landscape again, since the minimize path and the exit
        // paths request portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        LogUtil.e("===============================================CloudGameActivity onRestart======");
    }

    @Override
    public void finish() {
        LogUtil.e("===============================================CloudGameActivity finish==========");
        Map map = new HashMap<String, String>();
        map.put("stop_cloud_game_mini_server", true);
        EventBus.getDefault().post(map);
        CloudGameMinimizeService.stop(this);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("showSplash", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        super.finish();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The keep-screen-on flag is added to the window before super.onCreate so it holds for the
        // whole session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.cloud_activity_game);
        // Global right-joystick flag read from cached config; the settings dialogs can change it
        // later.
        RtConstants.rightJoyStick = "joystick".equals(CacheManager.getConfig("right_joystick"));


        Intent intent = getIntent();
        scId = intent.getIntExtra("scId", 0);
        isEnableGameRestart = intent.getBooleanExtra("enable_restart", false);
        handle_custom_id = intent.getIntExtra("handle_custom_id", 0);

        LogUtil.d("允许重启游戏 :" + isEnableGameRestart);

        // Orientation tracking is set up before the UI; the listener itself is enabled only in
        // onResume.
        initScreenListener();

        // Order matters: initUI binds the render views, rtInitUi creates customLayoutUtil and
        // loads the layout, rtInitDialog may launch the ad, and rtInitMenuAction wires menus to
        // views created by rtInitUi.
        initUI();
        rtInitUi();
        rtInitDialog();
        rtInitMenuAction();

        // The legacy surface gets the whole screen as its game rect right away; its layout
        // listener updates the rect on each layout pass.
        if (WhaleCloud.getInstance().isLegcyView()) {
            setGameRect(0, 0, screenWidth, screenHeight);
        }

        // The extra must be supplied, because switching on a null enum throws
        // NullPointerException; all three modes pass the same game string and gameListener.
        startGameMode = (JyConfig.START_GAME_MODE) intent.getSerializableExtra("start_game_mode");
        //点击启动游戏
        switch (startGameMode) {
            case GAME_MODE_NORMAL:
                WhaleCloud.getInstance().start(CloudGameConfig.gameString, gameListener);
                break;
            //接管启动
            case GAME_MODE_TAKEOVER:
                WhaleCloud.getInstance().takePlayGame(CloudGameConfig.gameString, gameListener);
                break;
            //重连启动
            case GAME_MODE_RECONNECT:
                WhaleCloud.getInstance().reconPlayGame(CloudGameConfig.gameString, gameListener);
                break;
        }
        Log.d(TAG, "sc_id: " + JyConfig.getInstance().sc_id);

        //启动数据定时器
        if (tickTimer != null) {
            tickTimer.cancel();
        }

        if (tickTimerTask != null) {
            tickTimerTask.cancel();
        }

        tickTimer = new Timer();
        tickTimerTask = new TickTimerTask();
        //规定把任务 TimerTask 多久执行一次， period（）动作执行周期,单位为毫秒
        tickTimer.schedule(tickTimerTask, 1000, 1000);

        // Used by the rumble handler to look up the local input device for a gamepad.
        inputManager = (InputManager) getSystemService(INPUT_SERVICE);


        // The stored preference is 1 for visible and 0 for hidden (written by onVirtualButton); it
        // is applied after rtInitUi has created the keyboard controller.
        boolean virtualButtonState = SpUtils.getVirtual_Button_STATE() == 1;
        showVirtualButton(virtualButtonState);


    }

    private void initScreenListener() {


        // On API 26 and API 29 no listener is created, so onPause and onResume skip enabling it
        // and the orientation is not flipped by the sensor.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            return;
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            return;
        }

        if (screenOrientationListener == null) {
            screenOrientationListener = new ScreenOrientationListener(this);
        }

        screenOrientationListener.setOnOrientationChangedListener(new ScreenOrientationListener.OnOrientationChangedListener() {

            // Last orientation this listener requested; the early return below avoids
            // re-requesting the same orientation on every sensor callback.
            boolean isLeftLandscape = true;

            @Override
            public void onOrientationChanged(int orientation) {

                // -1 表示方向未知
                if (orientation == -1) {
                    return;
                }
                // Example: 270 counts as landscape, so with the flag already true nothing happens;
                // a reading of 90 differs, so reverse landscape is requested and the flag becomes
                // false. A reading of 180 also takes the reverse branch.
                boolean landscape = orientation == 0 || orientation == 270;
                if (landscape == isLeftLandscape) {
                    return;
                }
                switch (orientation) {
                    case 0:
                    case 270:
                        CloudGameActivity.this.setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        isLeftLandscape = true;
                        break;

                    case 90:
                    case 180:
                        CloudGameActivity.this
                                .setRequestedOrientation(
                                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        isLeftLandscape = false;
                        break;
                }

            }
        });

    }

    private int checkOrientation(int orientation) {
        return orientation / 90;
    }


    private void initUI() {
        // Screen size is read once here; later rotations do not update screenWidth and
        // screenHeight.
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        LogUtil.d("initUI SCREEN_WIDTH x SCREEN_HEIGHT: " + screenWidth + " x " + screenHeight);

        gameLayout = findViewById(R.id.video_renderer_layout);
        svRenderLegacy = findViewById(R.id.video_render_legacy);
        svVideoRender = findViewById(R.id.video_render);//JY引擎

        // Only one of the two surfaces is wired, the legacy SurfaceView or the JySurfaceView with
        // its scale type; either way layout changes go to OnVideoViewLayoutChange so the engine's
        // game rect follows the view.
        if (WhaleCloud.getInstance().isLegcyView()) {
            svRenderLegacy.addOnLayoutChangeListener(OnVideoViewLayoutChange);
            WhaleCloud.getInstance().initVideoViewLegacy(svRenderLegacy);
        } else {
            svVideoRender.jySetScaleType(mScalingType);
            svVideoRender.addOnLayoutChangeListener(OnVideoViewLayoutChange);
            WhaleCloud.getInstance().initVideoView(svVideoRender);
        }

    }

    private void rtInitLayout() {
        LogUtil.d("rtInitlayout: " + CloudGameConfig.gamePara.game_key);
        // Layout choice order: the layout last saved for this game key, then the stored layout
        // whose id equals handle_custom_id, then a generated default.
        currProgram = CacheManager.loadGameLastLayout(CloudGameConfig.gamePara.game_key);
        if (currProgram != null) {
            LogUtil.d("rtInitLayout  loadGameLastLayout:" + currProgram.toJson());
            customLayoutUtil.loadCustomLayout(false, currProgram);
        } else {
            final CustomLayoutBean layoutBean = CacheManager.getAllLayouts();

            if (layoutBean != null) {
                for (int i = 0; i < layoutBean.getProgramList().size(); i++) {
                    CustomLayoutBean.Program program = layoutBean.getProgramList().get(i);

                    LogUtil.d(handle_custom_id + "show all: " + program.toJson());
                    if (program.getId() == handle_custom_id) {
                        LogUtil.d("选中布局：" + program.getProgramName());
                        currProgram = program;
                        customLayoutUtil.loadCustomLayout(false, currProgram);
                        // Stops at the first matching id; the mouse-icon config below is then not
                        // applied.
                        return;
                    }
                }
            }

            // Only the default branch uses the "opmode" config to decide whether to show the mouse
            // icon, then builds the default layout with the same arguments as the gamepad entry of
            // the settings menu.
            boolean showMouseIcon = "mouse".equals(CacheManager.getConfig("opmode"));
            showOrHideMouseIcon(showMouseIcon);
            currProgram = customLayoutUtil.generateDefLayout(false, true);
            LogUtil.d("rtInitLayout currProgram: " + currProgram.toJson());
        }
    }

    protected void rtInitDialog() {

        isShowAd = false;
        Log.d(TAG, "rtInitUi: 云游戏连接中");
        // When the showAd extra is set, FullAdActivity opens with request code 10001 and no
        // transition animation; onActivityResult restarts the idle clock when it closes.
        showAd = getIntent().getBooleanExtra("showAd", false);

        if (showAd) {
            isShowAd = true;
            Intent intent = new Intent(this, FullAdActivity.class);
            startActivityForResult(intent, 10001);
            overridePendingTransition(0, 0);
        }
    }

    private void rtInitUi() {
        sflyCapacity = findViewById(R.id.sfly_capacity);
        sflyCapacity.setVisibility(View.INVISIBLE);
        ivGameSetting = findViewById(R.id.iv_game_setting);
        dmvGameSetting = findViewById(R.id.dmv_game_setting);
        ivGameSetting.setTag("noClick");
        // Each drawer menu is bound to the icon that opens it.
        dmvGameSetting.setCtrlView(ivGameSetting);
        ivDownMenu = findViewById(R.id.iv_down_menu);
        dmvDownMenu = findViewById(R.id.dmv_down_menu);
        dmvDownMenu.setCtrlView(ivDownMenu);

        flyTouchPanel = findViewById(R.id.fly_touch_panel);
        flyLayoutContainer = findViewById(R.id.fly_layout_container);
        ivMouseIcon = findViewById(R.id.iv_mouse_icon);
        fbMouseMode = findViewById(R.id.fb_mouse_mode);
        tvQos = findViewById(R.id.tv_qos);
        tvShowInfo = findViewById(R.id.tv_show_info);

        // 布局
        customLayoutUtil = new cgCustomLayoutUtil(this, flyLayoutContainer, flyTouchPanel, ivMouseIcon);
        cgKeyMouseTouchListener.getInstance().setIvMouse(ivMouseIcon);
        rtInitLayout();

        // 按键板
        virtualKeyboardController = new cgVirtualKeyboardController(this);
        // The on-screen keyboard starts hidden until the menu toggles it.
        virtualKeyboardController.toggle(false);

        // Each click asks the engine for support info and rebuilds the web setting dialog,
        // replacing the previous instance, before showing it.
        ivGameSetting.setOnClickListener(view -> {
            RtWhaleCloud.getInstance().sendGetSupportInfo();
            initSettingWebDialog();
            mRtGameWebSettingDialog.show(this);
        });

        //LoadingView
        loadingLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.game_loading, null);
        loadingContainer = findViewById(R.id.loading);
        loadingContainer.addView(loadingLayout);
        pbLoading = loadingLayout.findViewById(R.id.progressBarLoading);
        loadingContainer.setVisibility(View.VISIBLE);


        ImageView imageViewHandle = loadingLayout.findViewById(R.id.imageViewHandle);
        // The handle image is loaded with Glide only for a non-null, non-empty URL, using disk
        // caching.
        if (CloudGameConfig.game_handle_img != null && !CloudGameConfig.game_handle_img.isEmpty()) {
            Glide.with(this)
                    .load(CloudGameConfig.game_handle_img)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageViewHandle);
        }

        loadingTimer.start(0, 1000);

    }

    private void rtInitMenuAction() {
        // Choosing a program makes it current, shows the mouse icon only for non-gamepad programs
        // and loads it into the overlay.
        programChoiceDialog = ProgramChoiceDialog2.build(this, new ProgramChoiceDialog2.OnProgramChoiceListener() {
            @Override
            public void onProgramChoice(CustomLayoutBean.Program program) {

                LogUtil.d("rtInitLayout currProgram: " + currProgram.toJson());
                currProgram = program;
                showOrHideMouseIcon(!program.isGamePad());
                customLayoutUtil.loadCustomLayout(false, program);
            }

            @Override
            public void onProgramOperate(int operate) {
                // While an editor is open the idle countdown is held off; onResume clears the flag
                // on return.
                isCancelCountDown = true;
                Intent intent = new Intent();
                // 0 creates a gamepad layout, 1 creates a key-mouse layout, and 2 edits the
                // current program in the editor that matches its type; results come back through
                // onActivityResult by result code.
                switch (operate) {
                    case 0:
                        intent.putExtra("isEdit", false);
                        intent.setClass(mActivity, CustomGamePadLayoutActivity.class);
                        break;
                    case 1:
                        intent.putExtra("isEdit", false);
                        intent.setClass(mActivity, CustomKeyMouseLayoutActivity.class);
                        break;
                    case 2:
                        intent.putExtra("isEdit", true);
                        intent.putExtra("editProgram", currProgram);
                        if (currProgram.isGamePad()) {
                            intent.setClass(mActivity, CustomGamePadLayoutActivity.class);
                        } else {
                            intent.setClass(mActivity, CustomKeyMouseLayoutActivity.class);
                        }
                        break;
                }
                startActivityForResult(intent, 1);
            }
        });
        // Down-menu positions: 0 picks a program, 1 edits the current one if any, 2 toggles the
        // keyboard, 3 acts like a back press.
        dmvDownMenu.setOnMenuClickListener((view, position) -> {
            switch (position) {
                case 0:
                    programChoiceDialog.show();
                    break;
                case 1:
                    if (currProgram != null) {
                        Intent intent = new Intent();
                        intent.putExtra("isEdit", true);
                        intent.putExtra("editProgram", currProgram);
                        if (currProgram.isGamePad()) {
                            intent.setClass(mActivity, CustomGamePadLayoutActivity.class);
                        } else {
                            intent.setClass(mActivity, CustomKeyMouseLayoutActivity.class);
                        }
                        startActivityForResult(intent, 1);
                    }
                    break;
                case 2:
                    virtualKeyboardController.toggle();
                    break;
                case 3:
                    // The two-argument KeyEvent constructor uses the virtual keyboard device id
                    // (-1) with repeat count 0, so onKeyDown takes its quit-dialog branch.
                    CloudGameActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    break;
                default:
                    break;
            }

        });

        // 设置
        gameSettingDialog = rtGameSettingDialog2.build(this, new rtGameSettingDialog2.OnGameSettingListener() {

                    @Override
                    public void onBtnAlpha(int alpha) {
                        // The slider value is a percentage of transparency: alpha 30 gives an
                        // opacity of 1 - 30/100 = 0.7.
                        flyLayoutContainer.setAlpha(1f - (float) alpha / 100f);
                    }

                    @Override
                    public void onFaceScale(String selectName) {
                        // "full", compared case-insensitively, fills the screen; any other name
                        // keeps the video aspect ratio.
                        changeFace(BaseUtil.equalsIgnoreCase(selectName, "full"));
                    }

                    @Override
                    public void onShowRightJoyStick(boolean show) {
                        LogUtil.d("onHideRightJoyStick:" + show);
                        RtConstants.rightJoyStick = show;
                        customLayoutUtil.showGamepadRightJoystick(show);
                    }


                }
        );
        // Built here as well so mRtGameWebSettingDialog exists before the first QoS callback reads
        // its toggles.
        initSettingWebDialog();
        gameHangupDialog = rtHangupDialog.build(this, type -> {
            LogUtil.i("gameHangupDialog onHangupSetting:" + type);
            sendHangUp(type);
        });
        // Settings-menu positions: 0 toggles the virtual buttons, 1 and 2 switch to a default
        // gamepad or key-mouse layout, 3 requests support info and closes the menu, 4 opens the
        // hang-up dialog, 5 acts like a back press.
        dmvGameSetting.setOnMenuClickListener((view, position) -> {
            switch (position) {
                case 0:
                    // The new state comes from whether the tapped item's label contains the
                    // text_32 string.
                    boolean virtualButtonState = ((IconTextView) view).getTvText().toString().contains(getResources().getString(R.string.text_32));
                    showVirtualButton(virtualButtonState);
                    break;
                case 1:
                    showOrHideMouseIcon(false);
                    currProgram = customLayoutUtil.generateDefLayout(false, true);  // 手柄界面
                    LogUtil.d("手柄模式:" + currProgram.toJson());
                    break;
                case 2:
                    showOrHideMouseIcon(true);
                    currProgram = customLayoutUtil.generateDefLayout(false, false); // 键鼠界面
                    break;
                case 3:
                    RtWhaleCloud.getInstance().sendGetSupportInfo();
                    dmvGameSetting.switched(false);
                    break;
                case 4:
                    gameHangupDialog.show();
                    break;
                case 5:
                    CloudGameActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    break;
                default:
                    break;
            }

        });

        fbMouseMode.setOnSelectedChangeListener(selected -> {
            // Non-removable views pass null to the touch listener; removable image views are
            // checked for a res-name tag containing "iv_mouse_left", and the first match gets the
            // listener and ends the loop.
            List<View> childList = HolderUtil.getRootLayoutView(flyLayoutContainer, new ArrayList<>());
            for (View v : childList) {
                if (!(v instanceof BaseRemovableImageView)) {
                    cgKeyMouseTouchListener.getInstance().setModelChangedListener(null, selected);
                } else if (((String) v.getTag(R.id.tag_key_board_res_name)).contains("iv_mouse_left")) {
                    cgKeyMouseTouchListener.getInstance().setModelChangedListener(v, selected);
                    break;
                }
            }
        });
        // The mouse-mode button starts in the selected state.
        fbMouseMode.setSelected(true);

    }

    private void initSettingWebDialog() {

        // Called again on each settings-icon click, so every call replaces the dialog and its
        // listener.
        mRtGameWebSettingDialog = RtGameDefaultWebSettingDialog.build(this, new RtGameDefaultWebSettingDialog.OnGameWebSettingListener() {

            @Override
            public boolean isEnableGameRestart() {
                if (isEnableGameRestart) {
                    return true;
                }
                return false;
            }

            @Override
            public void onBtnAlpha(int alpha) {
                flyLayoutContainer.setAlpha(1f - (float) alpha / 100f);
            }

            @Override
            public void onFaceScale(String selectName) {
                changeFace(BaseUtil.equalsIgnoreCase(selectName, "full"));
            }

            @Override
            public void onShowRightJoyStick(boolean show) {
                LogUtil.d("onHideRightJoyStick:" + show);
                RtConstants.rightJoyStick = show;
                customLayoutUtil.showGamepadRightJoystick(show);
            }

            @Override
            public void onControl(boolean pad) {
                // Switches to a generated default layout and updates the mouse icon from the pad
                // flag.
                currProgram = customLayoutUtil.generateDefLayout(false, !pad);
                showOrHideMouseIcon(pad);
                LogUtil.d("手柄模式:" + currProgram.toJson());
            }

            @Override
            public void onVirtualButton(boolean visible) {
                //存储虚拟键盘显示状态
                SpUtils.setVirtual_Button_STATE(visible ? 1 : 0);
                showVirtualButton(visible);
            }

            @Override
            public void onTouchState(boolean visible) {
                // Touch-state changes count as user activity for the idle timeout.
                updateGameInputTime();
            }

            @Override
            public void onHangUp(int type) {
                sendHangUp(type);
            }

            @Override
            public void onExitGame() {
                CloudGameActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }

            @Override
            public void miniActivity(String param) {
                // The game icon falls back to the launch extra when it is still empty.
                if (BaseUtil.isEmptyStr(gameIcon)) {
                    gameIcon = getIntent().getStringExtra("gameIcon");
                }
                // If the minimize service starts, the activity goes portrait, reads an optional
                // "url" from the JSON param (skipped when empty or "undefined"), and brings
                // MainActivity forward with that URL.
                if (CloudGameMinimizeService.start(CloudGameActivity.this, gameIcon, startGameMode, scId, showAd)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    String loadUrl = "";
                    boolean skip = "undefined".equals(param);
                    if (!BaseUtil.isEmptyStr(param) && !skip) {
                        Map mapAddress = JsonUtil.parseJson(param);
                        loadUrl = (String) mapAddress.get("url");
                    }
                    //打开主页
                    Intent intent = new Intent(CloudGameActivity.this, MainActivity.class);
                    intent.putExtra("showSplash", false);
                    if (!BaseUtil.isEmptyStr(loadUrl)) {
                        intent.putExtra("loadUrl", loadUrl);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);

                    if (!BaseUtil.isEmptyStr(loadUrl)) {
                        String finalLoadUrl = loadUrl;
                        // The load_address event is posted 500 ms later so it follows the switch
                        // to MainActivity.
                        MainHandler.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Map map = new HashMap<String, String>();
                                map.put("load_address", finalLoadUrl);
                                EventBus.getDefault().post(map);
                            }
                        }, 500);
                    }

                    moveTaskToBack = 0;
                    skipAddress = null;
                } else {
                    // If the service could not start, the URL is kept and moveTaskToBack is set to
                    // 1 so onResume retries.
                    if (!"undefined".equals(param)) {
                        Map mapAddress = JsonUtil.parseJson(param);
                        skipAddress = (String) mapAddress.get("url");
                    }
                    moveTaskToBack = 1;
                }
            }
        });
        // Closing the dialog counts as user activity.
        mRtGameWebSettingDialog.setOnDismissListener(d -> updateGameInputTime());
    }

    /**
     * 显示或隐藏虚拟键盘
     */
    private void showVirtualButton(boolean visible) {
        // Hiding turns off the mouse icon and keyboard, then removes the control container;
        // showing asks for the icon, refreshes the keyboard's cached state and shows the
        // container.
        if (!visible) {
            showOrHideMouseIcon(false);
            virtualKeyboardController.toggle(false);
            flyLayoutContainer.setVisibility(View.GONE);
        } else {
            showOrHideMouseIcon(true);
            virtualKeyboardController.updateCacheValue(true);
            flyLayoutContainer.setVisibility(View.VISIBLE);
        }
    }

    protected void showOrHideMouseIcon(boolean visible) {
        // The work is posted to the main thread, so the container visibility it checks is the
        // value set by the caller; the icon is shown only for a non-gamepad program, a visible
        // container, a true request and a decoded cursor bitmap.
        MainHandler.getInstance().post(() -> {
            fbMouseMode.setVisibility(currProgram.isGamePad() ? View.GONE : View.VISIBLE);
            if ((currProgram != null && currProgram.isGamePad()) || flyLayoutContainer.getVisibility() == View.GONE) {
                ivMouseIcon.setVisibility(View.GONE);
            } else if (visible) {
                LogUtil.d("showOrHideMouseIcon show:" + bmpMouseIcon);
                ivMouseIcon.setVisibility(View.VISIBLE);
                if (bmpMouseIcon != null) {
                    ivMouseIcon.setImageBitmap(bmpMouseIcon);
                } else {
                    ivMouseIcon.setVisibility(View.GONE);
                }

            } else {
                ivMouseIcon.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Engine callbacks; most UI changes are posted through MainHandler or runOnUiThread.
     */
    JyGameStatusListener gameListener = new JyGameStatusListener() {
        @Override
        public void onGameFeedBack(JyFeedBackEvent event) {
            // 6: 显示光标
            if (event.eventID == 6) {
                Log.d(TAG, "onGameFeedBack: " + "event.eventID = " + event.eventID);
                if (event.cursorIcon == null) {
                    Log.d(TAG, "onGameFeedBack: " + "event.cursorIcon == null");
                    showOrHideMouseIcon(false);
                    return;
                }
                // The game's cursor bytes are decoded into bmpMouseIcon, which showOrHideMouseIcon
                // reads later.
                bmpMouseIcon = BitmapFactory.decodeByteArray(event.cursorIcon, 0, event.cursorIcon.length);

                // When decoding yields no bitmap, the overlay icon is hidden and on API 24+ the
                // window pointer becomes a transparent bitmap so no system pointer is drawn.
                if (BaseUtil.isEmpty(bmpMouseIcon)) {
                    MainHandler.getInstance().post(() -> {
                        showOrHideMouseIcon(false);
                        // 设置内置鼠标隐藏
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Bitmap invisibleCurIcon = BitmapUtil.createAlphaBmp();
                            PointerIcon pointerIcon = PointerIcon.create(invisibleCurIcon, 0, 0);
                            getWindow().getDecorView().setPointerIcon(pointerIcon);
                        }
                    });
                } else {
                    Log.d(TAG, "onGameFeedBack: " + "bmpMouseIcon!null");
                    MainHandler.getInstance().post(() -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                // 设置内置鼠标
                                PointerIcon pointerIcon = PointerIcon.create(bmpMouseIcon, event.x_offset, event.y_offset);
                                getWindow().getDecorView().setPointerIcon(pointerIcon);
                            } catch (Exception e) {
                            }
                        }
                        // The overlay cursor and its offsets are used only without a physical
                        // mouse; with one, the system pointer already shows the game cursor.
                        if (!RtWhaleCloud.getInstance().isHasPhysicsMouse()) {
                            Log.d(TAG, "onGameFeedBack:  true");
                            showOrHideMouseIcon(true);
                            cgKeyMouseTouchListener.getInstance().setMouseFeedbackValue(true, event.x_offset, event.y_offset);
                        } else {
                            showOrHideMouseIcon(false);
                        }
                    });
                }
            } else if (event.eventID == 7) {

            } else if (event.eventID == 4) {
                LogUtil.d("EVENT_GAMEPAD_RUMBLE:(" + event.gamepadEvent.startDelay + "," + event.gamepadEvent.duration + ")(" + event.gamepadEvent.wLeftMotor + "," + event.gamepadEvent.wRightMotor + ")");
                // The gamepad index selects the engine's handle entry; a negative device id means
                // no local device, so no rumble is sent.
                int devicedId = WhaleCloud.getInstance().getHandleList()[event.gamepadEvent.index].getDevicedId();
                if (devicedId < 0) {
                    return;
                }
                ControllerRumbleManager.rumble(inputManager.getInputDevice(devicedId),
                        (short) event.gamepadEvent.startDelay,
                        (short) event.gamepadEvent.duration,
                        (short) event.gamepadEvent.wLeftMotor,
                        (short) event.gamepadEvent.wRightMotor);
            } else if (event.eventID == 11) {
                LogUtil.d("EVENT_OPEN_URL:" + event.url);
                // A browsable VIEW intent with component and selector cleared; when no app can
                // handle the URL, it is only logged.
                Uri uri = Uri.parse(event.url);
                Intent uriIntent = new Intent(Intent.ACTION_VIEW, uri);
                uriIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                uriIntent.setComponent(null);
                uriIntent.setSelector(null);
                try {
                    CloudGameActivity.this.startActivity(uriIntent);
                } catch (ActivityNotFoundException e) {
                    LogUtil.e("EVENT_OPEN_URL no activity:" + event.url);
                }
            }

        }

        @Override
        public void onForwardMsgFromGs(String msg) {
            showUItoast(getResources().getString(R.string.text_31) + ":" + msg);

        }


        @Override
        public void onGameStarting() {
            Log.d(TAG, "onGameStarting: ");
        }

        @Override
        public void onGameBegin() {
            Log.d(TAG, "onGameBegin: ");
        }

        @Override
        public void onGameStop() {
            Log.d(TAG, "onGameStop: ");
            // Every session end arrives here: the countdown stops, the activity rotates to
            // portrait and finishes.
            isGameing = false;
            setForceRotationPortrait();
            finish();
        }

        @Override
        public void onGameQos(Map<String, String> qos_map) {
            // The first QoS report marks the game as running: the loading bar goes to 100 and the
            // idle clock starts.
            if (!isGameing) {
                MainHandler.getInstance().post(() -> updateLoadingProgess(100));
                isGameing = true;
                updateGameInputTime();
            }

            MainHandler.getInstance().post(() -> {

                // The overlay shows only when at least one of the network, frame or control info
                // toggles is on, and is rebuilt from scratch on each report.
                if (!mRtGameWebSettingDialog.isShowNetworkInfo() &&
                        !mRtGameWebSettingDialog.isShowFrameInfo() &&
                        !mRtGameWebSettingDialog.isShowCtrlInfo()) {
                    tvQos.setVisibility(View.GONE);
                    tvShowInfo.setVisibility(View.GONE);

                } else {
                    tvShowInfo.setVisibility(View.VISIBLE);
                    tvShowInfo.setText(String.format(Locale.getDefault(), getResources().getString(R.string.text_12) + ":%s\n", "1.1.9"));
                    tvShowInfo.append(getResources().getString(R.string.text_30) + "：" + scId + "\n");
                    try {

                        // The poor-network toast shows at most once, since the tag set after it
                        // blocks later checks. Example: "2.5%" parses to 2.5 > 1.0, and because &&
                        // binds tighter than ||, a 1920x1080 frame or a rate above 30 fps triggers
                        // it.
                        if (tvShowInfo.getTag() == null) {
                            String packetloss = qos_map.get("percent");
                            if (!BaseUtil.isEmptyStr(packetloss)) {
                                String packetlopercent = packetloss.replace("%", "");
                                BigDecimal packetLossPercent = new BigDecimal(packetlopercent);
                                if (packetLossPercent.compareTo(new BigDecimal("1.0")) > 0) {
                                    if (Integer.parseInt(qos_map.get("FrameWidthReceived")) > 1280 && Integer.parseInt(qos_map.get("FrameHeightReceived")) > 720 || Integer.parseInt(qos_map.get("FrameRateOutput")) > 30) {
                                        Toast.makeText(CloudGameActivity.this, getString(R.string.poor_network_prompt), Toast.LENGTH_LONG).show();
                                        tvShowInfo.setTag(Boolean.valueOf(true));
                                    }
                                }
                            }
                        }
                        if (mRtGameWebSettingDialog.isShowFrameInfo()) {
                            tvShowInfo.append(String.format(getResources().getString(R.string.text_6) + ":%sx%s\n", qos_map.get("FrameWidthReceived"), qos_map.get("FrameHeightReceived")));
                            tvShowInfo.append(String.format(getResources().getString(R.string.text_7) + ":%sfps\n", qos_map.get("FrameRateOutput")));
                        }

                        if (mRtGameWebSettingDialog.isShowNetworkInfo()) {
                            tvShowInfo.append(String.format(getResources().getString(R.string.text_8) + ":%sms\n", qos_map.get("Rtt")));
                            tvShowInfo.append(getResources().getString(R.string.text_9) + ": " + qos_map.get("percent") + "\n");
                        }
                        mRtGameWebSettingDialog.isShowCtrlInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        @Override
        public void onError(int errcode, String errmsg) {
            // Every error is toasted; the listed codes also open a one-button dialog that rotates
            // to portrait and finishes, and other codes only toast.
            String ErrorText = "Error |" + errcode + " | " + errmsg;
            Log.d(TAG, "startGame onError: " + errcode + "| " + errmsg);
            showUItoast(ErrorText);
            switch (errcode) {
                case 42000:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createDialog(DIALOG_QUIT_OK, getResources().getString(R.string.text_2));
                        }
                    });
                    break;
                case 43000:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createDialog(DIALOG_QUIT_OK, getResources().getString(R.string.text_4));
                        }
                    });
                    break;
                case 43001:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createDialog(DIALOG_QUIT_OK, getResources().getString(R.string.text_5));
                        }
                    });
                    break;
                case WhaleCloud.ERROR_SESSION:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createDialog(DIALOG_QUIT_OK, getResources().getString(R.string.text_3) + "code=" + errcode + " msg=" + errmsg);
                        }
                    });
                    break;

                default:
                    break;
            }

        }

        @Override
        public void onEvent(int eventid, String evetmsg) {
            Log.d(TAG, "startGame onEvent: " + eventid + "| " + evetmsg);
            switch (eventid) {
                case WhaleCloud.EVENT_SERVICE_LEVEL_FAIL:
                    showUItoast(evetmsg);
                    break;
                case WhaleCloud.EVENT_HANGUP_SUCC:
                    showUItoast(getResources().getString(R.string.text_24));
                    break;
                case WhaleCloud.EVENT_HANGUP_FAIL:
                    showUItoast(getResources().getString(R.string.text_25));
                    break;
                case 44106:
                    showUItoast(getResources().getString(R.string.text_22));
                    break;
                case 54106:
                    showUItoast(getResources().getString(R.string.text_23));
                    break;
                case 44103:
                    showUItoast(getResources().getString(R.string.text_27));
                    break;
                case 54103:
                    showUItoast(getResources().getString(R.string.text_26));
                    break;
                case WhaleCloud.EVENT_SERVICE_LEVEL_SUCC:
                    showUItoast(evetmsg);
                    break;
                // Loading milestones: signal connected sets 20, RTC connected sets 80 and stops
                // the creeping timer, and the first QoS report sets 100.
                case WhaleCloud.EVENT_SIGNAL_CONNECTED:
                    updateLoadingProgess(20);
                    break;
                case 53000:

                    break;
                case WhaleCloud.EVENT_RTC_CONNECTED:
                    updateLoadingProgess(80);
                    loadingTimer.stop();
                    break;
                case 54001:
                    showUItoast(getResources().getString(R.string.text_29));
                    break;
                case 54003:
                    showUItoast(getResources().getString(R.string.text_28));
                    break;
                case 54002:
                    showUItoast(evetmsg);
                    break;
                // The new size is stored only when both values are positive and is applied only
                // the next time changeFace runs in aspect mode.
                case WhaleCloud.EVENT_VIDEO_SIZE:
                    try {
                        JSONObject obj = new JSONObject(evetmsg);
                        int w = obj.getInt("width");
                        int h = obj.getInt("height");
                        if (w > 0 && h > 0) {
                            videoWidth = w;
                            videoHeight = h;
                            LogUtil.i("videoWidth " + videoWidth);
                            LogUtil.i("videoHeight " + videoHeight);
                        }
                    } catch (JSONException e) {
                        LogUtil.e("onEvent JyCode.EVENT_RTC_DATA 解析错误   " + evetmsg);
                    }
                    break;
                default:
                    Log.d(TAG, "startGame onEvent default: " + eventid + "| " + evetmsg);
                    break;
            }

        }
    };


    private void showUItoast(final String txt) {
        // Listener callbacks may arrive off the main thread, so toasts are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(txt);
            }
        });
    }
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d("onKeyDown keycode:" + keyCode + "event：" + event);
        LogUtil.d("event repeatcount：" + event.getRepeatCount());
        // Holding back for more than 3000 ms with repeats opens the quit confirmation and consumes
        // the key.
        if (event.getRepeatCount() > 0 && (event.getEventTime() - event.getDownTime() > 3000)) {
            if (keyCode == KeyEvent.KEYCODE_BACK) { //return键
                createDialog(DIALOG_QUIT_OK_CANCEL, getResources().getString(R.string.text_1));
                return true;
            }
        }

        // A back key from device id -1, such as the menus' synthetic one, also opens the
        // confirmation; every other key goes to the engine, whose return value decides
        // consumption.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getDeviceId() == -1) {
            createDialog(DIALOG_QUIT_OK_CANCEL, getResources().getString(R.string.text_1));
            return super.onKeyDown(keyCode, event);
        }

        return WhaleCloud.getInstance().handleKeyEvent(keyCode, event, true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.d("onKeyUp keycode:" + keyCode + "event：" + event);
        // Every key release counts as activity before the engine handles it.
        updateGameInputTime();
        if (WhaleCloud.getInstance().handleKeyEvent(keyCode, event, false)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        LogUtil.d("...dispatchGenericMotionEvent:" + ev);
        updateGameInputTime();
        // All generic motion events go to the engine, not to the view hierarchy.
        return WhaleCloud.getInstance().dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        updateGameInputTime();
        // Open drawer menus get a chance to close on outside touches first.
        dmvGameSetting.isTouchOutsideHide(event);
        dmvDownMenu.isTouchOutsideHide(event);
        LogUtil.d("...dispatchTouchEvent:" + event);
        int type = event.getToolType(0);
        // Non-finger tools such as a mouse or stylus are offered to the engine first; finger
        // touches reach the on-screen controls through the view hierarchy.
        if (type != MotionEvent.TOOL_TYPE_FINGER) {
            if (WhaleCloud.getInstance().dispatchGenericMotionEvent(event)) {
                return true;
            }
        }

        return super.dispatchTouchEvent(event);
    }


    public void updateGameInputTime() {
        gameInputTime = System.currentTimeMillis();
        // Each input restarts the idle period and allows a new warning.
        isCountDownPrompt = false;
    }


    private void countdown() {
        // Runs on the Timer thread and posts its toasts. Example: last input at T; at T+360000 the
        // warning shows once, and at T+420000 gameInputTime becomes 0, which halts further checks,
        // and exitGame runs on the main thread.
        if (!isGameing || gameInputTime == 0) {
            return;
        }
        long time = System.currentTimeMillis();

        // If the first check already finds 7 minutes elapsed, the warning takes that tick and the
        // exit happens on the next one.
        if (!isCountDownPrompt && (time - gameInputTime) >= COUNT_DOWN_PROMPT_SEC) {
            isCountDownPrompt = true;
            MainHandler.getInstance().post(() -> Toast.makeText(CloudGameActivity.this, getString(R.string.not_operated_exit_game_alarm), Toast.LENGTH_LONG).show());
        } else if ((time - gameInputTime) >= COUNT_DOWN_TIME_OUT) {
            gameInputTime = 0;
            MainHandler.getInstance().post(() -> {
                Toast.makeText(CloudGameActivity.this, getString(R.string.not_operated_exit_game), Toast.LENGTH_LONG).show();
                exitGame("长时间未操作退出,版本号：1.1.9");
            });
        }
    }

    private void createDialog(int dialog_num, String msg) {
        @SuppressWarnings("unused")
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (dialog_num) {
            case DIALOG_QUIT_OK_CANCEL:
                // This kind ignores msg and always shows text_1; "Yes" stops the game through
                // exitGame when bGameStart is true, otherwise it just rotates and finishes.
                builder.setMessage(getResources().getString(R.string.text_1))
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (bGameStart == true) {
                                    dialog.cancel();
                                    LogUtil.d("menu stop game");
                                    exitGame("返回键退出");
                                } else {
                                    LogUtil.d("menu exit game");
                                    setForceRotationPortrait();
                                    finish();
                                }


                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                // mDialog keeps the last dialog so onDestroy can cancel it.
                mDialog = builder.create();
                break;
            case DIALOG_QUIT_OK:
                builder.setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                                setForceRotationPortrait();
                                finish();

                            }
                        });
                mDialog = builder.create();
                break;
            case DIALOG_SHOW_MESSAGE:
                builder.setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                            }
                        });
                mDialog = builder.create();
                break;
            default:
                mDialog = null;
        }

        // While finishing, or for an unknown kind, a toast of msg is shown instead.
        if (mDialog != null && !isFinishing()) {
            mDialog.show();
        } else {
            ToastUtil.Toast(AppContext.getContext(), msg);
        }
    }

    public void exitGame(String reason) {
        LogUtil.d("existGame ===" + reason);

        // The server stop request is asynchronous and its result is only logged; the engine stop
        // is issued right away, and its onGameStop callback finishes the activity.
        OpenApiRequest.stopGame(scId, new OnApiRequestListener() {
            @Override
            public void onResponse(String s, int code, String msg) {
                LogUtil.d("OpenApiRequest.stopGame succ");
                try {
                    stopGameEntity back = new Gson().fromJson(s, stopGameEntity.class);
                    if (back != null && back.status == 200) {
                        LogUtil.d("OpenApiRequest.stopGame succ");
                    } else {
                        LogUtil.e("OpenApiRequest.stopGame err |" + s);
                    }
                } catch (JsonSyntaxException e) {
                    LogUtil.e("OpenApiRequest.stopGame json err |" + s);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
                LogUtil.e("OpenApiRequest.as_stopGame fail");
            }
        });

        WhaleCloud.getInstance().stopGame(reason);

    }

    private void setGameRect(int left, int top, int right, int bottom) {
        // CloudGameConfig.gameRect keeps the edges, while the engine receives origin plus size:
        // (0,0,1920,1080) becomes width 1920 and height 1080.
        CloudGameConfig.gameRect.left = left;
        CloudGameConfig.gameRect.right = right;
        CloudGameConfig.gameRect.top = top;
        CloudGameConfig.gameRect.bottom = bottom;
        WhaleCloud.getInstance().setGameRect(left, top, right - left, bottom - top);
    }

    private void setForceRotationPortrait() {
        // Posted to the UI thread because callers include dialog handlers and engine callbacks.
        Activity activity = (Activity) mActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //反序 ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                //横屏 ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                //顺序 ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.e("===============================================CloudGameActivity onDestroy==========");

        // Stops the countdown, loading timer and tick loop so no callbacks run on a destroyed
        // activity.
        isGameing = false;
        loadingTimer.stop();

        if (tickTimer != null) {
            tickTimer.cancel();
            tickTimer = null;
        }

        if (tickTimerTask != null) {
            tickTimerTask.cancel();
            tickTimerTask = null;
        }

        if (mDialog != null) {
            mDialog.cancel();
        }

        // The JySurfaceView is released and dropped; the orientation listener reference is
        // cleared.
        if (svVideoRender != null) {
            svVideoRender.release();
            svVideoRender = null;
        }

        if (screenOrientationListener != null) {
            screenOrientationListener = null;
        }

        // The current layout is saved both as recent and as this game's last layout, which
        // rtInitLayout restores first.
        CacheManager.updateRecentLayout(currProgram);
        CacheManager.saveGameLastLayout(CloudGameConfig.gamePara.game_key, currProgram);

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (screenOrientationListener != null) {
            // Sensor updates are paused while the activity is in the background; onResume enables
            // them again.
            screenOrientationListener.disable();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Retries a minimize that failed earlier: on success the task moves to the back, a saved
        // URL is posted to MainActivity, and the state becomes 2.
        if (moveTaskToBack == 1 && CloudGameMinimizeService.start(this, gameIcon, startGameMode, scId, showAd)) {
            this.moveTaskToBack(true);
            if (!BaseUtil.isEmptyStr(skipAddress) && !"undefined".equals(skipAddress)) {
                Map map = new HashMap<String, String>();
                map.put("load_address", skipAddress);
                EventBus.getDefault().post(map);
            }
            moveTaskToBack = 2;
            skipAddress = null;
        }

        if (screenOrientationListener != null) {
            screenOrientationListener.enable();
        }

        // Returning from an editor resumes the idle countdown; the ticks during the editor kept
        // refreshing gameInputTime, so a full idle period starts now.
        if (isCancelCountDown) {
            isCancelCountDown = false;
        }

        RxTimerTool instance = RxTimerTool.getInstance();
        // Every 500 ms landscape is requested while the screen is still portrait, and the polling
        // is cancelled once it is landscape.
        instance.interval(500, tick -> {
            if (AppTopUtils.isScreenPortrait(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {//屏幕横向
                instance.cancel();
            }
        });
    }

    /**
     * 自适应屏幕 充满屏幕
     */
    @SuppressLint("ClickableViewAccessibility")
    private void changeFace(boolean isFullScreen) {

        // Full mode sizes both the video view and the touch panel to the whole screen, so touch
        // coordinates line up with the video.
        if (isFullScreen) {//充满屏幕
            ViewGroup.LayoutParams videoParams = svVideoRender.getLayoutParams();
            videoParams.height = screenHeight;
            videoParams.width = screenWidth;
            svVideoRender.setLayoutParams(videoParams);
            flyTouchPanel.setLayoutParams(videoParams);
            setGameRect(0, 0, screenWidth, screenHeight);

        } else {//等比缩放
            // Example: a 2400x1080 screen (ratio 2.22) wider than a 1280x720 video (1.78) gives
            // height 1080 and width 1080*1280/720 = 1920; a 1280x1024 screen gives width 1280 and
            // height 720. Integer division truncates.
            if (videoWidth == 0) videoWidth = screenWidth;
            if (videoHeight == 0) videoHeight = screenHeight;
            ViewGroup.LayoutParams params = svVideoRender.getLayoutParams();
            /**
             按视频等比缩放
             */
            if ((float) screenWidth / screenHeight > (float) videoWidth / videoHeight) {
                //宽度过大直接用最大高度计算
                params.height = screenHeight;
                params.width = screenHeight * videoWidth / videoHeight;
            } else {
                //高度过大直接用最大宽度计算
                params.width = screenWidth;
                params.height = screenWidth * videoHeight / videoWidth;
            }


            LogUtil.d("params.width ,screenWidth screenHeight:" + screenWidth + "-" + screenHeight);
            LogUtil.d("params.width ,height:" + params.width + "-" + params.height);


            // The touch panel shares the same params so input covers exactly the video area; the
            // layout listener later reports the view's real position to the engine.
            svVideoRender.setLayoutParams(params);
            flyTouchPanel.setLayoutParams(params);
            setGameRect(0, 0, params.width, params.height);


        }
    }

    private void sendHangUp(int hangUpTime) {
        LogUtil.i("sendHangUp=============================");
        // The server reply must have status 200; its data object then goes to the engine, whose
        // hang-up result comes back as an onEvent toast. Other statuses and unparseable JSON show
        // toasts, and network failures are only logged.
        OpenApiRequest.scHangUp(String.valueOf(hangUpTime), new HttpResultListener() {
            @Override
            public void onResponse(String result, int code, String msg) {
                try {
                    LogUtil.i("sendHangUp onResponse=============================" + result + ",code====" + code + ",msg===" + msg);

                    JSONObject jsonObject = new JSONObject(result);
                    int status = jsonObject.getInt("status");
                    if (status == 200) {

                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        LogUtil.i("sendHangUp hang_up_config :" + dataObject.getString("hang_up_config"));
                        WhaleCloud.getInstance().requestHangup(dataObject.toString());

                    } else {
                        showUItoast(getResources().getString(R.string.text_21) + " | " + status + " | " + msg);
                    }
                } catch (JSONException e) {
                    LogUtil.d(" sendHangUp fail:" + CloudGameConfig.sc_id);
                    showUItoast(getResources().getString(R.string.text_20));
                }
            }

            @Override
            public void onFailure(Exception e) {
                LogUtil.e("sendHangUp onFailure :" + e.getMessage());
            }
        });
    }

    /**
     * Runs every second on the Timer thread, so UI work is posted through MainHandler.
     */
    private class TickTimerTask extends TimerTask {
        @Override
        public void run() {
            //千万不要在这里更新界面
            if (isFinishing()) {
                if (tickTimer != null) {
                    tickTimer.cancel();
                }
                if (tickTimerTask != null) {
                    tickTimerTask.cancel();
                }
                return;
            }
            // While an editor is open the idle time is refreshed instead of checked.
            if (isCancelCountDown) {
                updateGameInputTime();
            } else {
                countdown();
            }
            tick_count++;
            if (tick_count < 30) {
                return;
            }
            tick_count = 0;

            // Cost heartbeat for this session; remind == 1 shows the remaining time, and
            // remain_times of 0 or less ends the game through exitGame.
            OpenApiRequest.cost(scId, 1, new HttpResultListener() {
                @Override
                public void onResponse(String result, int code, String msg) {
                    LogUtil.d("body: " + result + ",code:" + code + ",msg:" + msg);
                    if (code == 200 && !BaseUtil.isEmptyStr(result)) {
                        try {
                            costEntity resp = new Gson().fromJson(result, costEntity.class);
                            if (resp != null && resp.status == 200) {
                                LogUtil.d("cost: " + resp.toString());
                                LogUtil.d("cost resp.data.remain_times: " + resp.data.remain_times);
                                if (resp.data != null && resp.data.remind == 1) {
                                    MainHandler.getInstance().post(() -> Toast.makeText(CloudGameActivity.this, getResources().getString(R.string.text_33) + resp.data.remain_times + getResources().getString(R.string.text_34), Toast.LENGTH_LONG).show());

                                }
                                if ((resp.data != null && resp.data.remain_times <= 0)) {
                                    LogUtil.d("时间已用完，退出游戏 : " + resp.data.remain_times);
                                    MainHandler.getInstance().post(() -> Toast.makeText(CloudGameActivity.this, getResources().getString(R.string.text_35), Toast.LENGTH_LONG).show());
                                    exitGame("时间耗尽");
                                }
                            } else {
                                // Bad status, parse errors, non-200 codes and failures are
                                // reported through the "android_log" channel instead of ending the
                                // game.
                                ApiRequest.getInstance().report("android_log", "云游戏计费,解析异常上报,resp为空,body=" + result);
                            }
                        } catch (Exception e) {
                            ApiRequest.getInstance().report("android_log", "云游戏计费,解析异常上报,body=" + result);
                        }
                    } else {
                        ApiRequest.getInstance().report("android_log", "云游戏计费,code:" + code + ",body=" + result);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    ApiRequest.getInstance().report("android_log", "云游戏计费心跳失败:" + e.getMessage());
                }
            });
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closing the ad restarts the idle clock only if the game is already running; otherwise
        // the first QoS report starts it.
        if (requestCode == 10001 && resultCode == RESULT_OK) { //关闭广告
            isShowAd = false;
            if (isGameing) {//在游戏中，开始倒计时
                LogUtil.d("onCloseAd=====广告关闭，开始倒计时");
                updateGameInputTime();
            }
        } else if (resultCode == CustomKeyMouseLayoutActivity.RESULT_CODE || resultCode == CustomGamePadLayoutActivity.RESULT_CODE) {
            CustomLayoutBean recentLayouts = CacheManager.getRecentLayouts();
            if (recentLayouts != null && recentLayouts.getProgramList().size() > 0) {
                currProgram = recentLayouts.getProgramList().get(0);
                LogUtil.d("currProgram onActivityResult id:" + currProgram.getId() + " programeName:" + currProgram.getProgramName());
                customLayoutUtil.loadCustomLayout(false, currProgram);
                showOrHideMouseIcon(!currProgram.isGamePad());
            }
        }
    }

    private void updateLoadingProgess(int progress) {
        loadingProgesss = progress;
        // At 100 a background thread sets the full bar, waits 500 ms so it stays visible, then
        // hides the loading view and shows sflyCapacity; other values only post a bar update.
        if (progress == 100) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    pbLoading.post(new Runnable() {
                        @Override
                        public void run() {
                            pbLoading.setProgress(loadingProgesss);
                        }
                    });

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    pbLoading.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingContainer.setVisibility(View.GONE);
                            sflyCapacity.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }).start();
        } else {
            pbLoading.post(new Runnable() {
                @Override
                public void run() {
                    pbLoading.setProgress(loadingProgesss);
                }
            });
        }
    }


    /**
     * 空格、回车、Esc 键直接交给引擎处理
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        LogUtil.d("dispatchKeyEvent:" + event.toString());
        int keycode = event.getKeyCode();
        // These four keys skip the usual dispatch, so onKeyDown and onKeyUp never see them; a DOWN
        // action is passed as a press and any other action as a release.
        if (keycode == KeyEvent.KEYCODE_SPACE || keycode == KeyEvent.KEYCODE_ENTER || keycode == KeyEvent.KEYCODE_ESCAPE || keycode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return WhaleCloud.getInstance().handleKeyEvent(event.getKeyCode(), event, (event.getAction() == KeyEvent.ACTION_DOWN));
        } else {
            return super.dispatchKeyEvent(event);
        }

    }


    /**
     * Each layout pass sends the render view's actual bounds to setGameRect, so after changeFace
     * resizes the view the engine gets its real position and size.
     */
    private View.OnLayoutChangeListener OnVideoViewLayoutChange = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            LogUtil.i("onLayoutChange 游戏区域 " + "videoView " + left + "," + top + "," + right + "," + bottom);
            setGameRect(left, top, right, bottom);
        }
    };


}
