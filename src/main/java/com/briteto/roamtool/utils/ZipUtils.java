package com.briteto.roamtool.utils;

import android.content.Context;

import com.briteto.roamtool.listener.DownloadZipListener;
import com.miretix.okhttplib.OkhttpCallback;
import com.miretix.okhttplib.OkhttpParam;
import com.miretix.okhttplib.OkhttpRequest;
import com.miretix.util.LogUtil;
import com.miretix.util.MD5Util;
import com.miretix.util.MainHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import okhttp3.Call;

/**
 * Downloads an H5 game's zip, checks it against the MD5 the server gave, and unpacks it.
 */
public class ZipUtils {

    /**
     * Saves url to the cache folder (zip/&lt;name&gt;.zip) and reports, on the main thread, the
     * progress, then either the file with the folder it unpacks to, or an error when the download
     * fails or the file's MD5 differs (the file is then deleted).
     */
    public static void downloadZip(Context context, String url, String md5, DownloadZipListener listener) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        String savePath = context.getCacheDir().getAbsolutePath() + "/zip/" + name;
        OkhttpRequest.ok().downloadFile(new OkhttpParam(url), savePath, new OkhttpCallback.DownloadResult() {
            @Override
            public void onSuccess(File file, String path) {
                try {
                    String fileMd5 = MD5Util.getFileMD5(file);
                    if (!fileMd5.equalsIgnoreCase(md5)) {
                        file.delete();
                        listener.onError(new IOException("md5 mismatch: " + fileMd5 + " != " + md5));
                        return;
                    }
                    listener.onSuccess(file, getRootDir(file));
                } catch (Exception e) {
                    listener.onError(e);
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                LogUtil.e("downloadZip onError:" + e.getMessage());
                listener.onError(e);
            }

            @Override
            public void onProgress(long total, long current) {
                if (total > 0) {
                    MainHandler.getInstance().post(() -> listener.onLoading((int) (current * 100 / total)));
                }
            }
        });
    }

    /**
     * The top folder of the zip's first entry ("" when the entries lie at its root).
     */
    private static String getRootDir(File zip) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            if (!zipFile.entries().hasMoreElements()) return "";
            String name = zipFile.entries().nextElement().getName();
            int slash = name.indexOf('/');
            return slash < 0 ? "" : name.substring(0, slash);
        }
    }

    /**
     * Unpacks zipPath into outDir, keeping its folders.
     */
    public static void UnZipFolder(String zipPath, String outDir) throws Exception {
        File out = new File(outDir);
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zis.getNextEntry()) != null) {
                File target = new File(out, entry.getName());
                String outPath = out.getCanonicalPath();
                String targetPath = target.getCanonicalPath();
                if (!targetPath.equals(outPath) && !targetPath.startsWith(outPath + File.separator)) {
                    throw new IOException("zip entry outside output dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(target)) {
                    int len;
                    while ((len = zis.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                }
            }
        }
    }
}
