/*
 * Shows a two-button confirmation dialog without background dimming that closes itself after 30
 * seconds. build inflates the layout and stores the listener and the new dialog in static fields,
 * and the constructor starts the timeout timer at once. Pressing either button stops the timer,
 * calls onLeft or onRight and cancels the dialog, while expiry calls onTimeUpCancel and cancels
 * it. Each instance keeps the listener it was built with and closes only itself.
 */
package com.briteto.roamtool.rt.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.miretix.dialog.ViewDialog;
import com.miretix.util.LogUtil;
import com.briteto.roamtool.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 自定义dialog
 */
public class CustomDialog extends ViewDialog implements View.OnClickListener {

    private static OnListener onListener;
    private static CustomDialog dialog;

    private Timer timeoutTimer;
    private TimeOutTask timeoutTask;
    private final OnListener listener;

    private CustomDialog(Context context, View contentView) {
        super(context, contentView);
        listener = onListener;
        window.setDimAmount(0.0f);// 背景透明
        attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
        contentView.findViewById(R.id.bt_custom_left).setOnClickListener(this);
        contentView.findViewById(R.id.bt_custom_right).setOnClickListener(this);
        timeoutTimer = new Timer();
        timeoutTask = new TimeOutTask();
        // The first run comes 30 s after construction, not after the dialog is shown. The task
        // cancels its own timer on that first run, so the 1 ms period never repeats it.
        timeoutTimer.schedule(timeoutTask, 1000 * 30, 1);
    }

    public static CustomDialog build(Context context, OnListener mOnListener) {
        onListener = mOnListener;
        View contentView = View.inflate(context, R.layout.dialog_custom, null);
        dialog = new CustomDialog(context, contentView);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Both branches stop the task and the timer first, so a timeout cannot fire onTimeUpCancel
        // after the user has already chosen.
        if (v.getId() == R.id.bt_custom_left) {
            if (!finish()) {
                return;
            }
            listener.onLeft();
            cancel();
        } else if (v.getId() == R.id.bt_custom_right) {
            if (!finish()) {
                return;
            }
            listener.onRight();
            cancel();
        }
    }

    private synchronized boolean finish() {
        if (timeoutTimer == null) {
            return false;
        }
        timeoutTask.cancel();
        timeoutTimer.cancel();
        timeoutTimer = null;
        return true;
    }

    /**
     * 处理超时
     */
    private class TimeOutTask extends TimerTask {
        /**
         * Runs on the Timer's background thread, so onTimeUpCancel is not called on the main
         * thread. It closes the dialog that owns this task.
         */
        public void run() {
            LogUtil.d("超时退出对话框" + listener);
            if (!finish()) {
                return;
            }
            if (listener != null) {
                listener.onTimeUpCancel();
            }
            cancel();
            CustomDialog.this.cancel();
        }
    }

    public interface OnListener {
        void onLeft();

        void onRight();

        void onTimeUpCancel();
    }
}
