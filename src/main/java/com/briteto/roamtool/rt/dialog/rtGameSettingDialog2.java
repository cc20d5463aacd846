/*
 * Builds an in-game settings panel that restores saved choices from CacheManager, saves each
 * change back, and forwards some changes to a listener supplied by the caller. build hands that
 * listener to the constructor through a static field. The constructor then runs initUI (seek
 * bars), initSetting (quality level, vibration and right-stick radio groups) and setListener (the
 * remaining radio groups and the check boxes), in that order. The caller invokes setSupportSetting
 * afterwards to enable only the supported resolution, frame-rate and codec buttons and, on its
 * first call, to restore the saved resolution and frame rate. The getters expose the four overlay
 * check-box states.
 */
package com.briteto.roamtool.rt.dialog;

import android.app.Instrumentation;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.google.gson.Gson;
import com.miretix.dialog.ViewDialog;
import com.miretix.util.BaseUtil;
import com.miretix.util.LogUtil;
import com.miretix.util.MainHandler;
import com.miretix.util.ScreenUtil;
import com.miretix.util.ToastUtil;
import com.miretix.util.VibratorUtil;
import com.briteto.jyengine.WhaleCloud;
import com.briteto.roamtool.CacheManager;
import com.briteto.roamtool.R;
import com.briteto.roamtool.handler.ControllerProtocol;
import com.briteto.roamtool.rt.HttpUtils.HttpResultListener;
import com.briteto.roamtool.rt.api.OpenApiRequest;
import com.briteto.roamtool.rt.entity.displayGradeEntity;

import java.util.Arrays;
import java.util.List;

/**
 * 游戏内设置对话框
 */
public class rtGameSettingDialog2 extends ViewDialog implements View.OnClickListener {
    /**
     * Each radio button's tag holds the value it stands for; the listeners and the restore code
     * read tags, not ids.
     */
    private RadioGroup rgFps, rgResolution, rgLevel, rgCodec, rgViberate;
    private RadioGroup rgRightJoystick, rgFaceScale;
    private CheckBox cbNetworkInfo, cbFrameInfo, cbControlInfo, cbChatInfo;// 勾选网络延迟/帧率延迟
    /**
     * Taken from pendingListener in the constructor, so each dialog keeps its own listener.
     */
    private OnGameSettingListener onGameSettingListener; // 监听器
    private static OnGameSettingListener pendingListener;
    /**
     * One-time guard for initSetting. The constructor calls initSetting, so the flag is already
     * false after construction.
     */
    private boolean isFirstEnterAct = true;
    /**
     * One-time guard so only the first setSupportSetting call restores the saved resolution and
     * frame rate; later calls only enable or disable buttons.
     */
    private boolean isFirstSupportSetting = true;

    /**
     * These mirror the check boxes: setListener loads them from the game-set cache, and every
     * toggle updates them.
     */
    private boolean isShowNetworkInfo, isShowFrameInfo, isShowCtrlInfo, isShowChatInfo;

    public boolean isShowNetworkInfo() {
        return isShowNetworkInfo;
    }

    public boolean isShowFrameInfo() {
        return isShowFrameInfo;
    }

    public boolean isShowCtrlInfo() {
        return isShowCtrlInfo;
    }

    public boolean isShowChatInfo() {
        return isShowChatInfo;
    }

    private rtGameSettingDialog2(Context context, View view) {
        super(context, view);
        // This must be set before initUI, because restoring the opacity seek bar there can already
        // call onBtnAlpha.
        onGameSettingListener = pendingListener;
        initUI(view);

        // initSetting runs before setListener, so restoring the level, vibration and right-stick
        // choices fires no listener and sends no grade request.
        initSetting();
        setListener();

        // The side spaces are given in dp and converted to pixels for the screen density.
        int height = ScreenUtil.dip2px(context, 80);
        int width = ScreenUtil.dip2px(context, 50);
        setBgTransparent().setFixedBothSideSpace(height, width);
        // A dim amount of zero keeps the game behind the dialog from being darkened.
        window.setDimAmount(0);
    }

