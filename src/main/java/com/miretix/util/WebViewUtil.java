/*
 * Sets up WebViews and loads HTML or URLs, sending chrome and page events to one static
 * OnWebViewListener. Parameters queued with addParams are added as query parameters to the next
 * loadUrl and then cleared. A static loading flag, set between page start and page finish, makes
 * the touch listener swallow touches while a page loads. All state is static, so the listener from
 * the latest loadUrl receives events from every WebView set up earlier.
 */
package com.miretix.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

public class WebViewUtil {

    private static OnWebViewListener listener;

    private static boolean loading = false;

    /**
     * Raw map of String keys and values, filled by addParams and used up by the next loadUrl.
     */
    private static HashMap params;

    /**
     * 功能：加载html内容<br>
     *
     * @param webView
     * @param html
     */
    public synchronized static void loadHtml(final WebView webView, String html) {
        configureSettings(webView);
        // 加载html内容
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

    }

    /**
     * Skips configureSettings, so the settings are whatever the WebView already has.
     */
    public synchronized static void loadHtmlText(final WebView webView, String html) {
        // 加载html内容
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    /**
     * 功能：加载网页<br>
     *
     * @param webView
     * @param url
     */
    public synchronized static void loadUrl(WebView webView, String url, OnWebViewListener onWebViewListener) {
        // Replaces the listener for every WebView handled by this class, not just this one.
        listener = onWebViewListener;

        configureSettings(webView);
        if (BaseUtil.isEmpty(params)) {
            webView.loadUrl(url);
        } else {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Object key : params.keySet()) {
                String value = (String) params.get(key);
                builder.appendQueryParameter((String) key, value);
            }
            // Cleared so queued parameters apply to one load only.
            params.clear();
            webView.loadUrl(builder.build().toString());
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (listener != null) {
                    listener.onProgressChanged2(view, newProgress);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // With no listener this returns false, so no file chooser opens.
                return listener != null && listener.onShowFileChooser2(webView, filePathCallback, fileChooserParams);
            }
        });
        webView.setWebViewClient(new WebPageClient());

        // 页面加载中时拦截触摸事件
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the page gets no input until
                // onPageFinished clears the flag.
                return loading;
            }
        });
    }

    private static void configureSettings(WebView webView) {
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        WebSettings settings = webView.getSettings();
        // 设置支持JavaScript
        settings.setJavaScriptEnabled(true);
        // 设置是否允许webview使用JS打开新的窗口，默认是false
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 设置可以访问文件
        settings.setAllowFileAccess(true);
        // 允许访问Content URL
        settings.setAllowContentAccess(true);
        // 开启 DOM storage API 功能
        settings.setDomStorageEnabled(true);
        // 支持viewport
        settings.setUseWideViewPort(true);
        // 缩放至屏幕大小
        settings.setLoadWithOverviewMode(true);

        // 设置是否使用手动控制,page的缩放
        settings.setBuiltInZoomControls(true);
        // 设置是否支持缩放,需要配合setBuiltInZoomControls的显示或者隐藏的处理，默认为true
        settings.setSupportZoom(true);
        // 设置是否显示page的缩放控件
        settings.setDisplayZoomControls(false);

        webView.requestFocusFromTouch();
    }

    /**
     * Has to be called before loadUrl; repeating a key overwrites its earlier value.
     */
    public static void addParams(String key, String value) {
        if (params == null) {
            params = new HashMap();
        }
        params.put(key, value);
    }

    /**
     * A non-static inner class, so creating one needs an enclosing WebViewUtil instance. The hooks
     * are package-private, so only subclasses in com.miretix.util can override them.
     */
    public class OnWebViewListener {
        boolean onShowFileChooser2(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                   WebChromeClient.FileChooserParams fileChooserParams) {
            return false;
        }

        void onProgressChanged2(WebView view, int newProgress) {

        }

        void onPageFinished2(WebView view, String url) {

        }

        void onPageStarted2(WebView view, String url, Bitmap favicon) {

        }

        /**
         * The default true stops the WebView from following any link unless a subclass returns
         * false.
         */
        boolean shouldOverrideUrlLoading2(WebView view, String url) {
            return true;
        }
    }

    /**
     * 功能：实现网页跳转<br>
     */
    private static class WebPageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the flag lets touches reach the page again.
            loading = false;
            if (listener != null) {
                listener.onPageFinished2(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;

            if (listener != null) {
                listener.onPageStarted2(view, url, favicon);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (listener != null) {
                if (listener.shouldOverrideUrlLoading2(view, url)) {
                    return true;
                }
            }

            // Reached only when the listener is absent or returns false; the default lets the
            // WebView load the URL itself.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
