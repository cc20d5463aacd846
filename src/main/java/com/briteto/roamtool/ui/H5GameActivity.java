/*
 * Shows an H5 game page in a ChromeWebView and serves it, through the interactObj bridge, the
 * share data fetched for the game_key extra and control of screen orientation. onLoad registers
 * the bridge, starts the share-data request and loads the page at once, so the page may ask for
 * share data before the reply comes and then gets an empty string.
 */
package com.briteto.roamtool.ui;

import android.content.pm.ActivityInfo;
import android.view.View;

import com.briteto.roamtool.H5GamesPageJavaScriptMethod;
import com.briteto.roamtool.R;
import com.briteto.roamtool.rt.HttpUtils.HttpResultListener;
import com.briteto.roamtool.rt.api.OpenApiRequest;
import com.miretix.chrome.ChromeActivity;
import com.miretix.chrome.ChromeWebView;
import com.miretix.util.LogUtil;

import org.json.JSONObject;

/**
 * The web screen of an unpacked H5 game (extra loadUrl, its index.html): the page's interactObj is an
 * H5GamesPageJavaScriptMethod, which hands it the share data of api/shareData and turns the screen.
 */
public class H5GameActivity extends ChromeActivity implements H5GamesPageJavaScriptMethod.UserOperatingListener {
    private ChromeWebView cwvMain;
    /**
     * volatile because the response callback writes it and the bridge reads it; it stays empty
     * unless a reply with status 200 arrives.
     */
    private volatile String shareData = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected ChromeWebView initView() {
        findViewById(R.id.fly_rpb_main).setVisibility(View.GONE);
        cwvMain = findViewById(R.id.cwv_main);
        return cwvMain;
    }

    @Override
    protected void onLoad() {
        cwvMain.addJavascriptInterface(new H5GamesPageJavaScriptMethod(this), "interactObj");
        OpenApiRequest.requestShareData(getIntent().getStringExtra("game_key"), new HttpResultListener() {
            @Override
            public void onResponse(String body, int code, String msg) {
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    if (jsonObject.optInt("status") == 200) {
                        // A missing data object throws here and ends in the catch, leaving
                        // shareData unchanged.
                        shareData = jsonObject.optJSONObject("data").toString();
                    }
                } catch (Exception e) {
                    LogUtil.e("请求分享数据解析发生异常===" + e.getMessage());
                }
            }

            @Override
            public void onFailure(Exception e) {
                LogUtil.e("请求分享数据失败===" + e.getMessage());
            }
        });
        cwvMain.loadUrlOrHtml(getIntent().getStringExtra("loadUrl"));
    }

    @Override
    public String getShareDataStr() {
        return shareData;
    }

    @Override
    public void setDirection(boolean isPortrait) {
        // true locks portrait, false landscape.
        setRequestedOrientation(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
}
