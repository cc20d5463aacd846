/*
 * Turns a PlayInfo into an Intent for one of three screens and starts it. Each PlayInfo
 * constructor fills just the fields its launcher reads: icon and scId for cloudGame; url, gameKey
 * and scId for h5Game; gameKey for emulator. The remaining fields keep null, 0 or false.
 * handle_custom_id is set only through its setter and is 0 otherwise.
 */
package com.briteto.roamtool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.briteto.jyengine.JyConfig;
import com.briteto.roamtool.rt.CloudGameActivity;
import com.briteto.roamtool.ui.H5GameActivity;
import com.seleuco.mame4droid.MAME4droid;

/**
 * Starts a game once its ticket is in hand: the cloud-game screen, an unpacked H5 game in its web
 * screen, or the emulator with its ROM.
 */
public class Play {

    /**
     * The enum mode travels as a Serializable extra, so it is read back as a Serializable on the
     * other side.
     */
    public static void cloudGame(Activity activity, JyConfig.START_GAME_MODE mode, PlayInfo playInfo, boolean enableRestart) {
        Intent intent = new Intent(activity, CloudGameActivity.class);
        intent.putExtra("scId", playInfo.scId);
        intent.putExtra("enable_restart", enableRestart);
        intent.putExtra("handle_custom_id", playInfo.handle_custom_id);
        intent.putExtra("start_game_mode", mode);
        intent.putExtra("showAd", playInfo.showAd);
        intent.putExtra("gameIcon", playInfo.gameIcon);
        activity.startActivity(intent);
    }

    /**
     * Opens the game's local index page (a file: URL) in its web screen.
     */
    public static void h5Game(Activity activity, PlayInfo playInfo) {
        Intent intent = new Intent(activity, H5GameActivity.class);
        intent.putExtra("loadUrl", playInfo.url);
        intent.putExtra("scId", playInfo.scId);
        intent.putExtra("game_key", playInfo.gameKey);
        intent.putExtra("showAd", playInfo.showAd);
        activity.startActivity(intent);
    }

    /**
     * Starts the emulator with the game whose ROM (roms/&lt;game_key&gt;.zip) has been downloaded.
     */
    public static void emulator(Context context, PlayInfo playInfo) {
        Intent intent = new Intent(context, MAME4droid.class);
        intent.putExtra("game_key", playInfo.gameKey);
        intent.putExtra("showAd", playInfo.showAd);
        // A start from a non-activity context, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK, which Android otherwise rejects.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The fields are private and read only by Play's launchers, through the outer class's access
     * to them.
     */
    public static class PlayInfo {
        private String gameIcon;
        private String url;
        private String gameKey;
        private int scId;
        private boolean showAd;
        /**
         * The layout id for the cloud screen; only cloudGame reads it.
         */
        private int handle_custom_id;

        public PlayInfo(String gameIcon, int scId, boolean showAd) {
            this.gameIcon = gameIcon;
            this.scId = scId;
            this.showAd = showAd;
        }

        public PlayInfo(String url, String gameKey, int scId, boolean showAd) {
            this.url = url;
            this.gameKey = gameKey;
            this.scId = scId;
            this.showAd = showAd;
        }

        public PlayInfo(String gameKey, boolean showAd) {
            this.gameKey = gameKey;
            this.showAd = showAd;
        }

        public void setHandle_custom_id(int handle_custom_id) {
            this.handle_custom_id = handle_custom_id;
        }
    }
}
