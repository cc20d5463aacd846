package com.seleuco.mame4droid;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the MAME4droid activity, the arcade emulator program, which no registry here
 * serves and whose native core can't run here: it shows the ROM it was started with (the
 * "game_key" extra, the name under which MameDownLoadUtil saved roms/&lt;game_key&gt;.zip) and
 * reports that it runs: Emulator.isInMAME() and the START_MAME / END_MAME events that the app
 * listens to.
 */
public class MAME4droid extends Activity {
    // keys of the Map<String, Object> events posted on the default EventBus
    public static final String SKIP_AD_PAGE = "skip_ad_page";
    public static final String START_MAME = "start_mame";
    public static final String END_MAME = "end_mame";

    private String rom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rom = getIntent().getStringExtra("game_key");
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(20);
        textView.setText("MAME4droid\nROM: " + (rom != null ? rom : "none") + "\nrunning");
        setContentView(textView);
        Emulator.setInMAME(true);
        post(START_MAME);
    }

    @Override
    protected void onDestroy() {
        Emulator.setInMAME(false);
        post(END_MAME);
        super.onDestroy();
    }

    private void post(String key) {
        Map<String, Object> info = new HashMap<>();
        info.put(key, rom != null ? rom : "");
        EventBus.getDefault().post(info);
    }
}
