/*
 * Posted after the stream has been copied to the end of the file without error.
 */
package com.miretix.okhttplib;

final class StreamCompleteNotifier implements Runnable {
    final DownloadCallback outer;
    StreamCompleteNotifier(DownloadCallback outer){
        this.outer = outer;
    }
    @Override
    public void run() {
        outer.result.onSuccess(outer.file, outer.filePath);

    }
}
