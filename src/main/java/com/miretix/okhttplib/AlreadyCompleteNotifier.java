/*
 * Posted when the file length already equals the body's content length, so nothing is streamed.
 */
package com.miretix.okhttplib;

final class AlreadyCompleteNotifier implements Runnable {
    final DownloadCallback outer;
    AlreadyCompleteNotifier(DownloadCallback outer){
        this.outer = outer;
    }
    @Override
    public void run() {
        outer.result.onSuccess(outer.file, outer.filePath);

    }
}
