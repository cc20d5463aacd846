/*
 * WebView with JavaScript, DOM storage and file access turned on, whose client passes page start,
 * page finish, URL override and main-frame load failures to one OnWebViewClientListener. A failure
 * also asks the GetNetWorkStateInterface, and when it reports no network, covers the page with a
 * lazily built error text that reloads on tap once the network is back. Static helpers deal with
 * cookies: one flushes the WebView cookie store, the other rebuilds a cookie header from the
 * preferences the HTTP layer writes.
 */
package com.miretix.chrome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.miretix.library.R;

import java.util.HashSet;
import java.util.Set;

/**
 * WebView封装：页面事件交给OnWebViewClientListener，无网络时显示断网提示层(点击重试)
 */
public class ChromeWebView extends WebView {
    private OnWebViewClientListener clientListener;
    private GetNetWorkStateInterface netWorkState;
    private TextView netErrorView;

    public ChromeWebView(Context context) {
        super(context);
        init();
    }

    public ChromeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both constructors run this, so every instance gets the same settings and client before any
     * page is loaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // With no listener set this returns false, so the WebView loads the URL itself.
                return clientListener != null && clientListener.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (clientListener != null) clientListener.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (clientListener != null) clientListener.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors for images, scripts and other subresources are ignored. A null request is
                // treated as the main frame, and a null error is passed on as code 0 with no
                // description.
                if (request == null || request.isForMainFrame()) {
                    onLoadFail(view, error == null ? 0 : error.getErrorCode(), error == null ? null : error.getDescription());
                }
            }
        });
    }

    private void onLoadFail(WebView view, int errorCode, CharSequence description) {
        // The error layer is shown only when a network-state source is set and says there is no
        // network; the listener hears of the failure either way.
        if (netWorkState != null && !netWorkState.hasNetWork()) {
            showNetErrorView(true);
        }
        if (clientListener != null) clientListener.onUrlLoadFail(view, errorCode, description);
    }

    /**
     * 以http(s)、file、javascript、www、about、data开头的按网址加载，其余按html内容加载
     */
    public void loadUrlOrHtml(String urlOrHtml) {
        if (TextUtils.isEmpty(urlOrHtml)) return;
        String lower = urlOrHtml.trim().toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("file:")
                || lower.startsWith("javascript:") || lower.startsWith("www.") || lower.startsWith("about:")
                || lower.startsWith("data:")) {
            loadUrl(lower.startsWith("www.") ? "https://" + urlOrHtml.trim() : urlOrHtml.trim());
        } else {
            loadDataWithBaseURL(null, urlOrHtml, "text/html", "utf-8", null);
        }
    }

    public void setWebViewClientListener(OnWebViewClientListener listener) {
        this.clientListener = listener;
    }

    public void setGetNetWorkState(GetNetWorkStateInterface netWorkState) {
        this.netWorkState = netWorkState;
    }

    /**
     * true 只用缓存(离线)，false 默认策略
     */
    public void setCachePolicy(boolean offline) {
        // LOAD_CACHE_ELSE_NETWORK uses a cached copy whenever one exists, even an expired one, and
        // goes to the network only when there is none.
        getSettings().setCacheMode(offline ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
    }

    /**
     * 显示/隐藏断网提示层，点击提示层在有网时隐藏并重新加载
     */
    @SuppressWarnings("deprecation")
    public void showNetErrorView(boolean show) {
        if (show) {
            // The layer is built and added only once, as a full-size child at 0,0 over the page;
            // later calls only switch its visibility.
            if (netErrorView == null) {
                netErrorView = new TextView(getContext());
                netErrorView.setText(R.string.chrome_net_error);
                netErrorView.setGravity(Gravity.CENTER);
                netErrorView.setTextColor(Color.DKGRAY);
                netErrorView.setBackgroundColor(Color.WHITE);
                netErrorView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a network-state source a tap always hides the layer and reloads;
                        // with one, the layer stays for as long as it reports no network.
                        if (netWorkState == null || netWorkState.hasNetWork()) {
                            showNetErrorView(false);
                            reload();
                        }
                    }
                });
                addView(netErrorView, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
            }
            netErrorView.setVisibility(VISIBLE);
        } else if (netErrorView != null) {
            netErrorView.setVisibility(GONE);
        }
    }

    /**
     * 让WebView接受cookie并写入磁盘
     *
     * @return 该网址是否有cookie
     */
    public static boolean syncCookie(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // flush writes the accepted cookies to disk before the lookup.
        cookieManager.flush();
        return !TextUtils.isEmpty(cookieManager.getCookie(url));
    }

    /**
     * OkhttpRequest.usedCookieInterceptor保存的cookie，拼成"name=value; name=value"
     */
    public static String getCookie(String url, Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName() + ".OkhttpCookies", Context.MODE_PRIVATE);
        Set<String> cookies = sp.getStringSet("cookie", new HashSet<>());
        StringBuilder sb = new StringBuilder();
        for (String cookie : cookies) {
            // Each stored entry keeps only its text before the first semicolon, so "sid=abc;
            // Path=/" becomes "sid=abc". Empty pairs are skipped and the rest are joined with ";
            // ". The activity is used only to open the preferences.
            String pair = cookie.split(";", 2)[0].trim();
            if (pair.isEmpty()) continue;
            if (sb.length() > 0) sb.append("; ");
            sb.append(pair);
        }
        return sb.toString();
    }

    public interface OnWebViewClientListener {
        boolean shouldOverrideUrlLoading(WebView webView, String url);

        void onPageStarted(WebView webView, String url, Bitmap bitmap);

        void onPageFinished(WebView webView, String url);

        void onUrlLoadFail(WebView webView, int errorCode, CharSequence description);
    }

    public interface GetNetWorkStateInterface {
        boolean hasNetWork();
    }
}
