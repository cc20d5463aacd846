/*
 * Carries the call and the IOException from DownloadCallback.onFailure to the main thread, where
 * it calls result.onError.
 */
package com.miretix.okhttplib;

import java.io.IOException;

import okhttp3.Call;

final class FailureNotifier implements Runnable {
    final DownloadCallback outer;
    final Call call;
    final IOException exception;

    FailureNotifier(DownloadCallback outer, Call call, IOException exception){
        this.outer = outer;
        this.call = call;
        this.exception = exception;
    }
    @Override
    public void run() {
        outer.result.onError(call, exception);
    }
}
