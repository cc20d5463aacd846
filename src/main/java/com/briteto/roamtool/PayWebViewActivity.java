/*
 * Shows a payment page in a WebView and hands off links meant for external payment apps. onCreate
 * reads the "url" extra and builds the views. setupWebView then configures settings, cookies, a
 * tagged user agent, a JS bridge and clients before the first load, which carries Referer and
 * Origin headers. Later page navigations pass through shouldOverrideUrlLoading, which either
 * starts an external intent or reloads the URL with the pay URL as Referer. A static instance
 * field lets the page close the activity through the AndroidPayAPI bridge.
 */
package com.briteto.roamtool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miretix.util.LogUtil;
import com.briteto.roamtool.ui.App;
import com.briteto.roamtool.utils.ChannelUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PayWebViewActivity extends Activity {
    private WebView webView;
    private ProgressBar progressBar;
    private String payUrl;
    /**
     * Most recently created activity; closeWebView reads it, and onDestroy clears it only while it
     * still points at that activity.
     */
    private static PayWebViewActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_pay_webview);

        payUrl = getIntent().getStringExtra("url");
        // Without a URL the activity finishes before initViews and setupWebView run, leaving
        // webView null; onDestroy checks for that.
        if (payUrl == null || payUrl.isEmpty()) {
            LogUtil.e("openPayWebView" + getClass().getSimpleName() + ": 没有接收到有效的支付URL");
            finish();
            return;
        }

        initViews();
        setupWebView();
    }

    private void initViews() {
        webView = findViewById(R.id.pay_webview);
        progressBar = findViewById(R.id.progressBar);

        ImageButton btnBack = findViewById(R.id.btn_back);
        if (btnBack != null) {
            // The on-screen back button closes the whole activity, unlike the system back key,
            // which first walks WebView history.
            btnBack.setOnClickListener(v -> finish());
        }

        TextView tvTitle = findViewById(R.id.tv_title);
        if (tvTitle != null) {
            tvTitle.setText(getResources().getString(R.string.payment_title));
        }
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        // Third-party cookie acceptance is a per-WebView setting held by CookieManager, separate
        // from the WebSettings object above.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        Locale locale = Locale.getDefault();
        String userAgentInfo = " Language/%s RaccoonGame/Android/%s %s %s PayWebView";
        String versionCode = String.valueOf(1001041);
        String channelKey = "ChannelKey/" + ChannelUtil.getChannel(this);
        // Fills the four %s in order. For example, lang "en" and channel "gp" give " Language/en
        // .../Android/1001041 1.1.41 ChannelKey/gp PayWebView", which is appended after the
        // default agent string, leaving the stock agent in front.
        String uaFlag = String.format(locale, userAgentInfo, App.lang, versionCode, "1.1.41", channelKey);
        LogUtil.d("PayWebView uaFlag:" + uaFlag);
        webSettings.setUserAgentString(WebSettings.getDefaultUserAgent(this) + uaFlag);

        // Page script reaches the inner class as window.AndroidPayAPI.closePayWebView() and
        // window.AndroidPayAPI.log(...).
        webView.addJavascriptInterface(new JavaScriptInterface(), "AndroidPayAPI");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.d("PayWebView redirect to: " + url);
                // Schemes that a WebView cannot load itself are turned into Intents for other apps
                // instead of being loaded.
                if (url.startsWith("intent://") ||
                    url.startsWith("alipays://") ||
                    url.startsWith("weixin://") ||
                    url.startsWith("mqqapi://")) {

                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        // Adding BROWSABLE and clearing the component and selector makes the
                        // intent resolve like a link click, to an activity that accepts browsable
                        // links, rather than to a component named inside the URI.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        LogUtil.e("无法处理URL: " + url + " 错误: " + e.getMessage());
                        // Returning true even on failure, for example when no app handles the
                        // scheme, keeps the WebView from trying to load the app scheme itself.
                        return true;
                    }
                }

                Map<String, String> headers = new HashMap<>();
                // The Referer is always the original pay URL, not the page that issued the
                // navigation.
                headers.put("Referer", payUrl);

                LogUtil.d("PayWebView loading with referer: " + payUrl);
                // The URL is reloaded by hand so the headers can be attached, and returning true
                // tells the WebView not to load it a second time.
                view.loadUrl(url, headers);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar hides only at 100 and shows again for any lower value, so each new load
                // displays it again.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                LogUtil.d("PayWebView Console: " + msg.message());
                return super.onConsoleMessage(msg);
            }
        });

        Map<String, String> headers = new HashMap<>();
        String domain = extractDomain(payUrl);
        String referer = "https://" + domain + "/";
        LogUtil.d("PayWebViewActivity: 使用域名: " + domain + ", Referer: " + referer);
        headers.put("Referer", referer);
        headers.put("Origin", referer);
        LogUtil.d("PayWebViewActivity: 加载支付URL: " + payUrl);
        webView.loadUrl(payUrl, headers);
    }

    private String extractDomain(String url) {
        if (url == null || url.isEmpty()) return "";
        String domain = url.toLowerCase();
        if (domain.startsWith("http://")) {
            domain = domain.substring(7);
        } else if (domain.startsWith("https://")) {
            domain = domain.substring(8);
        }
        int slashIndex = domain.indexOf('/');
        if (slashIndex != -1) {
            domain = domain.substring(0, slashIndex);
        }
        LogUtil.d("提取的域名: " + domain);
        return domain;
    }

    @Override
    public void onBackPressed() {
        // The back key steps through WebView history first and leaves the activity only when there
        // is nothing left to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have replaced this one in the field; clearing only its own
        // reference keeps closeWebView able to reach the newer activity.
        if (instance == this) {
            instance = null;
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Bridge methods run on a WebView background thread, which is why closePayWebView moves to the
     * UI thread before finishing.
     */
    private class JavaScriptInterface {
        @JavascriptInterface
        public void closePayWebView() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PayWebViewActivity.closeWebView();
                }
            });
        }

        @JavascriptInterface
        public void log(String message) {
            LogUtil.d("PayWebView JS Log: " + message);
        }
    }

    /**
     * Finishes whichever activity the instance field currently holds, and does nothing when that
     * field is null.
     */
    public static void closeWebView() {
        if (instance != null) {
            LogUtil.d("通过JS接口关闭支付页面");
            instance.finish();
        }
    }

}
