/*
 * Shows a full-screen ad through PgLFullScreenManager and, when its close callback runs, finishes
 * with RESULT_OK and no closing animation.
 */
package com.briteto.roamtool.ui;

import android.app.Activity;
import android.os.Bundle;

import com.common.ad.pangolin.PgLFullScreenManager;

/**
 * 全屏广告页：广告关闭后以 RESULT_OK 结束(调用方 requestCode 10001)
 */
public class FullAdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PgLFullScreenManager.get(getApplicationContext()).show(this, () -> {
            setResult(RESULT_OK);
            finish();
            // Zero for both animations drops the exit transition.
            overridePendingTransition(0, 0);
        });
    }
}
