package com.common.ad.pangolin;

import android.content.Context;

import com.miretix.util.LogUtil;

/**
 * Stand-in for the app's interstitial manager over the Pangle (Pangolin) ad SDK, which no registry here
 * serves: get() makes the one manager, which preloads nothing; no ad network is reached and no
 * ad is shown.
 */
public class PgLInteractionExpressManager {
    private static PgLInteractionExpressManager instance;

    private PgLInteractionExpressManager() {
    }

    public static synchronized PgLInteractionExpressManager get(Context context) {
        if (instance == null) {
            instance = new PgLInteractionExpressManager();
            LogUtil.d("PgLInteractionExpressManager: no interstitial ad to preload here");
        }
        return instance;
    }
}
