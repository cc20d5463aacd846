package com.common.ad.pangolin;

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
}
