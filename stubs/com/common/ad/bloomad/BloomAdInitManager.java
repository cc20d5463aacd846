package com.common.ad.bloomad;

import android.content.Context;

import com.miretix.util.LogUtil;

/**
 * Stand-in for the app's wrapper of the Bloom ad SDK, which no registry here serves:
 * initialising it reaches no ad network, and no ad is ever shown.
 */
public class BloomAdInitManager {
    private static boolean inited;

    public static void init(Context context) {
        if (!inited) {
            inited = true;
            LogUtil.d("BloomAdInitManager.init: no ad network here");
        }
    }
}
