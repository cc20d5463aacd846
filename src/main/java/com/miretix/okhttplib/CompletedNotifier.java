/*
 * Posted when the whole-body write reaches the content length; reports the file and path to
 * result.onSuccess.
 */
package com.miretix.okhttplib;

final class CompletedNotifier implements Runnable {
    final DownloadCallback outer;
    CompletedNotifier(DownloadCallback outer){
        this.outer = outer;
    }
    @Override
    public void run() {
        outer.result.onSuccess(outer.file, outer.filePath);

    }
}
