/*
 * Shows a splash ad through PgLAdInitManager and, once the ad's callback runs, finishes this
 * screen with no closing animation.
 */
package com.briteto.roamtool.ui;

import android.app.Activity;
import android.os.Bundle;

import com.common.ad.pangolin.PgLAdInitManager;

/**
 * 开屏广告页：广告结束后关闭，回到首页
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PgLAdInitManager.showSplash(this, () -> {
            finish();
            overridePendingTransition(0, 0);
        });
    }
}