    public void initSetting() {
        if (isFirstEnterAct) {
            isFirstEnterAct = false;
        } else return;
        // The level is matched by exact equality against each button tag; if no tag matches, no
        // level button is checked.
        String level = CacheManager.getFaceLevel();//服务等级
        LogUtil.d("level = " + level);
        for (int i = 0; i < rgLevel.getChildCount(); i++) {//画质等级
            View childAt = rgLevel.getChildAt(i);
            if (level.equals((String) childAt.getTag())) {
                rgLevel.check(childAt.getId());
                LogUtil.d("rgLevel = " + childAt.getId());
                break;
            }
        }

        // Vibration and right stick match with contains, so the first button whose tag occurs
        // inside the cached string wins, and button order decides between overlapping tags.
        String vibrator = CacheManager.getConfig("viberate");
        for (int i = 0; i < rgViberate.getChildCount(); i++) {//振动反馈
            View childAt = rgViberate.getChildAt(i);
            if (vibrator.contains((String) childAt.getTag())) {
                rgViberate.check(childAt.getId());
                LogUtil.d("rgViberate check= " + childAt.getTag());
                break;
            }
        }
        String right_joystick = CacheManager.getConfig("right_joystick");
        for (int i = 0; i < rgRightJoystick.getChildCount(); i++) {//右摇杆
            View childAt = rgRightJoystick.getChildAt(i);
            if (right_joystick.contains((String) childAt.getTag())) {
                rgRightJoystick.check(childAt.getId());
                LogUtil.d("rgRightJoystick check= " + childAt.getTag());
                break;
            }
        }
    }

    /**
     * 设置各个RadioBtn是否可以点击的状态
     */
    public void setSupportSetting(String[] codec, String[] fps, String[] pixels) {
        LogUtil.d("pixels");
        // Every call enables a button only if its tag is in the matching array and disables all
        // others; the arrays must be non-empty, because the restore step below indexes size - 1.
        List<String> asList1 = Arrays.asList(pixels);
        List<String> asList2 = Arrays.asList(fps);
        List<String> asList3 = Arrays.asList(codec);
        for (int i = 0; i < rgResolution.getChildCount(); i++) {
            View childAt = rgResolution.getChildAt(i);
            if (asList1.contains((String) childAt.getTag())) {
                childAt.setEnabled(true);
            } else {
                childAt.setEnabled(false);
            }
        }
        for (int i = 0; i < rgFps.getChildCount(); i++) {
            View childAt = rgFps.getChildAt(i);
            if (asList2.contains((String) childAt.getTag())) {
                childAt.setEnabled(true);
            } else {
                childAt.setEnabled(false);
            }
        }
        for (int i = 0; i < rgCodec.getChildCount(); i++) {
            View childAt = rgCodec.getChildAt(i);
            if (asList3.contains((String) childAt.getTag())) {
                childAt.setEnabled(true);
            } else {
                childAt.setEnabled(false);
            }
        }

        if (isFirstSupportSetting) {
            isFirstSupportSetting = false;
        } else return;
        // The restore assumes the buttons are laid out in the same order as the array: for pixels
        // {"a","b","c"} and a cached "b", index 1 checks the second button, and an unknown value
        // falls back to index 2, the last one. The listener is already attached, so this check
        // only logs.
        String pixel = CacheManager.getConfig("pixel");
        if (asList1.indexOf(pixel) == -1) {
            rgResolution.check(rgResolution.getChildAt(asList1.size() - 1).getId());
        } else {
            rgResolution.check(rgResolution.getChildAt(asList1.indexOf(pixel)).getId());
        }
        // Frame rate uses the same index mapping and last-entry fallback as resolution.
        String fpsStr = CacheManager.getConfig("fps");
        if (asList2.indexOf(fpsStr) == -1) {
            rgFps.check(rgFps.getChildAt(asList2.size() - 1).getId());
        } else {
            rgFps.check(rgFps.getChildAt(asList2.indexOf(fpsStr)).getId());
        }
    }

