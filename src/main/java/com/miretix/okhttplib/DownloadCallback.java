/*
 * Handles the download response on OkHttp's thread. It first removes its call from activeCalls. It
 * then writes the whole body through the stream that downloadFile opened for it and reports
 * completion or progress. After that it streams the body onto the end of file through a
 * RandomAccessFile. Every outcome is posted to MainHandler as one of the notifier Runnables.
 */
package com.miretix.okhttplib;

import com.miretix.util.MainHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

class DownloadCallback implements Callback {
    final OkhttpRequest outer;
    final OkhttpCallback.DownloadResult result;
    final File file;
    final String filePath;
    /** This download's own stream and count, so a later download can't write into them. */
    final FileOutputStream fileOutput;
    long downloadedBytes;
    DownloadCallback(OkhttpRequest outer, OkhttpCallback.DownloadResult result, File file, String filePath){
        this.outer = outer;
        this.fileOutput = outer.fileOutput;
        this.result = result;
        this.file = file;
        this.filePath = filePath;
    }


    @Override
    public void onFailure(Call call, IOException e) {
        // Found by identity because the map is keyed by url; removing through values() drops the
        // entry that holds this call.
        for (Object ca : outer.activeCalls.values()){
            if ((Call) ca == call) {
                outer.activeCalls.values().remove(ca);
                break;
            }
        }
        MainHandler.getInstance().post(new FailureNotifier(this, call, e));
    }

    @Override
    public void onResponse(Call call, Response response) {
        for (Object ca : outer.activeCalls.values()){
            if ((Call) ca == call) {
                outer.activeCalls.values().remove(ca);
                break;
            }
        }
        InputStream is = null;
        byte[] buffer = new byte[2048];
        int len;
        RandomAccessFile savedFile = null;
        try {
            // A null body throws here and is reported through ReadErrorNotifier, and the second
            // stage does not run.
            byte[] bytes = response.body().bytes();
            fileOutput.write(bytes);
            downloadedBytes += bytes.length;
            long length = response.body().contentLength();
            // Example: after 3000 bytes with contentLength 3000, completion is posted, the stream
            // is closed and the method returns. An unknown length of -1 also counts as complete.
            if (downloadedBytes >= length) {
                MainHandler.getInstance().post(new CompletedNotifier(this));
                fileOutput.flush();
                fileOutput.close();
                return;
            }
            // Otherwise progress is posted and control falls through to the streaming stage; the
            // catch below returns instead.
            MainHandler.getInstance().post(new ProgressNotifier(this, length));

        } catch (final Exception e){
            MainHandler.getInstance().post(new ReadErrorNotifier(this, call, e));
            return;

        }

        // write the body into the target file from its current length
        try {
            ResponseBody body = response.body();
            if (body == null) {
                return;
            }
            long contentLength = body.contentLength();
            // Equal sizes mean the file is already whole, and nothing is streamed.
            if (contentLength == file.length()){
                MainHandler.getInstance().post(new AlreadyCompleteNotifier(this));
                return;
            }

            is = body.byteStream();

            // "rwd" writes content to storage on each write, and the seek makes the data go after
            // the existing bytes.
            savedFile = new RandomAccessFile(file, "rwd");
            savedFile.seek(file.length());
            while ((len = is.read(buffer)) != -1) {
                savedFile.write(buffer, 0, len);
            }
            MainHandler.getInstance().post(new StreamCompleteNotifier(this));
        } catch (final Exception e){
            MainHandler.getInstance().post(new StreamErrorNotifier(this, call, e));
        } finally {
            // Both streams are closed on every path; a failure while closing is only printed.
            try {
                if (is != null){
                    is.close();
                }

                if (savedFile != null){
                    savedFile.close();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
