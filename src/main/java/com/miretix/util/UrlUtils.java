/*
 * Adds a channel query parameter inside a URL's fragment (after the first '#') instead of its main
 * query. Each method splits the URL at the first '#', then adds "?key=value" or "&key=value"
 * depending on whether the fragment already has a '?'. The methods differ in what they do with a
 * URL that has no '#' and with a channel that is already present.
 */
package com.miretix.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlUtils {

    /**
     * Used by addChannelToFragment and addDynamicChannelToFragment; forceAddChannelParam keeps its
     * own copies of these values.
     */
    public static String getChannelKey() {
        return "channel";
    }

    public static String getChannelValue() {
        return "google";
    }

    /**
     * 在URL的锚点(#后面)内部添加渠道参数
     * @param url 原始URL
     * @return 修改后的URL
     */
    public static String addChannelToFragment(String url) {
        // Null or whitespace-only URLs come back unchanged.
        if (url == null || url.trim().isEmpty()) {
            return url;
        }

        try {
            // 分离URL主体和锚点部分
            String baseUrl = url;
            String fragment = "";

            // 查找并分离锚点(#后面的部分)
            int hashIndex = url.indexOf("#");
            if (hashIndex != -1) {
                fragment = url.substring(hashIndex);
                // Only the first '#' splits the URL, so any later '#' stays in the fragment.
                baseUrl = url.substring(0, hashIndex);
            }
            // 处理锚点部分，如果存在锚点则在锚点内添加?channel参数
            String processedFragment = fragment;
            processedFragment = appendQueryParam(processedFragment, getChannelKey(), getChannelValue());

            // 重新组合URL
            StringBuilder result = new StringBuilder();

            // 添加URL主体部分
            result.append(baseUrl);

            result.append(processedFragment);
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return url;
        }

    }

    /**
     * 根据传入参数在URL的锚点(#后面)内部添加动态参数
     * @param url 原始URL
     * @param channel 渠道参数，如果为null则使用默认值
     * @return 修改后的URL
     */
    public static String addDynamicChannelToFragment(String url, String channel) {
        // Only null is replaced; an empty string is added as "channel=".
        if (channel == null) {
            channel = getChannelValue(); // 使用默认值
        }
        // Unlike addChannelToFragment, a URL with no '#' still gets the parameter, as a new
        // "#?channel=..." suffix.
        return appendFragmentParam(url, getChannelKey(), channel);
    }

    /**
     * 在URL的锚点(#后面)内部添加任意参数
     * @param url 原始URL
     * @param paramName 参数名
     * @param paramValue 参数值
     * @return 修改后的URL
     */
    private static String appendFragmentParam(String url, String paramName, String paramValue) {
        if (url == null || url.trim().isEmpty()) {
            return url;
        }

        String baseUrl = url;
        // Starts as "#" so URLs without a fragment get one created.
        String fragment = "#";

        // 查找并分离锚点(#后面的部分)
        int hashIndex = url.indexOf("#");
        if (hashIndex != -1) {
            fragment = url.substring(hashIndex);
            baseUrl = url.substring(0, hashIndex);
        }

        // 在锚点中添加参数，使用URL编码处理参数值
        String encodedParamValue = URLEncoder.encode(paramValue, StandardCharsets.UTF_8);
        if (fragment.contains("?")) {
            // 锚点已包含参数，添加新参数
            fragment += "&" + paramName + "=" + encodedParamValue;
        } else {
            // 锚点不包含参数，添加第一个参数
            fragment += "?" + paramName + "=" + encodedParamValue;
        }
        // There is no duplicate check, so calling this twice gives two channel pairs.
        url = baseUrl + fragment ;


        return url;
    }

    public static String forceAddChannelParam(String url){
        final String CHANNEL_KEY = "channel";
        final String CHANNEL_VALUE = "google";

        // Only null or "" return early; whitespace-only URLs carry on, unlike in the other
        // methods.
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        // 校验渠道值是否有效
        if (TextUtils.isEmpty(CHANNEL_VALUE)) {
            LogUtil.w("CHANNEL_VALUE 为空，不添加参数");
            return url;
        }

        try {
            int fragmentIndex = url.indexOf("#");
            String baseUrl = url;
            String fragment = "";

            if (fragmentIndex != -1) {
                baseUrl = url.substring(0, fragmentIndex);
                fragment = url.substring(fragmentIndex);
            }

            // 处理锚点参数
            if (!TextUtils.isEmpty(fragment)) {
                if (fragment.contains("?")) {
                    // The check is a plain substring test, so any fragment containing "channel=",
                    // such as one with "subchannel=", also skips the append.
                    if (!fragment.contains(CHANNEL_KEY + "=")) { // 避免重复添加
                        fragment += "&" + CHANNEL_KEY + "=" + URLEncoder.encode(CHANNEL_VALUE,"UTF-8");
                    }
                } else {
                    fragment += "?" + CHANNEL_KEY + "=" + URLEncoder.encode(CHANNEL_VALUE,"UTF-8");
                }
            } else {
                // 无锚点时，在URL末尾添加
                fragment = "#?" + CHANNEL_KEY + "=" + URLEncoder.encode(CHANNEL_VALUE,"UTF-8");
            }

            return baseUrl + fragment;
        } catch (UnsupportedEncodingException e) {
            // 编码失败时返回原URL，避免影响主流程
            LogUtil.e("编码失败: " + e.getMessage());
            return url;
        }
    }


    private static String appendQueryParam(String url, String paramName, String paramValue) {
        // Null name or value, and null or blank input, leave the string unchanged.
        if (url == null || url.trim().isEmpty() || paramName == null || paramValue == null) {
            return url;
        }
        String encodedParamValue = URLEncoder.encode(paramValue, StandardCharsets.UTF_8);
        if (url.contains("?")) {
            return url + "&" + paramName + "=" + encodedParamValue;
        } else {
            return url + "?" + paramName + "=" + encodedParamValue;
        }
    }
}
