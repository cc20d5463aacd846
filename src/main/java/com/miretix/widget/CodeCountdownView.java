/*
 * A text view that works as a "send code" button: a touch starts a countdown shown through a
 * format string, and when it ends the end hint is shown. The start time goes into the default
 * SharedPreferences under a key built from the view's tag, and onFinishInflate reads it back so a
 * countdown still running resumes after the view is rebuilt. A java.util.Timer ticks on a
 * background thread, and each tick is posted to the UI thread, where the text, remainingSeconds
 * and flag are changed. flag is true while idle and is the only gate on starting a new countdown.
 */
package com.miretix.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.miretix.library.R;

import java.util.Timer;
import java.util.TimerTask;

public class CodeCountdownView extends AppCompatTextView {

    private int totalTime; //总时间s
    private int period = 1; //每次间隔时间period
    private int remainingSeconds = 0;
    private String initHint = "发送验证码";
    private String countdownHint = "验证码(%d)s";
    private String endHint = "重新发送";
    private OnCountdownListener listener;
    /**
     * True while no countdown is running, which lets a touch start one; set false on each tick and
     * true again when the count reaches zero.
     */
    private boolean flag = true;

    public CodeCountdownView(Context context) {
        super(context);
        this.context = context;
    }

    private Context context;

    public interface OnCountdownListener {
        void onCountdownListener(MotionEvent event, View v);

        boolean enabledCondition();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        long current = System.currentTimeMillis();
        long startTime = sharedPreferences.getLong(this.getTag() + ".CountdownView.startTime", current);
        // Elapsed time is truncated to whole seconds; with totalTime 60, a start 25 s ago gives 35
        // and resumes, while a start 70 s ago gives -10 and resets. With no stored key, the
        // default of now gives 60, which is not below totalTime and so also resets.
        int time = (int) (totalTime - (current - startTime) / 1000);
        // 上次倒计时尚未结束时继续倒计时
        if (time > 0 && time < totalTime) {
            remainingSeconds = time;
            this.setText(String.format(countdownHint, time));
            this.startCountdown();
        } else {
            remainingSeconds = totalTime;
            flag = true;
        }
    }

    /**
     * Only this constructor reads the XML attributes; totalTime defaults to 60 s and period to 1
     * s.
     */
    public CodeCountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CodeCountdownView);
        totalTime = a.getInt(R.styleable.CodeCountdownView_totalTime, 60);
        remainingSeconds = totalTime;
        period = a.getInt(R.styleable.CodeCountdownView_period, 1);
        initHint = TextUtils.isEmpty(a.getString(R.styleable.CodeCountdownView_initHint)) ? initHint : a.getString(R.styleable.CodeCountdownView_initHint);
        countdownHint = TextUtils.isEmpty(a.getString(R.styleable.CodeCountdownView_startHint)) ? countdownHint : a.getString(R.styleable.CodeCountdownView_startHint);
        endHint = TextUtils.isEmpty(a.getString(R.styleable.CodeCountdownView_endHint)) ? endHint : a.getString(R.styleable.CodeCountdownView_endHint);
        a.recycle();
        this.setText(initHint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN starts a countdown, and only when idle and the listener allows it; the
        // start time is stored before the timer starts so a rebuilt view can resume.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (flag) {
                if (listener != null && listener.enabledCondition()) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
                    editor.putLong(this.getTag() + ".CountdownView.startTime", System.currentTimeMillis());
                    editor.apply();
                    remainingSeconds = totalTime;
                    startCountdown();
                    listener.onCountdownListener(event, this);
                }
            }
        }
        // Passing the event to super keeps normal click and press handling.
        return super.onTouchEvent(event);
    }

    /**
     * 设置倒计时监听事件
     *
     * @param listener 倒计时监听
     */
    public void setOnCountdownListener(OnCountdownListener listener) {
        this.listener = listener;
    }

    private Timer timer;

    private boolean countdownPaused;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (countdownPaused) {
            countdownPaused = false;
            startCountdown();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            countdownPaused = true;
        }
        super.onDetachedFromWindow();
    }

    private void startCountdown() {
        // An existing timer means a countdown is already running, so no second one is started.
        if (this.timer != null) return;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Each tick shows the current value and then decrements it, so 60 shows 60
                        // down to 1 and the 61st tick shows endHint; clearing timer lets a later
                        // touch start again.
                        if (remainingSeconds <= 0) {
                            if (timer != null) timer.cancel();
                            timer = null;
                            CodeCountdownView.this.setText(endHint);
                            flag = true;
                        } else {
                            CodeCountdownView.this.setText(String.format(countdownHint, remainingSeconds));
                            flag = false;
                            --remainingSeconds;
                        }
                    }
                });
            }
        }, 0, period * 1000);
    }

}
