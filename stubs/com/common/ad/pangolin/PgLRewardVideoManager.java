package com.common.ad.pangolin;

import android.content.Context;

import com.miretix.util.LogUtil;

/**
 * Stand-in for the app's reward-video manager over the Pangle (Pangolin) ad SDK, which no registry here
 * serves: get() makes the one manager, which preloads nothing; no ad network is reached and no
 * ad is shown.
 */
public class PgLRewardVideoManager {
    private static PgLRewardVideoManager instance;

    private PgLRewardVideoManager() {
    }

    public static synchronized PgLRewardVideoManager get(Context context) {
        if (instance == null) {
            instance = new PgLRewardVideoManager();
            LogUtil.d("PgLRewardVideoManager: no reward-video ad to preload here");
        }
        return instance;
    }
}
