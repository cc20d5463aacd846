/*
 * Hosts a ChromeWebView for subclasses and ties its page and browser events to an optional
 * OnChromeListener, keeping a channel parameter in the hash part of every URL the page visits.
 * onCreate builds the view from the subclass, installs a WebChromeClient and a client listener,
 * then defers onLoad. When a page finishes loading, the current hash may be rewritten and a script
 * is injected that adds the channel to link clicks and history changes. File uploads flow from
 * onShowFileChooser through openFileChooser to onActivityResult, which hands the picked Uri back
 * to the stored callback.
 */
package com.miretix.chrome;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.miretix.util.LogUtil;
import com.miretix.util.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class ChromeActivity extends AppCompatActivity {

    /**
     * Read once when the class loads; if it is empty, injectChannelScript does nothing for the
     * life of the process.
     */
    private static final String channelValue = UrlUtils.getChannelValue();
    private ChromeWebView webView;
    private String fileChoiceTitle;
    private ValueCallback uploadCallback;
    private ValueCallback uploadCallbackArray;
    /**
     * May be set or replaced at any time, so every callback checks it for null before use.
     */
    private OnChromeListener chromeListener;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            // Request code 0 is the one openFileChooser uses. Each pending callback gets the
            // picked Uri once and is then cleared, so a later result cannot reach it a second
            // time.
            if (requestCode == 0) {
                if (uploadCallback != null) {
                    Uri data = intent == null ? null : intent.getData();
                    uploadCallback.onReceiveValue(data);
                    uploadCallback = null;
                }

                if (uploadCallbackArray != null) {
                    Uri data = intent == null ? null : intent.getData();
                    uploadCallbackArray.onReceiveValue(new Uri[] { data });
                    uploadCallbackArray = null;
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (uploadCallback != null) {
                uploadCallback.onReceiveValue(null);
                uploadCallback = null;
            }
            if (uploadCallbackArray != null) {
                uploadCallbackArray.onReceiveValue(null);
                uploadCallbackArray = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView's own history first and leaves the activity only when
        // there is nothing to go back to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initView runs, so initView can return a view found in it. A
        // null result skips all wiring and onLoad.
        setContentView(getLayoutId());
        webView = initView();
        LogUtil.d("onCreate:" + webView);
        if (webView == null) {
            return;
        }
        webView.setWebChromeClient(createChromeClient());
        webView.setWebViewClientListener(new ChromeWebView.OnWebViewClientListener() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                String targetUrl = UrlUtils.forceAddChannelParam(url);
                LogUtil.d("shouldOverrideUrlLoading: 原URL=" + url + "，目标URL=" + targetUrl);
                if (chromeListener != null) {
                    // The listener receives the channel-added URL rather than the original. With
                    // no listener set, true is returned.
                    return chromeListener.shouldOverrideUrlLoading(webView, targetUrl);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                LogUtil.d("onPageStarted: URL=" + url);
                if (chromeListener != null) {
                    chromeListener.onPageStarted(webView, url, bitmap);
                }
            }

            @Override
            public void onPageFinished(final WebView webView, final String url) {
                LogUtil.d("onPageFinished: URL=" + url);

                // If the channel parameter is missing, rewrite the hash part of the current location
                final String fixUrl = UrlUtils.forceAddChannelParam(url);
                if (!url.equals(fixUrl)) {
                    String pathAndQuery = fixUrl.substring(fixUrl.indexOf("#") + 1);
                    String js = String.format("window.location.hash = '%s';", escapeJsString(pathAndQuery));
                    webView.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String result) {
                            LogUtil.d("已补充 channel 参数，当前 URL: " + fixUrl);
                        }
                    });
                }

                // Runs on every finished load, because each full navigation starts a fresh
                // document without the script.
                injectChannelScript(webView);

                if (chromeListener != null) {
                    // The listener is given the fixed URL, which may differ from the one the
                    // WebView reported.
                    chromeListener.onPageFinished(webView, fixUrl);
                }
            }

            @Override
            public void onUrlLoadFail(WebView webView, int errorCode, CharSequence description) {
                LogUtil.d("onUrlLoadFail: 错误码=" + errorCode + ", 描述=" + description + ", URL=" + webView.getUrl());
                if (chromeListener != null) {
                    chromeListener.onUrlLoadFail(webView, errorCode, description);
                }
            }
        });
        // Deferred so onLoad runs on the UI thread after onCreate has returned and the WebView is
        // wired up.
        webView.post(new Runnable() {
            @Override
            public void run() {
                onLoad();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Destroyed before super.onDestroy so the WebView is released while the activity is
            // still being torn down.
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    protected abstract int getLayoutId();

    protected abstract ChromeWebView initView();

    protected abstract void onLoad();

    protected void setFileChoiceTitle(String fileChoiceTitle) {
        this.fileChoiceTitle = fileChoiceTitle;
    }

    public void setOnChromeListener(OnChromeListener listener) {
        LogUtil.d("setOnChromeListener:" + listener);
        chromeListener = listener;
    }

    private void openFileChooser() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(Intent.createChooser(i, fileChoiceTitle), 0);
    }

    // Escapes text for use inside a quoted JavaScript string literal
    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c < 0x20 || c == '<' || c == '>'
                    || c == (char) 0x2028 || c == (char) 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // Injects a script that keeps the channel parameter on links and history navigation
    private void injectChannelScript(WebView webView) {
        String channel = channelValue;
        if (!TextUtils.isEmpty(channel) && webView != null) {
            String encodedChannel;
            try {
                // URL-encoded output contains only letters, digits and a few symbols such as '%'
                // and '+', so it can sit inside the single-quoted JS literal and the query string
                // unescaped.
                encodedChannel = URLEncoder.encode(channel, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                LogUtil.e("渠道编码失败：" + e.getMessage());
                return;
            }

            final String js = "(function() {"
                    + "var channel = '" + encodedChannel + "';"
                    + "var CHANNEL_KEY = 'channel';"

                    + "function addChannelToUrl(url) {"
                    + "if (!url || (!url.startsWith('http') && !url.startsWith('https') && !url.startsWith('www'))) {return url;}"
                    + "var hashIndex = url.indexOf('#');"
                    + "var baseUrl = hashIndex !== -1 ? url.substring(0, hashIndex) : url;"
                    + "var hashPart = hashIndex !== -1 ? url.substring(hashIndex) : '';"
                    + "if (hashPart) {"
                    + "if (hashPart.includes('?')) {"
                    + "if (!hashPart.includes(CHANNEL_KEY + '=')) {hashPart += '&' + CHANNEL_KEY + '=' + channel;}"
                    + "} else {hashPart += '?' + CHANNEL_KEY + '=' + channel;}"
                    + "} else {hashPart = '#?' + CHANNEL_KEY + '=' + channel;}"
                    + "return baseUrl + hashPart;"
                    + "}"

                    + "document.addEventListener('click', function(e) {"
                    + "var target = e.target.closest('a');"
                    + "if (target && target.href) {"
                    + "var newHref = addChannelToUrl(target.href);"
                    + "if (newHref !== target.href) {e.preventDefault();window.location = newHref;}"
                    + "}"
                    + "}, true);"

                    + "var originalPushState = history.pushState;"
                    + "history.pushState = function(state, title, url) {"
                    + "if (url) url = addChannelToUrl(url);"
                    + "return originalPushState.call(this, state, title, url);"
                    + "};"

                    + "var originalReplaceState = history.replaceState;"
                    + "history.replaceState = function(state, title, url) {"
                    + "if (url) url = addChannelToUrl(url);"
                    + "return originalReplaceState.call(this, state, title, url);"
                    + "};"

                    + "window.addEventListener('popstate', function(e) {"
                    + "var currentHref = window.location.href;"
                    + "var newHref = addChannelToUrl(currentHref);"
                    + "if (currentHref !== newHref) {"
                    + "window.history.replaceState(null, null, newHref);"
                    + "}"
                    + "});"

                    + "var currentHref = window.location.href;"
                    + "var newHref = addChannelToUrl(currentHref);"
                    + "if (currentHref !== newHref) {"
                    + "window.history.replaceState(null, null, newHref);"
                    + "console.log('已补充 channel 参数：' + newHref);"
                    + "}"

                    + "})();";

            // The script's return value is not needed, so the callback ignores it.
            webView.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        }
    }

    private WebChromeClient createChromeClient() {
        return new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                LogUtil.d("onProgressChanged: " + progress);
                if (chromeListener != null) {
                    chromeListener.onProgressChanged(progress);
                }
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                LogUtil.d("onReceivedTitle: " + title);

                // Older WebViews report load errors only through the page title
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    if (title.matches("(?s).*\\b(400|404|500)\\b.*")
                            || title.toLowerCase().matches("(?s).*\\berr(or|_|\\b).*") || title.contains("找不到网页")
                            || title.contains("网页无法打开") || title.contains("Not Found")) {
                        if (chromeListener != null) {
                            chromeListener.onUrlLoadFail(webView, 0, title);
                        }
                    }
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback uploadFile, FileChooserParams fileChooserParams) {
                // Returning true tells the WebView this activity will answer through uploadFile,
                // which onActivityResult does when the chooser closes.
                uploadCallbackArray = uploadFile;
                ChromeActivity.this.openFileChooser();
                return true;
            }
        };
    }

    /**
     * Implemented by callers of setOnChromeListener. Every method is called on the UI thread from
     * WebView callbacks, and URLs given to shouldOverrideUrlLoading and onPageFinished have
     * already had the channel added.
     */
    public interface OnChromeListener {
        boolean shouldOverrideUrlLoading(WebView webView, String url);

        void onProgressChanged(int progress);

        void onPageStarted(WebView webView, String url, Bitmap bitmap);

        void onPageFinished(WebView webView, String url);

        void onUrlLoadFail(WebView webView, int errorCode, CharSequence description);
    }
}
