/*
 * Posted when the first write stage in DownloadCallback throws; passes the call and exception to
 * result.onError.
 */
package com.miretix.okhttplib;

import okhttp3.Call;

final class ReadErrorNotifier implements Runnable {
    final DownloadCallback outer;
    final Call call;
    final Exception exception;
    ReadErrorNotifier(DownloadCallback outer, Call call, Exception exception){
        this.outer = outer;
        this.call = call;
        this.exception = exception;
    }
    @Override
    public void run() {
        outer.result.onError(call, exception);

    }
}