    private void setListener() {
        // 设置监听器
        RadioGroup.OnCheckedChangeListener listener = (group, checkedId) -> {
            if (checkedId != -1) {//-1代表无选中
                View viewById = findViewById(checkedId);
                if (BaseUtil.isEmpty(viewById)) return;
                String value = String.valueOf(viewById.getTag());
                // Resolution, frame-rate and codec changes are only logged here; nothing is saved
                // or sent.
                if (rgResolution.equals(group)) {          //切换分辨率
                    LogUtil.d("分辨率:" + value);
                } else if (rgFps.equals(group)) {          //切换帧率
                    LogUtil.d("帧率:" + value);
                } else if (rgCodec.equals(group)) {          //切换编解码
                    LogUtil.d("编解码:" + value);
                } else if (rgFaceScale.equals(group)) {
                    // The scale is saved, then forwarded; this branch also runs once during
                    // construction, from the rgFaceScale.check call at the end of setListener.
                    CacheManager.putFaceScale(value);
                    onGameSettingListener.onFaceScale(value);
                } else if (rgLevel.equals(group)) {          //切换画质等级
                    LogUtil.d("画面等级:" + value);
                    // This requests the new grade from the server, and the tag must parse as an
                    // integer. Only a 200 status applies the returned level_config to the engine
                    // and caches the level, so on failure the cache keeps the previous level.
                    OpenApiRequest.displayGrade(0, Integer.valueOf(value), new HttpResultListener() {
                        @Override
                        public void onResponse(String s, int errcode, String errMsg) {
                            // code stays -1 for an empty body, a null entity or any status other
                            // than 200, and all of these show the same toast.
                            int code = -1;
                            if (!TextUtils.isEmpty(s)) {
                                Gson gson = new Gson();
                                displayGradeEntity entity = gson.fromJson(s, displayGradeEntity.class);
                                LogUtil.d("画面等级切换:" + s);
                                if (entity != null && entity.status == 200) {
                                    code = 200;
                                    WhaleCloud.getInstance().setServiceLevel(entity.data.level_config);
                                    CacheManager.putFaceLevel(value);
                                } else {
                                    code = -1;
                                }
                            }
                            if (code != 200) {
                                // The toast is posted through MainHandler so that it runs on the
                                // main looper, whatever thread the callback arrives on.
                                MainHandler.getInstance().post(() -> {
                                    ToastUtil.Toast(getContext(), getContext().getResources().getString(R.string.text_48));
                                });
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            MainHandler.getInstance().post(() -> {
                                ToastUtil.Toast(getContext(), getContext().getResources().getString(R.string.text_48));
                            });
                        }
                    });
                } else if (rgViberate.equals(group)) {
                    // Only the exact tag "on" enables vibration; any other value disables it. The
                    // raw tag is cached for initSetting to match later.
                    if (value.equals("on")) {
                        VibratorUtil.setIsEnable(true);
                    } else {
                        VibratorUtil.setIsEnable(false);
                    }
                    CacheManager.putConfig("viberate", value);
                } else if (rgRightJoystick.equals(group)) {
                    // The tag "screen" hides the on-screen right stick; any other value shows it.
                    if (value.equals("screen")) {
                        LogUtil.d("右摇杆：滑屏");
                        onGameSettingListener.onShowRightJoyStick(false);
                    } else {
                        LogUtil.d("右摇杆：摇杆");
                        onGameSettingListener.onShowRightJoyStick(true);
                    }
                    CacheManager.putConfig("right_joystick", value);
                }
            }
        };
        rgLevel.setOnCheckedChangeListener(listener);
        rgResolution.setOnCheckedChangeListener(listener);
        rgFps.setOnCheckedChangeListener(listener);
        rgCodec.setOnCheckedChangeListener(listener);
        rgFaceScale.setOnCheckedChangeListener(listener);
        rgViberate.setOnCheckedChangeListener(listener);
        rgRightJoystick.setOnCheckedChangeListener(listener);

        // Each box updates its own mirror field and its own game-set key.
        CompoundButton.OnCheckedChangeListener listener1 = (buttonView, isChecked) -> {
            if (cbNetworkInfo.equals(buttonView)) {
                isShowNetworkInfo = isChecked;
                CacheManager.putGameSet("qosNetwork", isChecked);
            } else if (cbFrameInfo.equals(buttonView)) {
                isShowFrameInfo = isChecked;
                CacheManager.putGameSet("qosGraphic", isChecked);
            } else if (cbControlInfo.equals(buttonView)) {
                isShowCtrlInfo = isChecked;
                CacheManager.putGameSet("is_Show_Ctrl_Info", isChecked);
            } else if (cbChatInfo.equals(buttonView)) {
                isShowChatInfo = isChecked;
                CacheManager.putGameSet("is_Show_Chat_Info", isChecked);
            }
        };
        cbNetworkInfo.setOnCheckedChangeListener(listener1);
        cbFrameInfo.setOnCheckedChangeListener(listener1);
        cbControlInfo.setOnCheckedChangeListener(listener1);
        cbChatInfo.setOnCheckedChangeListener(listener1);
        // These are loaded after the listeners are attached, so the setChecked calls below fire
        // listener1 only when a box's state changes, and then it rewrites the same cached value.
        isShowNetworkInfo = CacheManager.getGameSet("qosNetwork");
        isShowFrameInfo = CacheManager.getGameSet("qosGraphic");
        isShowCtrlInfo = CacheManager.getGameSet("is_Show_Ctrl_Info");
        isShowChatInfo = CacheManager.getGameSet("is_Show_Chat_Info");

        String faceScale = CacheManager.getFaceScale();
        // Any value other than "full", including an empty cache, selects fit. Because the listener
        // is already attached, this check saves the scale and calls onFaceScale whenever it
        // changes the selection.
        rgFaceScale.check(BaseUtil.equals("full", faceScale) ? R.id.mrb_full : R.id.mrb_fit);
        cbNetworkInfo.setChecked(isShowNetworkInfo);
        cbFrameInfo.setChecked(isShowFrameInfo);
        cbControlInfo.setChecked(isShowCtrlInfo);
        cbChatInfo.setChecked(isShowChatInfo);
    }

    private void initUI(View view) {
        rgLevel = view.findViewById(R.id.rg_level);
        rgResolution = view.findViewById(R.id.rg_resolution);
        rgFps = view.findViewById(R.id.rg_fps);
        rgCodec = view.findViewById(R.id.rg_codec);
        rgFaceScale = view.findViewById(R.id.rg_face_scale);
        rgViberate = view.findViewById(R.id.rg_viberate);
        rgRightJoystick = view.findViewById(R.id.rg_right_joystick);
        cbNetworkInfo = view.findViewById(R.id.cb_network_info);
        cbFrameInfo = view.findViewById(R.id.cb_frame_info);
        cbControlInfo = view.findViewById(R.id.cb_control_info);
        cbChatInfo = view.findViewById(R.id.cb_chat_info);

        SeekBar dragOpacity = view.findViewById(R.id.sb_btn_alpha);
        SeekBar dragMouseDelicacy = view.findViewById(R.id.sb_mouse_delicacy);
        SeekBar sb_right_joystick_delicacy = view.findViewById(R.id.sb_right_joystick_delicacy);

        view.findViewById(R.id.tv_close_game).setOnClickListener(this);
        view.findViewById(R.id.tv_exit_setting).setOnClickListener(this);
        dragOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each opacity change is saved and, if a listener exists, forwarded.
                CacheManager.putBtnAlpha(progress);
                if (onGameSettingListener != null) {
                    onGameSettingListener.onBtnAlpha(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        dragMouseDelicacy.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Mouse sensitivity goes straight to the controller protocol as well as to the
                // cache.
                ControllerProtocol.setMouseDelicacy(progress);
                CacheManager.putMouseDelicacy(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sb_right_joystick_delicacy.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LogUtil.d("onProgressChanged:" + progress);
                // The value is stored as a decimal string, which the restore at the end of initUI
                // parses back with Integer.valueOf.
                CacheManager.putConfig("right_joystick_delicacy", String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The seek-bar listeners are attached before the cached progress is applied here, so a
        // restored value that differs from the current progress runs onProgressChanged and saves
        // it again; for opacity it also reaches onBtnAlpha.
        int btnAlpha = CacheManager.getBtnAlpha();
        dragOpacity.setProgress(btnAlpha);
        int mouseDelicacy = CacheManager.getMouseDelicacy();
        dragMouseDelicacy.setProgress(mouseDelicacy);
        // The cached string must be a decimal integer, or Integer.valueOf throws during
        // construction.
        sb_right_joystick_delicacy.setProgress(Integer.valueOf(CacheManager.getConfig("right_joystick_delicacy")));
    }

    public static rtGameSettingDialog2 build(Context context, OnGameSettingListener settingListener) {
        // The static handoff lasts only across the constructor call and is cleared right after, so
        // it holds no listener between builds.
        pendingListener = settingListener;
        View view = View.inflate(context, R.layout.rt_dialog_game_setting2, null);
        rtGameSettingDialog2 dialog = new rtGameSettingDialog2(context, view);
        pendingListener = null;
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_close_game:
                // The dialog closes first; then a worker thread waits 200 ms and injects a Back
                // key through Instrumentation. sendKeySync blocks and is not allowed on the main
                // thread, which is why it runs on a separate thread.
                onBackPressed();
                new Thread(() -> {
                    try {
                        Thread.sleep(200);
                        Instrumentation instrument = new Instrumentation();
                        instrument.sendKeySync(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); //点击返回键
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }).start();

                break;
            case R.id.tv_exit_setting:
                onBackPressed();
                break;
        }
    }

    /**
     * These are callbacks to the caller; onBtnAlpha and onFaceScale can already fire during
     * construction, while saved values are restored.
     */
    public interface OnGameSettingListener {
        /**
         * 切换右摇杆模式后的回调
         */
        void onShowRightJoyStick(boolean isShow);

        /**
         * @param value 按钮透明度变化后的回调
         */
        void onBtnAlpha(int value);

        /**
         * Receives the tag of the checked face-scale button.
         */
        void onFaceScale(String scaleType);
    }
}
