/*
 * Downloads an update APK into an "apk" folder under the external cache, named after the app's
 * label, checks it against an expected MD5, and opens the system installer. The foreground path
 * reuses a cached file whose hash matches, otherwise downloads with notification progress,
 * verifies the hash and installs, reporting to the static progress listener. The background path
 * keeps each file's hash in SharedPreferences and skips the download when the stored hash matches;
 * it never installs. A listener has to be set with setOnUpdateProgress before a foreground
 * download for its callbacks to reach it. isNeedUpdate compares the installed versionCode with a
 * given one.
 */
package com.miretix.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.content.FileProvider;

import com.miretix.library.R;
import com.miretix.okhttplib.OkhttpCallback;
import com.miretix.okhttplib.OkhttpParam;
import com.miretix.okhttplib.OkhttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.Call;

/**
 * 自动检查版本更新工具类
 */
public class UpdateUtil {

    /**
     * Replaced on every downloadApk call, and the download callbacks read this field when they
     * fire, so they use whichever instance the most recent call created.
     */
    private static NotificationUtil notificationUtil;
    /**
     * Shared by all foreground downloads; while null, results and progress are only shown in the
     * notification.
     */
    private static OnUpdateProgress progressListener;

    /**
     * 前台下载Apk
     */
    public synchronized static void downloadApk(Context context, String downloadUrl, String md5) {
        // The app label serves as both the APK file name and the notification header, so it has to
        // be a string resource.
        String appName = context.getResources().getString(context.getApplicationInfo().labelRes);
        notificationUtil = new NotificationUtil(context, R.layout.downnotice);
        notificationUtil.setBuilder(false, false, "download");
        String dirPath = String.format("%s/apk/", context.getExternalCacheDir());
        File destDir = new File(dirPath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        // For a label "Shop" this gives "<external cache>/apk/Shop.apk". Every version uses the
        // same path, so an earlier download can already be sitting there.
        final String apkPath = String.format("%s%s.apk", dirPath, appName);
        try {
            File file = new File(apkPath);
            // computeMd5 returns null when no file exists, so this block only acts on an existing
            // file: a matching hash installs it and skips the download, a different hash deletes
            // it.
            String md5Value = computeMd5(file);
            if (!BaseUtil.isEmpty(md5Value)) {
                if (md5Value.equalsIgnoreCase(md5)) {
                    installNormal(context, file);
                    return;
                } else {
                    FileUtil.delFileOrFolder(apkPath);
                }
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        }

        // Copied into a final local because the md5 parameter of onSuccess shadows the outer one.
        final String expectedMd5 = md5;
        OkhttpParam param = new OkhttpParam(downloadUrl);
        OkhttpRequest.ok().downloadFile(param, apkPath, new OkhttpCallback.DownloadResult() {

            // Kept from the latest onProgress so onSuccess and onError can reset the bar; stays
            // null if no progress was ever reported.
            private RemoteViews remoteView;

            @Override
            public void onSuccess(File file, String md5) {
                // Id 1 matches the send(1) in onProgress, so the progress notification is removed.
                notificationUtil.cancel(1);
                try {
                    if (remoteView != null) {
                        remoteView.setTextViewText(R.id.tv_rate, "0");
                        remoteView.setProgressBar(R.id.progress_bar, 100, 0, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String fileMd5 = null;
                try {
                    fileMd5 = computeMd5(file);
                } catch (NoSuchAlgorithmException | IOException e) {
                    e.printStackTrace();
                }
                // A null hash (file missing or unreadable) counts as a mismatch: the file is
                // deleted, the error is reported and nothing is installed.
                if (fileMd5 == null || !fileMd5.equalsIgnoreCase(expectedMd5)) {
                    FileUtil.delFileOrFolder(apkPath);
                    if (progressListener != null) {
                        progressListener.onError(new IOException("MD5 mismatch: " + file.getName()), true);
                    }
                    return;
                }
                installNormal(context, file);
                if (progressListener != null) {
                    progressListener.onSuccess(file);
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                notificationUtil.cancel(1);
                try {
                    if (remoteView != null) {
                        remoteView.setTextViewText(R.id.tv_rate, "0");
                        remoteView.setProgressBar(R.id.progress_bar, 100, 0, false);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                if (progressListener != null) {
                    progressListener.onError(e, true);
                }
            }

            @Override
            public void onProgress(long total, long current) {
                // For example, current 512 and total 2048 give 0.25 × 100 = 25, shown as "25%".
                int rate = (int) ((current / (float) total) * 100);
                String rateValue = rate + "%";
                // Fetched again on each tick rather than cached once.
                remoteView = notificationUtil.getRemoteViews();
                if (remoteView != null) {
                    try {
                        remoteView.setTextViewText(R.id.tv_header, appName);
                        remoteView.setImageViewResource(R.id.iv_icon, context.getApplicationInfo().icon);
                        remoteView.setTextViewText(R.id.tv_rate, rateValue);
                        remoteView.setProgressBar(R.id.progress_bar, (int) total, (int) current, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Sending the same id again updates the existing notification instead of posting a
                // new one.
                notificationUtil.send(1);
                if (progressListener != null) {
                    progressListener.onLoading(rateValue);
                }
            }
        });
    }

    /**
     * 后台下载Apk
     */
    public synchronized static void downloadApkBackGroud(Context context, String downloadUrl, String md5) {
        // Silent variant: no notification, no listener calls and no install; it only makes sure a
        // matching APK is on disk.
        String appName = context.getResources().getString(context.getApplicationInfo().labelRes);
        String dirPath = String.format("%s/apk/", context.getExternalCacheDir());
        File destDir = new File(dirPath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        final String apkPath = String.format("%s%s.apk", dirPath, appName);
        try {
            File file = new File(apkPath);
            // The key is the full APK path. getString defaults to "", so an empty result means no
            // hash is stored yet.
            String storedMd5 = getStoredMd5(context, apkPath);
            if (storedMd5.equals("")) {
                // 本地获取不到,计算MD5
                LogUtil.d("本地获取不到，开始计算MD5");
                storedMd5 = MD5Util.getFileMD5(file);
                if (storedMd5 != null) {
                    // A hash is stored only when one is computed, so later calls can skip hashing
                    // the file.
                    storeMd5(context, apkPath, storedMd5);
                }
            }
            if (!BaseUtil.isEmpty(storedMd5)) {
                // The file has to exist as well, because a stale stored hash can outlive a deleted
                // file.
                if (storedMd5.equalsIgnoreCase(md5) && file.exists()) {
                    LogUtil.d("文件已存在，下次启动应用提示更新");
                    return;
                } else {
                    // A mismatch deletes the file and clears the stored hash, so the next call
                    // rehashes whatever the new download leaves behind.
                    FileUtil.delFileOrFolder(apkPath);
                    storeMd5(context, apkPath, "");
                }
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        }

        OkhttpParam param = new OkhttpParam(downloadUrl);
        OkhttpRequest.ok().downloadFile(param, apkPath, new OkhttpCallback.DownloadResult() {

            @Override
            public void onSuccess(File file, String md5) {
                // The hash is not checked or stored here; only logged.
                LogUtil.d(md5 + ">>>download succ!");
            }

            @Override
            public void onError(Call call, Exception e) {
                LogUtil.d("download onError >>>" + e.getMessage());
            }

            @Override
            public void onProgress(long total, long current) {
                int rate = (int) ((current / (float) total) * 100);
                String rateValue = rate + "%";
                LogUtil.d("download progress >>>" + rateValue);
            }
        });
    }

    public synchronized static void installNormal(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    /**
     * 检查版本更新
     *
     * @return true 需要更新版本、false 不需要更新版本
     */
    public synchronized static boolean isNeedUpdate(Context context, int verCode) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            int serverCode = packageInfo.versionCode;
            if (serverCode < verCode) {
                //需要更新
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //不需要更新
        return false;
    }

    public static void setOnUpdateProgress(OnUpdateProgress listener) {
        progressListener = listener;
    }

    /**
     * 计算文件的MD5值
     */
    private static String computeMd5(File file) throws IOException, NoSuchAlgorithmException {
        // Anything other than an existing regular file yields null, which callers treat as nothing
        // to reuse.
        if (!file.isFile()) {
            return null;
        }
        byte[] buffer = new byte[1024];
        int len;
        MessageDigest digest = MessageDigest.getInstance("MD5");
        FileInputStream in = new FileInputStream(file);
        try {
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            // Closed in finally, so a read error doesn't leak the stream.
            in.close();
        }
        // BigInteger drops leading zero bytes, so %032x pads the hex back to the full 32
        // characters for comparison.
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }

    private static String getStoredMd5(Context context, String path) {
        // Hashes live in the private "MD5" preferences file, keyed by absolute APK path.
        SharedPreferences preferences = context.getSharedPreferences("MD5", Context.MODE_PRIVATE);
        String check = preferences.getString(path, "");
        LogUtil.d("UpdateUtil md5: " + check);
        return check;
    }

    private static void storeMd5(Context context, String path, String md5) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MD5", Context.MODE_PRIVATE).edit();
        editor.putString(path, md5);
        // commit writes synchronously, so the value is on disk before the caller continues.
        editor.commit();
    }

    /**
     * In this class's own calls, isOnCallback is always true.
     */
    public interface OnUpdateProgress {

        void onSuccess(File file);

        void onError(Throwable throwable, boolean isOnCallback);

        void onLoading(String percent);
    }
}
