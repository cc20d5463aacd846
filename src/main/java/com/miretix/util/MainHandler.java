/*
 * Lazily creates one Handler bound to the main Looper, so tasks posted through getInstance run on
 * the UI thread. Double-checked locking on the volatile field stops concurrent first calls from
 * creating two instances.
 */
package com.miretix.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程Handler单例，post/postDelayed的任务都在主线程执行
 */
public class MainHandler extends Handler {
    private static volatile MainHandler instance;

    private MainHandler() {
        super(Looper.getMainLooper());
    }

    public static MainHandler getInstance() {
        if (instance == null) {
            synchronized (MainHandler.class) {
                if (instance == null) {
                    instance = new MainHandler();
                }
            }
        }
        return instance;
    }
}
