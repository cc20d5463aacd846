/*
 * Groups the callback interfaces of the HTTP layer: a plain request result with an optional parsed
 * field, a file download result with progress, and a status hook that can stop onSuccess.
 */
package com.miretix.okhttplib;

import java.io.File;

import okhttp3.Call;

/**
 * Http请求回调，全部在主线程回调
 */
public class OkhttpCallback {

    /**
     * 普通请求回调
     */
    public interface Callback {
        /**
         * @param body  返回的原始内容
         * @param field 注册的解析字段(setJsonParseStateResult)的值，未注册时为null
         */
        void onSuccess(String body, String field);

        void onError(Call call, Exception e);
    }

    /**
     * 文件下载回调
     */
    public interface DownloadResult {
        void onSuccess(File file, String filePath);

        void onError(Call call, Exception e);

        /**
         * ZipUtils turns this into a percentage only when total is above zero.
         */
        void onProgress(long total, long current);
    }

    /**
     * 返回状态统一处理
     */
    public interface OkhttpStatusResponse {
        /**
         * @return true 继续回调onSuccess，false 拦截
         */
        boolean onResponse(String url, String body, Object parsed);

        void onError(String url, String body);
    }
}
