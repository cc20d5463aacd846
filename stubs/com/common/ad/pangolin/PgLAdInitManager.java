package com.common.ad.pangolin;

import android.app.Activity;
import android.content.Context;

import com.miretix.util.LogUtil;

/**
 * Stand-in for the app's wrapper of the Pangle (Pangolin) ad SDK, which no registry here serves:
 * initialising it reaches no ad network, and no ad is ever shown.
 */
public class PgLAdInitManager {
    private static boolean inited;

    public static void init(Context context) {
        if (!inited) {
            inited = true;
            LogUtil.d("PgLAdInitManager.init: no ad network here");
        }
    }

    /**
     * Shows the splash ad over the activity and calls onDone when it is over: with no ad network
     * here no ad is shown, so onDone runs at once.
     */
    public static void showSplash(Activity activity, Runnable onDone) {
        LogUtil.d("PgLAdInitManager.showSplash: no splash ad here");
        onDone.run();
    }
}
