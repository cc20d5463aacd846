package com.briteto.roamtool.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * One repeating timer on the main thread. interval replaces the running one; cancel stops it,
 * also from inside its own callback.
 */
public class RxTimerTool {
    private static volatile RxTimerTool instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable task;

    public interface IRxNext {
        void doNext(long number);
    }

    private RxTimerTool() {
    }

    public static RxTimerTool getInstance() {
        if (instance == null) {
            synchronized (RxTimerTool.class) {
                if (instance == null) {
                    instance = new RxTimerTool();
                }
            }
        }
        return instance;
    }

    /**
     * Calls next every milliseconds ms, the first time after one period, with the count of earlier
     * calls (0, 1, 2 ...).
     */
    public void interval(long milliseconds, IRxNext next) {
        cancel();
        task = new Runnable() {
            long number;

            @Override
            public void run() {
                next.doNext(number++);
                if (task == this) {
                    handler.postDelayed(this, milliseconds);
                }
            }
        };
        handler.postDelayed(task, milliseconds);
    }

    public void cancel() {
        if (task != null) {
            handler.removeCallbacks(task);
            task = null;
        }
    }
}
