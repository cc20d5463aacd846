/*
 * Holds the URL and parameters for HTTP requests, backed by static state shared across the
 * process: host, headers, public parameters, token settings and one parameter map. The static
 * setters (setHost, addHeader, addPublicParam, setToken) are meant to run first. Each new instance
 * then builds its URL and copies the public parameters into the shared map, and addParams chains
 * more entries onto it. Package-level getters hand the map, URL and headers to the request code,
 * so every instance reads and writes the same parameter map.
 */
package com.miretix.okhttplib;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Description 请求参数
 */

public class OkhttpParam {
    private static HashMap publicParams = new HashMap();//公共参数，所有的请求都带着，非必需
    private static HashMap headers = new HashMap();//请求头
    private static String host;//域名
    static String token = null;//token
    static String refreshToken = null;//刷新token
    static boolean tokenFlag ;//是否开启token
    /**
     * Shared by every instance; each constructor clears it before copying the public parameters.
     */
    private static HashMap params = new HashMap();//请求参数
    private String url;//请求url

    /**
     * 链接分割 例如：xxx/users/%d
     *
     * @param url  链接
     * @param args 链接组装参数
     */
    public OkhttpParam(String url, Object... args) {
        // Formats with the default locale, e.g. "users/%d" with 5 gives "users/5", which then gets
        // the host as a plain url does.
        params.clear();
        this.url = resolveUrl(String.format(Locale.getDefault(), url, args));
        params.putAll(publicParams);
    }

    /**
     * 直接链接 例如：xxx/users
     *
     * @param url url
     */
    public OkhttpParam(String url) {
        params.clear();
        this.url = resolveUrl(url);
        params.putAll(publicParams);
    }

    /**
     * 自动裁剪防止多个/ 集合在一起
     *
     * @param url url
     * @return url
     */
    static String resolveUrl(String url) {
        if (!url.startsWith("https://") && !url.startsWith("http://") && !url.startsWith("www")) {
            if (host != null && !TextUtils.isEmpty(host)) {
                boolean def = host.endsWith("/");
                boolean end = url.startsWith("/");
                // Rewrites the static host itself, so the change persists: host "a.com/" with
                // "/users" sets host to "a.com" and returns "a.com/users"; host "a.com" with
                // "users" sets host to "a.com/".
                if (def && end) {
                    host = host.substring(0, host.length() - 1);//去除后面的/
                } else if (!def && !end) {
                    host = host + "/";
                }
                url = host + url;

            }
        }
        return url;
    }

    /**
     * 添加请求头
     *
     * @param key   key
     * @param value value
     */
    public static void addHeader(String key, Object value) {
        headers.put(key, value);
    }

    /**
     * 添加非必需公共参数，所有的请求都带着
     *
     * @param key   key
     * @param value value
     */
    public static void addPublicParam(String key, Object value) {
        publicParams.put(key, value);
    }

    /**
     * 清除token
     */
    public static void clearToken() {
        token = null;
        refreshToken = null;
    }

    /**
     * @return 获取所有参数
     */
    public static <T> HashMap<String, T> getParams(Class<T> cls) {
        HashMap paramMap = params;
        // Writes the public parameters into the shared map itself, not into a copy.
        paramMap.putAll(publicParams);
        HashMap<String, T> params = new HashMap<>();
        for (Iterator it = paramMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            // When String is requested, each value goes through String.valueOf, so a null becomes
            // "null"; otherwise the cast is unchecked and a wrong type fails only where the value
            // is later used.
            if (cls.getSimpleName().equals("String")) {
                params.put((String) entry.getKey(), (T) String.valueOf(entry.getValue()));

            } else {
                params.put((String) entry.getKey(), (T) entry.getValue());
            }
        }
        return params;
    }

    public static void setHost(String host) {
        OkhttpParam.host = host;
    }

    /**
     * The flag turns token use on; clearToken resets only the two strings and leaves the flag as
     * set.
     */
    public static void setToken(String token, String refreshToken,boolean tolenFlag) {
        OkhttpParam.token = token;
        OkhttpParam.refreshToken = refreshToken;
        OkhttpParam.tokenFlag = tolenFlag;
    }

    /**
     * 添加参数
     *
     * @param key   key
     * @param value value
     * @return OkhttpParam
     */
    public OkhttpParam addParams(String key, Object value) {
        params.put(key, value);
        return this;
    }

    HashMap getParamMap() {
        return params;
    }

    String getUrl() {
        return url;
    }


    HashMap getHeaders() {
        return headers;
    }
}
