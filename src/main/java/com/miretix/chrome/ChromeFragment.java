/*
 * Hosts a WebView supplied by a subclass and connects it to the page, the file picker and the
 * network. onCreateView inflates the subclass layout, installs a chrome client and a page-event
 * listener that pass events on to an optional OnChromeListener, and posts onLoad. After every
 * finished page, a script is injected that adds a channel parameter to absolute link targets. A
 * page's file-chooser callback is held in a field until onActivityResult answers it. A network
 * receiver, registered in onStart and unregistered in onDestroyView, calls setCachePolicy(true)
 * when offline, then reloads and clears it once connectivity returns.
 */
package com.miretix.chrome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.miretix.util.LogUtil;
import com.miretix.util.NetWorkUtil;
import com.miretix.util.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class ChromeFragment extends Fragment {
    private ChromeWebView webView;
    private ValueCallback<Uri> fileCallback;
    /**
     * Pending callback from onShowFileChooser, kept until onActivityResult answers it; it is
     * nulled after one delivery so a chooser request is answered exactly once.
     */
    private ValueCallback<Uri[]> fileCallbacks;
    private OnChromeListener listener;
    private String fileChoiceTitle;
    /**
     * Static, so it is read once when the class loads and shared by every instance; an empty value
     * turns off script injection in injectChannelScript.
     */
    private static final String channelValue = UrlUtils.getChannelValue();
    private NetWorkUtil.Change networkChange;
    /**
     * Set on an offline event so that only the first connected event after an outage triggers a
     * reload, not every later network change.
     */
    private boolean notNetwork;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                if (fileCallback != null) {
                    // A RESULT_OK with no Intent still answers the callback, passing a null Uri.
                    Uri data = intent == null ? null : intent.getData();
                    fileCallback.onReceiveValue(data);
                    fileCallback = null;
                }
                if (fileCallbacks != null) {
                    Uri data = intent == null ? null : intent.getData();
                    // The single picked Uri goes in a one-element array; if the Intent carried no
                    // data, that element is null.
                    fileCallbacks.onReceiveValue(new Uri[]{data});
                    fileCallbacks = null;
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
                fileCallback = null;
            }
            if (fileCallbacks != null) {
                fileCallbacks.onReceiveValue(null);
                fileCallbacks = null;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = initView(inflater);
        // Called after initView, so the subclass can return a WebView from the layout it just
        // inflated; with null, no web wiring or network receiver is set up.
        webView = getChromeWebView();
        if (webView == null) {
            return view;
        }
        webView.setWebChromeClient(createChromeClient());
        webView.setWebViewClientListener(new ChromeWebView.OnWebViewClientListener() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap facIcon) {
                LogUtil.d("onPageStarted: URL=" + url);
                if (listener != null) {
                    listener.onPageStarted(view, url, facIcon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtil.d("onPageFinished: URL=" + url);
                injectChannelScript(view);
                if (listener != null) {
                    listener.onPageFinished(view, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation URL goes through forceAddChannelParam first, so the listener
                // only ever sees the rewritten URL; with no listener the method returns true.
                String targetUrl = UrlUtils.forceAddChannelParam(url);
                LogUtil.d("shouldOverrideUrlLoading: 原URL=" + url + "，目标URL=" + targetUrl);
                return listener != null ? listener.shouldOverrideUrlLoading(view, targetUrl) : true;
            }

            @Override
            public void onUrlLoadFail(WebView view, int errorCode, CharSequence description) {
                LogUtil.d("onUrlLoadFail: 错误码=" + errorCode + ", 描述=" + description);
                if (listener != null) {
                    listener.onUrlLoadFail(view, errorCode, description);
                }
            }
        });

        // Posting defers onLoad until the WebView's message queue runs it, which is after
        // onCreateView has returned the view.
        webView.post(new Runnable() {
            @Override
            public void run() {
                onLoad();
            }
        });
        networkChange = new NetWorkUtil.Change(new NetWorkUtil.Change.OnNetworkChangeListener() {
            @Override
            public void onNetworkChange(String network) {
                LogUtil.e("onNetworkChange = " + network);
                // Any network string containing "notNet" counts as offline; any other string
                // counts as connected.
                if (network.contains("notNet")) {
                    //没网络
                    notNetwork = true;
                    webView.setCachePolicy(true);
                } else {
                    if (notNetwork) {
                        LogUtil.e("onNetworkChange = 重新加载");
                        notNetwork = false;
                        // Reload happens before setCachePolicy(false) and only when an outage was
                        // recorded, so a switch between two connected networks does not reload.
                        webView.reload();
                        webView.setCachePolicy(false);
                    }
                }
            }

            @Override
            public void onWifiState(int wifiState) {
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // The WebView is destroyed before super.onDestroyView, while the fragment still holds
            // the view.
            webView.destroy();
        }
        super.onDestroyView();
        Context context = getContext();
        if (context != null && networkChange != null) {
            networkChange.unregisterReceiver(context);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getContext();
        if (context != null && networkChange != null) {
            // Registered on every onStart; the only matching unregister is in onDestroyView.
            networkChange.registerReceiver(context);
        }
    }

    protected abstract ChromeWebView getChromeWebView();

    protected abstract View initView(LayoutInflater inflater);

    protected abstract void onLoad();

    //选择文件的标题
    protected void setFileChoiceTitle(String title) {
        fileChoiceTitle = title;
    }

    public void setOnChromeListener(OnChromeListener listener) {
        this.listener = listener;
    }


    /**
     * 打开文件选择器
     */
    private void openFileChooser() {
        Intent mIntent = new Intent(Intent.ACTION_GET_CONTENT);
        mIntent.addCategory(Intent.CATEGORY_OPENABLE);
        mIntent.setType("*/*");
        startActivityForResult(Intent.createChooser(mIntent, fileChoiceTitle), 0);
    }

    /**
     * 注入给链接追加channel参数的脚本
     */
    private void injectChannelScript(WebView view) {
        if (!TextUtils.isEmpty(channelValue) && view != null) {
            // URL编码channel值
            String encodedChannel;
            try {
                // URL-encodes the channel, so "a b" becomes "a+b"; if the charset is rejected, the
                // raw value is used instead.
                encodedChannel = URLEncoder.encode(channelValue, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                encodedChannel = channelValue;
                e.printStackTrace();
            }

            String script = String.format(
                    "try { Object.defineProperty(window.location, 'href', {" +
                            "  set: function(newHref) {" +
                            "    if (newHref.startsWith('http') || newHref.startsWith('https') || newHref.startsWith('www')) {" +
                            "      let hashIndex = newHref.indexOf('#');" +
                            "      let baseUrl = hashIndex !== -1 ? newHref.substring(0, hashIndex) : newHref;" +
                            "      let hashPart = hashIndex !== -1 ? newHref.substring(hashIndex) : '';" +
                            "      if (hashPart) {" +
                            "        if (hashPart.includes('?')) {" +
                            "          if (!hashPart.includes('channel=')) hashPart += '&channel=%s';" +
                            "        } else {" +
                            "          hashPart += '?channel=%s';" +
                            "        }" +
                            "      } else {" +
                            "        hashPart = '#?channel=%s';" +
                            "      }" +
                            "      newHref = baseUrl + hashPart;" +
                            "    }" +
                            "    Object.getOwnPropertyDescriptor(window.location, 'href').set.call(this, newHref);" +
                            "  }" +
                            "}); } catch (err) {}" +
                            "document.addEventListener('click', function(e) {" +
                            "  let target = e.target;" +
                            "  while (target && target.tagName !== 'A') target = target.parentNode;" +
                            "  if (target && target.tagName === 'A') {" +
                            "    let href = target.getAttribute('href');" +
                            "    if (href && (href.startsWith('http') || href.startsWith('https') || href.startsWith('www'))) {" +
                            "      e.preventDefault();" +
                            "      let hashIndex = href.indexOf('#');" +
                            "      let baseUrl = hashIndex !== -1 ? href.substring(0, hashIndex) : href;" +
                            "      let hashPart = hashIndex !== -1 ? href.substring(hashIndex) : '';" +
                            "      if (hashPart) {" +
                            "        if (hashPart.includes('?')) {" +
                            "          if (!hashPart.includes('channel=')) hashPart += '&channel=%s';" +
                            "        } else {" +
                            "          hashPart += '?channel=%s';" +
                            "        }" +
                            "      } else {" +
                            "        hashPart = '#?channel=%s';" +
                            "      }" +
                            "      window.location.href = baseUrl + hashPart;" +
                            "    }" +
                            "  }" +
                            "}, true);",
                    // 每个"%s"对应一个参数
                    encodedChannel, encodedChannel, encodedChannel,
                    encodedChannel, encodedChannel, encodedChannel
            );
            // The javascript: scheme runs the script in the current page. Since it is called from
            // onPageFinished, every newly loaded page gets the script again.
            view.loadUrl("javascript:" + script);
        }
    }


    /**
     * 自定义WebChromeClient
     */
    private WebChromeClient createChromeClient() {
        return new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true tells the WebView the app takes ownership of filePathCallback and
                // will answer it later through onActivityResult.
                fileCallbacks = filePathCallback;
                ChromeFragment.this.openFileChooser();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (listener != null) {
                    listener.onProgressChanged(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // 兼容6.0以下
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // Only below API 23; from then on this title check is skipped. A title with
                    // a marker as a whole word, such as "Error 404", is reported as a failure
                    // with code 0.
                    if (title.matches("(?s).*\\b(400|404|500)\\b.*") ||
                            title.toLowerCase().matches("(?s).*\\berr(or|_|\\b).*") || title.contains("找不到网页") || title.contains("网页无法打开") || title.contains("Not Found")) {
                        if (listener != null) {
                            listener.onUrlLoadFail(view, 0, title);
                        }
                    }
                }
            }
        };
    }

    /**
     * Callbacks the host receives; all are optional, since every call site checks for a null
     * listener.
     */
    public interface OnChromeListener {
        void onProgressChanged(int newProgress);

        void onPageStarted(WebView view, String url, Bitmap facIcon);

        void onPageFinished(WebView view, String url);

        boolean shouldOverrideUrlLoading(WebView view, String url);

        void onUrlLoadFail(WebView view, int code, CharSequence msg);
    }

}
