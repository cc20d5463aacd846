/*
 * Adds an on-screen virtual keyboard over an activity and forwards its key touches to WhaleCloud.
 * The constructor inflates the layout, hides it and adds it full-screen over the activity's
 * content; toggle then shows or hides it. Each press or release updates btnStateList, the list of
 * keys currently held, and the whole list is sent to WhaleCloud after each change.
 */
package com.briteto.roamtool.rt.handler;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.briteto.jyengine.WhaleCloud;
import com.briteto.roamtool.R;
import com.briteto.roamtool.ui.widget.VirtualKeyboardView;

import java.util.ArrayList;

public class cgVirtualKeyboardController {


    private boolean isShow;
    private final View keyboardView;
    private final VirtualKeyboardView vkv;
    /**
     * Keys held down, newest first. An ACTION_UP entry appears in it only briefly, while a release
     * is being sent.
     */
    private ArrayList<KeyEvent> btnStateList = new ArrayList<>();


    public cgVirtualKeyboardController(AppCompatActivity activity) {
        // 创建键盘view
        keyboardView = LayoutInflater.from(activity).inflate(R.layout.layout_virtual_key_board, null);
        // 设置键盘不显示
        keyboardView.setVisibility(View.GONE);
        vkv = keyboardView.findViewById(R.id.vkv);

        // Every key touch is passed on, with its MotionEvent and its keycode, to
        // sendKeyboardCommandNew.
        vkv.setOnVirtualKeyboardListener((view, keycode, event) -> {
            sendKeyboardCommandNew(event, keycode);
            return false;
        });
        // 添加键盘view到主界面
        activity.addContentView(keyboardView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));
    }

    /**
     * Example: pressing A and then B gives [B down, A down]. Releasing A sends [A up, B down] and
     * then drops the A up, leaving [B down]. Only the first entry with the keycode is replaced, so
     * a key pressed twice needs two releases. A release with no held entry sends the list
     * unchanged. Other actions, such as ACTION_MOVE, send nothing.
     */
    private void sendKeyboardCommandNew(MotionEvent event, int keycode) {
        if ( event.getAction() == MotionEvent.ACTION_DOWN) {
            KeyEvent event1 = new KeyEvent(KeyEvent.ACTION_DOWN, keycode);
            btnStateList.add(0, event1);
            WhaleCloud.getInstance().sendKeyBoardStatus(btnStateList);
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            KeyEvent event1 = new KeyEvent(KeyEvent.ACTION_UP, keycode);
            for (int i = 0;i < btnStateList.size();i ++) {
                if (keycode == btnStateList.get(i).getKeyCode()) {
                    btnStateList.remove(i);
                    btnStateList.add(0, event1);
                    break;
                }
            }

            WhaleCloud.getInstance().sendKeyBoardStatus(btnStateList);
            // Removes the same object added above, so the list again holds only keys still down.
            btnStateList.remove(event1);

        }
    }

    /**
     * Sets the state directly instead of flipping it.
     */
    public void toggle(boolean isShow) {
        this.isShow = isShow;
        showViewControl();
    }

    /**
     * 显示/隐藏键盘
     */
    public void toggle() {
        // 更改为相反的状态
        isShow = !isShow;
        showViewControl();
    }

    /**
     * Showing makes both the root view and the inner keyboard view visible. Hiding sets only the
     * root to GONE, which also hides its children.
     */
    private void showViewControl() {
        updateCacheValue(isShow);
        if (isShow) {
            vkv.updateBtnIcon(0);
        }
        // 显示/隐藏键盘
        keyboardView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        if (isShow) {
            vkv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the view's real visibility, not the isShow field.
     */
    public boolean isShow() {
        return keyboardView.getVisibility() == View.VISIBLE;
    }

    public void updateCacheValue(boolean isShow) {
    }

}
