/*
 * Reports the given length as the total, along with the download's own downloadedBytes as read
 * when the Runnable runs on the main thread.
 */
package com.miretix.okhttplib;

final class ProgressNotifier implements Runnable {
    final DownloadCallback outer;
    final long progress;
    ProgressNotifier(DownloadCallback outer, long progress){
        this.outer = outer;
        this.progress = progress;
    }
    @Override
    public void run() {
        outer.result.onProgress(progress, outer.downloadedBytes);

    }
}
