/*
 * Manages a floating confirmation panel, with a hint text and two configurable buttons, that is
 * added straight to a WindowManager. create returns one process-wide instance, so the first
 * Application passed in wins. Callers set the texts, button visibility and the static listener,
 * then call show and hide with their own WindowManager and layout parameters. show starts a
 * 30-second timer that reports onTimeUpCancel unless a button press cancels it first. Neither the
 * buttons nor the timeout remove the panel, so callers must call hide.
 */
package com.briteto.roamtool.rt.dialog;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.miretix.util.LogUtil;
import com.briteto.roamtool.R;

import java.util.Timer;
import java.util.TimerTask;

public class QueDialog implements View.OnClickListener, View.OnTouchListener {

    private ConstraintLayout mLayout;
    private Application mContext;

    private Button leftBtn, rightBtn;
    private TextView tvHint;
    private Timer timeoutTimer;
    private TimeOutTask timeoutTask;

    private static QueDialog mDialog;
    private static OnClickListener listener;

    /**
     * Guards addView and removeView, so repeated show or hide calls never add the same view twice
     * or remove one that is not attached.
     */
    boolean isShow = false;

    public static interface OnClickListener {
        public void onRight();

        public void onLeft();

        public void onTimeUpCancel();
    }

    private QueDialog(Application context) {

        mContext = context;
        mLayout = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.dialog_float, null);
        leftBtn = mLayout.findViewById(R.id.btn_left);
        rightBtn = mLayout.findViewById(R.id.btn_right);
        tvHint = mLayout.findViewById(R.id.tv_hint);
        leftBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);

    }

    /**
     * Later calls return the existing instance and ignore their argument.
     */
    public static QueDialog create(Application context) {
        if (mDialog == null) {
            synchronized (QueDialog.class) {
                if (mDialog == null) {
                    mDialog = new QueDialog(context);
                }
            }
        }
        return mDialog;
    }

    /**
     * 处理超时
     */
    private class TimeOutTask extends TimerTask {
        /**
         * Runs on the Timer thread: it stops the timer but leaves the panel attached, so the
         * listener must hide the panel and move any view work to the main thread.
         */
        public void run() {
            LogUtil.d("超时退出对话框" + listener);
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            timeoutTimer = null;
            if (listener != null) {
                listener.onTimeUpCancel();
            }

        }
    }

    @Override
    public void onClick(View view) {

        LogUtil.d("onclick:" + view.getTag());

        // Either button stops both the timer and the task before notifying, so onTimeUpCancel does
        // not follow a button choice.
        if (view.getId() == R.id.btn_left) {

            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }

            if (timeoutTask != null) {
                timeoutTask.cancel();
            }
            if (listener != null) {
                listener.onLeft();
            }
        } else if (view.getId() == R.id.btn_right) {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();

            }

            if (timeoutTask != null) {
                timeoutTask.cancel();
            }

            if (listener != null) {
                listener.onRight();
            }
        }

    }

    public void setListener(OnClickListener lis) {
        LogUtil.d("listener:" + lis);
        listener = lis;
    }

    public void setLeftBtnText(String text) {
        leftBtn.setText(text);
    }

    public void setRightBtnText(String text) {
        rightBtn.setText(text);
    }

    public void setHintText(String text) {
        tvHint.setText(text);
    }

    /**
     * Uses INVISIBLE rather than GONE, so a hidden button still takes up its space in the layout.
     */
    public void setLeftBtnVisiable(boolean b) {
        if (b) leftBtn.setVisibility(View.VISIBLE);
        else leftBtn.setVisibility(View.INVISIBLE);
    }

    public void setRightBtnVisiable(boolean b) {
        if (b) rightBtn.setVisibility(View.VISIBLE);
        else rightBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * Must be given the same WindowManager that was passed to show, because the view is removed
     * from that manager.
     */
    public void hide(WindowManager mWindowManager) {
        if (isShow == true) {
            isShow = false;
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            if (timeoutTask != null) {
                timeoutTask.cancel();
            }
            mWindowManager.removeView(mLayout);
        }
    }

    public void show(WindowManager mWindowManager, ViewGroup.LayoutParams params) {

        if (isShow == false) {
            mWindowManager.addView(mLayout, params);
            // The whole panel also forwards clicks here, but onClick reacts only to the two button
            // ids.
            mLayout.setOnClickListener(this);
            isShow = true;

            // Any earlier timer is stopped before a new one starts, so each show gets a fresh
            // 30-second window. The 1 ms period never repeats, because the task cancels its timer
            // on its first run.
            if (null != timeoutTimer) {
                timeoutTimer.cancel();
            }

            if (null != timeoutTask) {
                timeoutTask.cancel();
            }
            //启动定时器
            timeoutTimer = new Timer();
            timeoutTask = new TimeOutTask();
            timeoutTimer.schedule(timeoutTask, 1000 * 30, 1);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so normal click handling still runs.
        return false;
    }
}
