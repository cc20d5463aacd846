/*
 * Shares what the remote-play screens have in common: initDialog builds the connecting dialog and
 * a settings dialog whose callbacks change the right joystick, key opacity and video scaling, and
 * initMenu wires the two drawer menus and the layout picker. No view or helper field is assigned
 * here, so they must be in place first; initMenu dereferences both drawer menus at once, the other
 * callbacks only when they fire. currProgram is the shared state: picking, generating and editing
 * layouts read or replace it, and showOrHideMouseIcon derives the mouse-mode button and cursor
 * from it.
 */
package com.briteto.roamtool.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.miretix.util.BaseUtil;
import com.miretix.util.MainHandler;
import com.miretix.widget.DrawerMenuView;
import com.miretix.widget.FloatButton;
import com.miretix.windows.FloatPopupWin;
import com.briteto.jyengine.JySurfaceView;
import com.briteto.roamtool.R;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.bean.CustomLayoutBean;
import com.briteto.roamtool.dialog.LoadingDialog;
import com.briteto.roamtool.dialog.ProgramChoiceDialog2;
import com.briteto.roamtool.handler.CustomLayoutUtil;
import com.briteto.roamtool.handler.VirtualKeyboardController;
import com.briteto.roamtool.rt.dialog.rtGameSettingDialog2;
import com.briteto.roamtool.rt2.RtWhaleCloud;

/**
 * 远程设备/房间串流界面的公共部分：控件、加载框、设置弹窗、菜单和模拟鼠标
 */
public class GameBaseActivity extends AppCompatActivity {
    protected GameBaseActivity activity;
    protected int screenWidth;
    protected int screenHeight;
    /**
     * Default video size of 1280 by 720; nothing in this class changes it.
     */
    protected int videoWidth = 1280;
    protected int videoHeight = 720;

    protected JySurfaceView svVideoRender;
    protected SurfaceView svRenderLegacy;
    protected DrawerMenuView dmvGameSetting, dmvDownMenu;
    protected ImageView ivGameSetting, ivDownMenu, ivMouseIcon;
    protected FrameLayout flyTouchPanel, flyLayoutContainer, sflyCapacity;
    protected TextView tvQos, tvShowInfo, tvError;
    protected FloatButton fbMouseMode;
    protected FloatPopupWin fpwError;

    protected CustomLayoutUtil customLayoutUtil;
    protected VirtualKeyboardController virtualKeyboardController;
    protected CustomLayoutBean.Program currProgram;
    /**
     * Whether the cursor should show for the current program; showOrHideMouseIcon still hides it
     * for gamepad programs, a hidden key container or no bitmap.
     */
    protected boolean isShowMouseIcon = true;
    protected Bitmap bmpMouseIcon;

    public LoadingDialog loadGameDialog;
    protected rtGameSettingDialog2 gameSettingDialog;
    protected ProgramChoiceDialog2 programChoiceDialog;
    protected long rtcStartTime;

    protected void initDialog() {
        loadGameDialog = LoadingDialog.build(this);
        loadGameDialog.setHint(getResources().getString(R.string.main_game_connecting));
        gameSettingDialog = rtGameSettingDialog2.build(this, new rtGameSettingDialog2.OnGameSettingListener() {
            @Override
            public void onShowRightJoyStick(boolean isShow) {
                // The choice is kept in the static RtConstants.rightJoyStick as well as applied to
                // the current layout.
                RtConstants.rightJoyStick = isShow;
                customLayoutUtil.showGamepadRightJoystick(isShow);
            }

            @Override
            public void onBtnAlpha(int value) {
                // value is a transparency percentage: 30 gives alpha 0.7, 100 makes the keys
                // invisible and 0 leaves them opaque.
                flyLayoutContainer.setAlpha(1f - (float) value / 100f);
            }

            @Override
            public void onFaceScale(String scaleType) {
                // Only "full", in any letter case, stretches the video to the whole screen; any
                // other value fits it keeping the aspect ratio.
                svVideoRender.jySetScaleType(BaseUtil.equalsIgnoreCase(scaleType, "full")
                        ? JySurfaceView.ScaleType.ASPECT_FULL_SCREEN : JySurfaceView.ScaleType.ASPECT_FIT);
            }
        });
    }

