/*
 * Wraps a CountDownTimer that ticks once a second behind abstract callbacks that subclasses
 * implement. start and stop share the timer field, which also serves as the running flag.
 */
package com.miretix.util;

import android.os.CountDownTimer;

public abstract class CountdownUtil {
    private CountDownTimer timer;

    public abstract void onTick(long millisUntilFinished);
    public abstract void onFinish();

    /**
     * 开始计时
     *
     * @param totalTime   计时时长 (单位：毫秒)
     */
    public final void start(long totalTime) {
        // A second start while a timer runs is ignored; call stop first to restart with a new
        // duration.
        if (timer != null) {
            return;
        }

        timer = new CountDownTimer(totalTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                CountdownUtil.this.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // Clearing the timer before the callback lets the onFinish override call start
                // again.
                stop();
                CountdownUtil.this.onFinish();
            }
        };
        timer.start();
    }

    /**
     * 停止计时
     */
    public final void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
