/*
 * Adds a full-screen virtual keyboard layer to an activity and forwards its touch presses to
 * RtWhaleCloud as keyboard commands. Each press or release sends the whole list of held keys,
 * newest first, so the receiver sees every key still down alongside the change. Visibility is
 * switched on the root container, and isShow reads that container's actual visibility.
 */
package com.briteto.roamtool.handler;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.briteto.roamtool.R;
import com.briteto.roamtool.rt2.RtWhaleCloud;
import com.briteto.roamtool.ui.widget.VirtualKeyboardView;

import java.util.ArrayList;

/**
 * 虚拟键盘控制器
 * 负责管理虚拟键盘的显示/隐藏、按键事件处理，并将按键指令发送到云端
 */
public class VirtualKeyboardController {
    private final View keyboardView;               // 虚拟键盘根布局容器
    private final VirtualKeyboardView vkv;         // 虚拟键盘视图实例，实现按键交互
    private boolean isShow;                        // 键盘当前的显示状态
    /**
     * Holds DOWN events for keys currently pressed, most recent at index 0. An UP event sits at
     * the front only while it is being sent.
     */
    private ArrayList<KeyEvent> btnStateList = new ArrayList<>(); // 按键状态列表，用于批量记录按键事件

    /**
     * 构造函数，初始化虚拟键盘
     * @param activity AppCompatActivity：所属Activity，用于布局加载和视图添加
     */
    public VirtualKeyboardController(AppCompatActivity activity) {
        // 初始化虚拟键盘布局
        keyboardView = LayoutInflater.from(activity).inflate(R.layout.layout_virtual_key_board, null);
        keyboardView.setVisibility(View.GONE); // 默认隐藏键盘
        vkv = keyboardView.findViewById(R.id.vkv);

        // 设置虚拟键盘的按键监听，将按键事件转为命令发送
        vkv.setOnVirtualKeyboardListener((v, keyCode, event) -> {
            // Only ACTION_DOWN and ACTION_UP are acted on; moves and cancels are ignored.
            sendKeyboardCommandNew(event, keyCode); // 处理按键按下/抬起事件
            return false;
        });

        // 将键盘布局添加到Activity根视图
        activity.addContentView(keyboardView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * 发送键盘按键事件到云端
     * @param event 触摸事件 MotionEvent：用于判断按下/抬起动作
     * @param keyCode 按键的键码
     */
    private void sendKeyboardCommandNew(MotionEvent event, int keyCode) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 按键按下事件：添加到状态列表并发送
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            // Inserted at the front without checking for an existing entry, so a second DOWN for a
            // held key adds a duplicate.
            btnStateList.add(0, keyEvent);
            RtWhaleCloud.getInstance().sendKeyBoardOrderNew(btnStateList);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // 按键抬起事件：更新状态列表并发送
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
            // Example: pressing A then B gives [B down, A down]. Releasing A sends [A up, B down]
            // and then leaves [B down]. Only the first matching entry is replaced.
            for (int i = 0; i < btnStateList.size(); i++) {
                if (keyCode == btnStateList.get(i).getKeyCode()) {
                    btnStateList.remove(i);
                    btnStateList.add(0, keyEvent);
                    break;
                }
            }
            RtWhaleCloud.getInstance().sendKeyBoardOrderNew(btnStateList);
            // 发送后移除该按键事件，避免重复
            btnStateList.remove(keyEvent);
        }
    }

    /**
     * 切换虚拟键盘的显示/隐藏状态
     * @param isShow boolean：目标显示状态：true=显示，false=隐藏
     */
    public void toggle(boolean isShow) {
        this.isShow = isShow;
        // 显示键盘时重置按键图标为默认状态
        if (isShow) vkv.updateBtnIcon(0);
        keyboardView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        if (isShow) vkv.setVisibility(View.VISIBLE);
    }

    /**
     * 切换虚拟键盘的显示/隐藏状态（无参数版本）
     */
    public void toggle() {
        // Flips the stored flag rather than reading the current visibility.
        isShow = !isShow;
        if (isShow) vkv.updateBtnIcon(0);
        keyboardView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        if (isShow) vkv.setVisibility(View.VISIBLE);
    }

    /**
     * 获取虚拟键盘当前是否显示
     * @return 显示状态：true=显示，false=隐藏
     */
    public boolean isShow() {
        // Reads the container's real visibility instead of the isShow field, so it stays correct
        // even if the visibility was changed elsewhere.
        return keyboardView.getVisibility() == View.VISIBLE;
    }
}
