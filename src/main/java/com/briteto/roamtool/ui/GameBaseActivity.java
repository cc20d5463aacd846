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
import com.briteto.roamtool.R;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.bean.CustomLayoutBean;
import com.briteto.roamtool.dialog.LoadingDialog;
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
    protected int videoWidth = 1280;
    protected int videoHeight = 720;

    protected SurfaceView svVideoRender, svRenderLegacy;
    protected DrawerMenuView dmvGameSetting, dmvDownMenu;
    protected ImageView ivGameSetting, ivDownMenu, ivMouseIcon;
    protected FrameLayout flyTouchPanel, flyLayoutContainer, sflyCapacity;
    protected TextView tvQos, tvShowInfo, tvError;
    protected FloatButton fbMouseMode;
    protected FloatPopupWin fpwError;

    protected CustomLayoutUtil customLayoutUtil;
    protected VirtualKeyboardController virtualKeyboardController;
    protected CustomLayoutBean.Program currProgram;
    protected boolean isShowMouseIcon = true;
    protected Bitmap bmpMouseIcon;

    public LoadingDialog loadGameDialog;
    protected rtGameSettingDialog2 gameSettingDialog;
    protected long rtcStartTime;

    protected void initDialog() {
        loadGameDialog = LoadingDialog.build(this);
        loadGameDialog.setHint(getResources().getString(R.string.main_game_connecting));
        gameSettingDialog = rtGameSettingDialog2.build(this, new rtGameSettingDialog2.OnGameSettingListener() {
            @Override
            public void onShowRightJoyStick(boolean isShow) {
                RtConstants.rightJoyStick = isShow;
                customLayoutUtil.showGamepadRightJoystick(isShow);
            }

            @Override
            public void onBtnAlpha(int value) {
                flyLayoutContainer.setAlpha(1f - (float) value / 100f);
            }

            @Override
            public void onFaceScale(String scaleType) {
            }
        });
    }

    /**
     * 设置菜单：显示/隐藏按键、手柄、键鼠、画面设置、退出；下拉菜单：键盘、退出
     */
    protected void initMenu() {
        dmvGameSetting.setOnMenuClickListener((view, position) -> {
            switch (position) {
                case 0:
                    flyLayoutContainer.setVisibility(flyLayoutContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    showOrHideMouseIcon(isShowMouseIcon);
                    break;
                case 1:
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
                    onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    break;
            }
            dmvGameSetting.switched(false);
        });
        dmvDownMenu.setOnMenuClickListener((view, position) -> {
            if (position == 0) {
                virtualKeyboardController.toggle();
            } else {
                onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
            dmvDownMenu.switched(false);
        });
    }

    protected void showOrHideMouseIcon(boolean visible) {
        MainHandler.getInstance().post(() -> {
            boolean gamePad = currProgram != null && currProgram.isGamePad();
            fbMouseMode.setVisibility(gamePad ? View.GONE : View.VISIBLE);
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
