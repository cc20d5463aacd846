package com.briteto.roamtool.listener;

import java.io.File;

/**
 * Outcome of ZipUtils.downloadZip, on the main thread.
 */
public interface DownloadZipListener {
    /**
     * @param f    the downloaded zip, its MD5 checked
     * @param path the folder the zip unpacks to
     */
    void onSuccess(File f, String path);

    void onLoading(int percent);

    void onError(Exception e);
}
