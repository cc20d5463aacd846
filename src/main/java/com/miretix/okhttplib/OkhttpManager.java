/*
 * Contract for the HTTP client: a file download plus GET, POST and a request that takes an int
 * method code. The last three each come in a plain form and a Sync-named form, and all of them
 * report through OkhttpCallback.
 */
package com.miretix.okhttplib;

/**
 * Http请求接口
 */
public interface OkhttpManager {
    void downloadFile(OkhttpParam param, String filePath, OkhttpCallback.DownloadResult result);

    void get(OkhttpParam param, OkhttpCallback.Callback callback);

    void getSync(OkhttpParam param, OkhttpCallback.Callback callback);

    void request(int method, OkhttpParam param, OkhttpCallback.Callback callback);

    void requestSync(int method, OkhttpParam param, OkhttpCallback.Callback callback);

    void post(OkhttpParam param, OkhttpCallback.Callback callback);

    void postSync(OkhttpParam param, OkhttpCallback.Callback callback);
}