    /**
     * 设置菜单：显示/隐藏按键、手柄、键鼠、画面设置、退出；下拉菜单：选择布局、编辑布局、键盘、退出
     */
    protected void initMenu() {
        programChoiceDialog = ProgramChoiceDialog2.build(this, new ProgramChoiceDialog2.OnProgramChoiceListener() {
            @Override
            public void onProgramChoice(CustomLayoutBean.Program program) {
                // currProgram is set first so the posted visibility update sees the new program;
                // gamepad programs drop the cursor.
                currProgram = program;
                isShowMouseIcon = !program.isGamePad();
                showOrHideMouseIcon(isShowMouseIcon);
                customLayoutUtil.loadCustomLayout(false, program);
            }

            @Override
            public void onProgramOperate(int operate) {
                // 0 新建手柄布局，1 新建键鼠布局，2 编辑当前布局
                if (operate == 2) {
                    // Option 2 needs currProgram to be non-null, since it reads the program's
                    // kind.
                    editLayout(currProgram, currProgram.isGamePad());
                } else {
                    editLayout(null, operate == 0);
                }
            }
        });
        dmvGameSetting.setOnMenuClickListener((view, position) -> {
            switch (position) {
                case 0:
                    // Toggles the key container between VISIBLE and GONE; the cursor is reapplied
                    // because showOrHideMouseIcon hides it whenever the container is GONE.
                    flyLayoutContainer.setVisibility(flyLayoutContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    showOrHideMouseIcon(isShowMouseIcon);
                    break;
                case 1:
                    // Items 1 and 2 replace currProgram with a generated default layout, gamepad
                    // or keyboard-mouse, and set the cursor to match; only the second argument
                    // differs between them.
                    currProgram = customLayoutUtil.generateDefLayout(false, true);
                    showOrHideMouseIcon(false);
                    break;
                case 2:
                    currProgram = customLayoutUtil.generateDefLayout(false, false);
                    showOrHideMouseIcon(true);
                    break;
                case 3:
                    RtWhaleCloud.getInstance().sendGetSupportInfo();
                    gameSettingDialog.show();
                    break;
                default:
                    // Any other position raises the same exit confirmation as the back key.
                    onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    break;
            }
            dmvGameSetting.switched(false);
        });
        dmvDownMenu.setOnMenuClickListener((view, position) -> {
            switch (position) {
                case 0:
                    programChoiceDialog.show();
                    break;
                case 1:
                    // Needs currProgram to be non-null, as it reads the program's kind.
                    editLayout(currProgram, currProgram.isGamePad());
                    break;
                case 2:
                    virtualKeyboardController.toggle();
                    break;
                default:
                    onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    break;
            }
            dmvDownMenu.switched(false);
        });
    }

    /**
     * 打开布局编辑页(新建或编辑)，保存后 onActivityResult 加载最新布局
     */
    private void editLayout(CustomLayoutBean.Program program, boolean gamePad) {
        Intent intent = new Intent();
        // isEdit is true only when a program is passed, which is also the only case that sends
        // editProgram.
        intent.putExtra("isEdit", program != null);
        if (program != null) {
            intent.putExtra("editProgram", program);
        }
        // The gamePad flag alone picks the editor; CustomKeyMouseLayoutActivity differs only in
        // making keyboard-mouse layouts.
        intent.setClass(this, gamePad ? CustomGamePadLayoutActivity.class : CustomKeyMouseLayoutActivity.class);
        startActivityForResult(intent, 1);
    }

    protected void showOrHideMouseIcon(boolean visible) {
        // Runs later on MainHandler, so it uses currProgram and the container's visibility as they
        // are then, not when called.
        MainHandler.getInstance().post(() -> {
            boolean gamePad = currProgram != null && currProgram.isGamePad();
            // The mouse-mode button shows for every non-gamepad program, including when no program
            // is chosen.
            fbMouseMode.setVisibility(gamePad ? View.GONE : View.VISIBLE);
            // The cursor appears only when all four hold: non-gamepad program, container not GONE,
            // visible true and a non-empty bitmap.
            if (gamePad || flyLayoutContainer.getVisibility() == View.GONE || !visible || BaseUtil.isEmpty(bmpMouseIcon)) {
                ivMouseIcon.setVisibility(View.GONE);
            } else {
                ivMouseIcon.setImageBitmap(bmpMouseIcon);
                ivMouseIcon.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 返回键：确认后结束会话
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The key is consumed and the activity stays open; only the positive button stops the
            // game through RtWhaleCloud.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.main_game_exit)
                    .setNegativeButton(R.string.dialog_que_succ_cancel, null)
                    .setPositiveButton(R.string.dialog_que_succ_ok, (dialog, which) -> RtWhaleCloud.getInstance().stopGame(this))
                    .show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
