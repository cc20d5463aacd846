package com.common.ad.pangolin;

import android.content.Context;

import com.miretix.util.LogUtil;

/**
 * Stand-in for the app's full-screen manager over the Pangle (Pangolin) ad SDK, which no registry here
 * serves: get() makes the one manager, which preloads nothing; no ad network is reached and no
 * ad is shown.
 */
public class PgLFullScreenManager {
    private static PgLFullScreenManager instance;

    private PgLFullScreenManager() {
    }

    public static synchronized PgLFullScreenManager get(Context context) {
        if (instance == null) {
            instance = new PgLFullScreenManager();
            LogUtil.d("PgLFullScreenManager: no full-screen ad to preload here");
        }
        return instance;
    }
}
