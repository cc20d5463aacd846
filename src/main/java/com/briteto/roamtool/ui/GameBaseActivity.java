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
import com.miretix.util.LogUtil;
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
 * 串流(rt2)游戏界面的公共部分：控件、加载框和设置框、菜单、模拟鼠标
 */
public class GameBaseActivity extends AppCompatActivity {

    protected GameBaseActivity activity;
    protected rtGameSettingDialog2 gameSettingDialog;
    protected LoadingDialog loadGameDialog;
    protected ProgramChoiceDialog2 programChoiceDialog;
    protected int screenWidth; //屏幕宽
    protected int screenHeight; //屏幕高
    public int videoWidth = 1280;
    public int videoHeight = 720;
    /**
     * 串流连通的时刻(秒)
     */
    protected long rtcStartTime;
    protected CustomLayoutBean.Program currProgram;

    //控件
    protected DrawerMenuView dmvGameSetting, dmvDownMenu;
    protected ImageView ivGameSetting, ivDownMenu, ivMouseIcon;
    protected FrameLayout flyTouchPanel, flyLayoutContainer, sflyCapacity;
    protected TextView tvQos, tvShowInfo, tvError;
    protected FloatButton fbMouseMode;
    protected FloatPopupWin fpwError;

    protected CustomLayoutUtil customLayoutUtil;
    protected VirtualKeyboardController virtualKeyboardController;

    protected JySurfaceView svVideoRender;
    protected SurfaceView svRenderLegacy;

    /**
     * 是否显示模拟鼠标，及远端下发的鼠标光标图标
     */
    protected boolean isShowMouseIcon = true;
    protected Bitmap bmpMouseIcon;

    protected void initDialog() {
        loadGameDialog = LoadingDialog.build(this);
        loadGameDialog.setHint(getString(R.string.main_game_connecting));

        // 设置
        gameSettingDialog = rtGameSettingDialog2.build(this, new rtGameSettingDialog2.OnGameSettingListener() {

            @Override
            public void onBtnAlpha(int alpha) {
                flyLayoutContainer.setAlpha(1f - (float) alpha / 100f);
            }

            @Override
            public void onFaceScale(String selectName) {
                svVideoRender.jySetScaleType(BaseUtil.equalsIgnoreCase(selectName, "full")
                        ? JySurfaceView.ScaleType.ASPECT_FULL_SCREEN : JySurfaceView.ScaleType.ASPECT_FIT);
            }

            @Override
            public void onShowRightJoyStick(boolean show) {
                LogUtil.d("onHideRightJoyStick:" + show);
                RtConstants.rightJoyStick = show;
                customLayoutUtil.showGamepadRightJoystick(show);
            }
        });
    }

    protected void initMenu() {
        programChoiceDialog = ProgramChoiceDialog2.build(this, new ProgramChoiceDialog2.OnProgramChoiceListener() {
            @Override
            public void onProgramChoice(CustomLayoutBean.Program program) {
                currProgram = program;
                isShowMouseIcon = !program.isGamePad();
                showOrHideMouseIcon(isShowMouseIcon);
                customLayoutUtil.loadCustomLayout(false, program);
            }

            @Override
            public void onProgramOperate(int operate) {
                switch (operate) {
                    case 0:
                        editLayout(null, true);
                        break;
                    case 1:
                        editLayout(null, false);
                        break;
                    case 2:
                        editLayout(currProgram, currProgram.isGamePad());
                        break;
                }
            }
        });
        dmvDownMenu.setOnMenuClickListener((view, position) -> {
            switch (position) {
                case 0:
                    programChoiceDialog.show();
                    break;
                case 1:
                    if (currProgram != null) {
                        editLayout(currProgram, currProgram.isGamePad());
                    }
                    break;
                case 2:
                    virtualKeyboardController.toggle();
                    break;
                case 3:
                    RtWhaleCloud.getInstance().stopGame(this);
                    break;
                default:
                    break;
            }
        });
        dmvGameSetting.setOnMenuClickListener((view, position) -> {
            switch (position) {
                case 0:
                    flyLayoutContainer.setVisibility(flyLayoutContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    showOrHideMouseIcon(isShowMouseIcon);
                    break;
                case 1:
                    isShowMouseIcon = false;
                    currProgram = customLayoutUtil.generateDefLayout(false, true);  // 手柄界面
                    showOrHideMouseIcon(false);
                    break;
                case 2:
                    isShowMouseIcon = true;
                    currProgram = customLayoutUtil.generateDefLayout(false, false); // 键鼠界面
                    showOrHideMouseIcon(true);
                    break;
                case 3:
                    RtWhaleCloud.getInstance().sendGetSupportInfo();
                    dmvGameSetting.switched(false);
                    gameSettingDialog.show();
                    break;
                case 4:
                    RtWhaleCloud.getInstance().stopGame(this);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * 打开布局编辑页(新建或编辑)，保存后在 onActivityResult 里加载
     */
    private void editLayout(CustomLayoutBean.Program program, boolean gamePad) {
        Intent intent = new Intent();
        intent.putExtra("isEdit", program != null);
        if (program != null) {
            intent.putExtra("editProgram", program);
        }
        intent.setClass(this, gamePad ? CustomGamePadLayoutActivity.class : CustomKeyMouseLayoutActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * 返回键：确认后结束会话(界面随 onStopGame 关闭)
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

    protected void showOrHideMouseIcon(boolean visible) {
        // 可在串流回调里调用：切到主线程执行。手柄布局、控件隐藏或没有光标图标时不显示模拟鼠标
        MainHandler.getInstance().post(() -> {
            boolean gamePad = currProgram != null && currProgram.isGamePad();
            fbMouseMode.setVisibility(gamePad ? View.GONE : View.VISIBLE);
            if (gamePad || flyLayoutContainer.getVisibility() == View.GONE || !visible || bmpMouseIcon == null) {
                ivMouseIcon.setVisibility(View.GONE);
            } else {
                ivMouseIcon.setImageBitmap(bmpMouseIcon);
                ivMouseIcon.setVisibility(View.VISIBLE);
            }
        });
    }
}
