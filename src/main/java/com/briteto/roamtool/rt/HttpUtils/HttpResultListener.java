package com.briteto.roamtool.rt.HttpUtils;

/**
 * Result of an HttpToolOld request, called on an OkHttp worker thread: the body, status code and
 * message of the reply, or the failure.
 */
public interface HttpResultListener {
    void onResponse(String body, int code, String msg);

    void onFailure(Exception e);
}
