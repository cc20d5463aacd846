/*
 * Shows a lighter variant of the settings dialog. It loads the same settings page in a plain
 * WebView inset from the screen edges, with no JavaScript bridge. initUI replaces the user agent,
 * sets storage paths and the WebView and Chrome clients, then posts the first load.
 * shouldOverrideUrlLoading rewrites each navigation with the channel, copies cookies through
 * syncCookie and loads http-style links itself, while getFilesPath chooses the storage root used
 * for the database and geolocation paths.
 */
package com.briteto.roamtool.rt.dialog;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miretix.chrome.ChromeWebView;
import com.miretix.dialog.ViewDialog;
import com.miretix.util.BaseUtil;
import com.miretix.util.ScreenUtil;
import com.miretix.util.UrlUtils;
import com.miretix.widget.RoundProgressBar;
import com.briteto.roamtool.R;
import com.briteto.roamtool.rt.CloudGameConfig;
import com.briteto.roamtool.ui.App;
import com.briteto.roamtool.utils.ChannelUtil;

import java.io.File;
import java.util.Locale;

/**
 * 游戏设置Dialog
 *
 */
public class RtGameWebSettingDialog extends ViewDialog implements View.OnClickListener {
    private OnGameWebSettingListener onGameWebSettingListener;

    /**
     * initUI runs before the window is sized. The dialog then keeps 80 dp clear on the left and
     * right and 50 dp on the top and bottom, and a dim amount of 0 leaves the screen behind it
     * undarkened.
     */
    private RtGameWebSettingDialog(Activity context, View view, OnGameWebSettingListener onGameWebSettingListener) {
        super(context, view);
        this.onGameWebSettingListener = onGameWebSettingListener;
        initUI(context, view);

        int horizontal = ScreenUtil.dip2px(context, 80.0f);
        int vertical = ScreenUtil.dip2px(context, 50.0f);
        setBgTransparent()//背景透明
        .setFixedBothSideSpace(horizontal, vertical);

        window.setDimAmount(0.0f);
    }

    private void initUI(final Activity activity, View view) {

        WebView webView = view.findViewById(R.id.web_setting);
        RoundProgressBar mRpbMain = view.findViewById(R.id.rpb_main);

        mRpbMain.setProgress(0);
        // This setting is static, so in debuggable builds it enables remote debugging for every
        // WebView in the process, not just this one.
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebSettings settings = webView.getSettings();
        Integer version = 1001041;
        String channelFlag = "ChannelKey/" + ChannelUtil.getChannel(getContext());
        Locale locale = Locale.getDefault();
        String uaFlag = String.format(locale,
                "Language/%s PlayHub/Android/%s %s %s SettingPage",
                App.lang, version, "1.1.41", channelFlag);
        Log.i("logs", "uaFlag====" + uaFlag);
        // Replaces the default user agent outright instead of appending to it, so the page sees
        // only the language, version and channel fields.
        settings.setUserAgentString(uaFlag);
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);//支持内容重新排版
        settings.setSupportZoom(false);          //不支持缩放
        settings.setBuiltInZoomControls(false);  //关闭内置的缩放控件
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(false);   //多窗口
        // The database and geolocation paths are subfolders named by type under the directory
        // getFilesPath picks.
        settings.setDatabasePath(getFilesPath(activity, "databases"));  //数据库路径
        settings.setDomStorageEnabled(true);  //DOM存储API
        settings.setJavaScriptEnabled(true);  //启用js
        settings.setGeolocationEnabled(true);  //启用地理定位
        settings.setGeolocationDatabasePath(getFilesPath(activity, "geoLocation"));

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("logs", "shouldOverrideUrlLoading url====" + url);
                String channelUrl = UrlUtils.addChannelToFragment(url);
                RtGameWebSettingDialog.syncCookie(activity, channelUrl);
                if (url.startsWith("https") || url.startsWith("http") || url.startsWith("www")) {
                    view.loadUrl(channelUrl);
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mRpbMain.setProgress(newProgress);
                if (newProgress == 0)
                    mRpbMain.setVisibility(View.VISIBLE);
                else if (newProgress == 100) {
                    mRpbMain.setVisibility(View.GONE);
                }

                super.onProgressChanged(view, newProgress);
            }
        });

        // Forces software rendering for this WebView instead of hardware layers.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.post(() -> {
            // Network images are unblocked before the first load. The record id is read when the
            // runnable runs.
            settings.setBlockNetworkImage(false);
            String url = "https://www.playhub.example/wap/dist/#/contant/appviewset/viewindex?record_id=" + CloudGameConfig.record_id;
            webView.loadUrl(url);
        });

    }

    /**
     * Returns true only when the cookie manager ends up holding a non-empty cookie for the URL. It
     * uses the WebView's own cookie first and falls back to ChromeWebView.getCookie; if both are
     * empty, it returns false without writing anything.
     */
    public static boolean syncCookie(Activity activity, String url) {
        CookieSyncManager.createInstance(activity);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String cookieStr = cookieManager.getCookie(url);
        if (BaseUtil.isEmptyStr(cookieStr)) {
            cookieStr = ChromeWebView.getCookie(url, activity);
        }
        if (BaseUtil.isEmpty(cookieStr)) return false;
        cookieManager.setCookie(url, cookieStr);
        CookieSyncManager.getInstance().sync();
        return !BaseUtil.isEmpty(cookieManager.getCookie(url));
    }

    /**
     * External files are used when media is mounted or the external storage is not removable;
     * otherwise internal files are used. For example, type "databases" becomes the chosen root
     * plus "/databases".
     */
    public  String getFilesPath(Context context, String type) {
        String filePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            //外部储存可用
            filePath = context.getExternalFilesDir(null).getPath();
        } else {
            //外部储存不可用
            filePath = context.getFilesDir().getPath();
        }
        return filePath + File.separator + type;
    }

    public static RtGameWebSettingDialog build(Activity context, OnGameWebSettingListener onGameWebSettingListener) {
        // Inflates the layout initUI expects, then passes it to the private constructor.
        View view = View.inflate(context, R.layout.dialog_rt_game_web_setting, null);
        return new RtGameWebSettingDialog(context, view, onGameWebSettingListener);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_exit_setting) {
            onBackPressed();
        } else if (v.getId() == R.id.tv_close_game) {
            // Both ids close the dialog through back handling. Close-game also injects a back
            // key-down 200 ms later from a worker thread, because sendKeySync cannot run on the
            // main thread.
            onBackPressed();
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                    //模拟返回事件
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeySync(new android.view.KeyEvent(KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Declares only the scale, right-stick and alpha callbacks, a narrower set than the other
     * dialog's listener.
     */
    public interface OnGameWebSettingListener {
        //界面比例
        void onFaceScale(String scale);

        //显示/隐藏右侧摇杆
        void onShowRightJoyStick(boolean show);

        //修改虚拟按键透明度
        void onBtnAlpha(int btnAlpha);
    }

}
