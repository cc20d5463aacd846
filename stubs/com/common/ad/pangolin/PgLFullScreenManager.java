package com.common.ad.pangolin;

import android.app.Activity;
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

    /**
     * Shows the full-screen ad over the activity and calls onClose when it is closed: with no ad
     * network here no ad is shown, so onClose runs at once.
     */
    public void show(Activity activity, Runnable onClose) {
        LogUtil.d("PgLFullScreenManager.show: no full-screen ad here");
        onClose.run();
    }
}
