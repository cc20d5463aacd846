package com.common.ad.baiduMob;

import android.content.Context;

import com.miretix.util.LogUtil;

/**
 * Stand-in for the app's wrapper of the Baidu Mobads ad SDK, which no registry here serves:
 * initialising it reaches no ad network, and no ad is ever shown.
 */
public class BdMobAdInitManager {
    private static boolean inited;

    public static void init(Context context, boolean debug) {
        if (!inited) {
            inited = true;
            LogUtil.d("BdMobAdInitManager.init: no ad network here, debug=" + debug);
        }
    }
}
