/*
 * Tests ChromeActivity through a minimal WebActivity whose content is a ChromeWebView. The tests
 * call the WebViewClient and WebChromeClient that the activity installed on that view, taken from
 * its Robolectric shadow. A listener registered in setUp records URLs from
 * shouldOverrideUrlLoading and onPageFinished in order. This lets the tests check that a channel
 * tag is added to pages and links, and that the file chooser hands the picked URI back to the
 * page's callback.
 */
package com.miretix.chrome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChromeActivityTest {
    /**
     * getLayoutId points at a stock platform layout, initView then replaces the content with a new
     * ChromeWebView and returns it, and onLoad does nothing, so no page loads on its own.
     */
    public static class WebActivity extends ChromeActivity {
        ChromeWebView web;

        @Override
        protected int getLayoutId() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected ChromeWebView initView() {
            web = new ChromeWebView(this);
            setContentView(web);
            return web;
        }

        @Override
        protected void onLoad() {
        }
    }

    private WebActivity activity;
    /**
     * URLs in the order the listener saw them, so index 0 comes from onPageFinished and index 1
     * from shouldOverrideUrlLoading.
     */
    private final List<String> urls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        activity.setOnChromeListener(new ChromeActivity.OnChromeListener() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                urls.add(url);
                return false;
            }

            @Override
            public void onProgressChanged(int progress) {
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                urls.add(url);
            }

            @Override
            public void onUrlLoadFail(WebView webView, int errorCode, CharSequence description) {
            }
        });
    }

    @Test
    public void pagesAndLinksGetTheChannelTag() {
        ShadowWebView web = shadowOf((WebView) activity.web);
        // The page URL ends in a hash route, and the listener receives it with "?channel=google"
        // appended after that route.
        web.getWebViewClient().onPageFinished(activity.web, "https://www.playcloud.example/wap/dist/#/contant/set");
        assertEquals("https://www.playcloud.example/wap/dist/#/contant/set?channel=google", urls.get(0));
        String script = web.getLastEvaluatedJavascript();
        // The script evaluated on page finish declares the channel and calls history.pushState.
        assertTrue(script.contains("var channel = 'google'") && script.contains("history.pushState"));

        // A link with no '#' reaches the listener with "#?channel=google" appended, and the client
        // does not override the load.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(activity.web, "https://www.playcloud.example/pay"));
        assertEquals("https://www.playcloud.example/pay#?channel=google", urls.get(1));
    }

    @Test
    public void fileChooserReturnsThePickedUri() {
        final List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> callback = picked::add;
        // The file chooser is called with a null params argument, and the client still accepts the
        // request by returning true.
        assertTrue(shadowOf((WebView) activity.web).getWebChromeClient().onShowFileChooser(activity.web, callback, null));

        ShadowActivity shadow = shadowOf(activity);
        // The activity starts a chooser for result, and its EXTRA_INTENT wraps an openable
        // GET_CONTENT request.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertTrue(content.hasCategory(Intent.CATEGORY_OPENABLE));

        Uri uri = Uri.parse("content://media/external/images/1");
        // Feeding back RESULT_OK with a data URI must call the callback exactly once, with an
        // array whose first element is that URI.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(1, picked.size());
        assertEquals(uri, picked.get(0)[0]);
    }
}
