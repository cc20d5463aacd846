/*
 * Downloads ROM zip archives into an app-owned folder and skips the download when the file's
 * checksum matches the expected MD5. The constructor picks the folder once, from external storage
 * when it is mounted and from internal storage otherwise. downloadRom builds the target path and
 * rejects any game name that would resolve outside that folder. It then compares a checksum cached
 * in the "MD5" SharedPreferences, or one computed from the file, with the expected value. On a
 * match it reports success at once; on a mismatch it deletes the file and downloads again, passing
 * progress, success and failure to the Listener.
 */
package com.miretix.mame;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.miretix.okhttplib.OkhttpCallback;
import com.miretix.okhttplib.OkhttpParam;
import com.miretix.okhttplib.OkhttpRequest;
import com.miretix.util.BaseUtil;
import com.miretix.util.FileUtil;
import com.miretix.util.LogUtil;
import com.miretix.util.MD5Util;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import okhttp3.Call;

public class MameDownLoadUtil {
    private String romDir;
    private Context context;
    public interface Listener {
        void onSuccess(String gamename,String romPath);

        void onProgress(long total, long progress);

        void onFail();
    }
    public MameDownLoadUtil(Context context){
        this.context =context;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)){
            // Both branches end romDir with a separator, so downloadRom can append the file name
            // directly.
            romDir = context.getExternalFilesDir(null).getAbsolutePath()+File.separator+"roms/";
        }else {
            romDir = this.context.getFilesDir().getAbsolutePath()+"/ROMs/MAME4all/roms/";
        }
        Log.d("MameDownLoadUtil", "MameDownLoadUtil: "+romDir);
    }

    /**
     * 加载之前保存过的MD5值
     */
    private String loadMd5(String gamename){
        SharedPreferences md5 = context.getSharedPreferences("MD5", Context.MODE_PRIVATE);
        String gameid = md5.getString(gamename, "");
        Log.d("MameDownLoadUtil", "MameDownLoadUtil md5: "+gameid);
        return gameid;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * stops a sibling folder such as "roms2" from matching the prefix "roms". An IOException
     * counts as outside the folder.
     */
    private boolean isInsideDir(File dir, File target) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void saveMd5(String gamename,String newmd5){
        SharedPreferences md5 = context.getSharedPreferences("MD5", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = md5.edit();
        edit.putString(gamename,newmd5);
        edit.commit();
    }

    /**
     * The method is synchronized, so two calls cannot interleave the check-and-delete step on the
     * same path. The download itself finishes later, and listener callbacks arrive after this
     * method has returned.
     */
    public synchronized void downloadRom(Context activity, String rurl, final String gamename, String md5, final Listener listener){
        File dir = new File(romDir);
        if (!dir.exists()){
            dir.mkdirs();
        }
        // For example, a romDir ending in "/roms/" and the gamename "pacman" give
        // ".../roms/pacman.zip". A name like "../x" resolves outside romDir and is rejected below.
        final String savePath = String.format("%s%s.zip", romDir,gamename);
        Log.d("MameDownLoadUtil", "downloadRom: "+savePath);
        if (!isInsideDir(dir, new File(savePath))) {
            Log.d("MameDownLoadUtil", "invalid rom path: "+savePath);
            listener.onFail();
            return;
        }
        //先判断文件是否已存在,存在就直接返回原文件路径
        try {
            File target =new File(savePath);
            String gameid = loadMd5(gamename);
            // An empty string is the default from loadMd5 and means nothing is stored for this
            // game, so the checksum is computed from the file on disk.
            if (gameid.equals("")){
                LogUtil.d("计算MD5");
                gameid = MD5Util.getFileMD5(target);
                if (gameid != null && gameid.equalsIgnoreCase(md5)){
                    saveMd5(gamename,gameid);
                }
            }
            // An empty checksum skips both the early return and the delete, and control falls
            // through to the download.
            if (!BaseUtil.isEmpty(gameid)){
                if (gameid.equalsIgnoreCase(md5)){
                    Log.d("MameDownLoadUtil", "rom文件已存在,直接启动");
                    listener.onSuccess(gamename, savePath);
                    return;
                }
                Log.d("MameDownLoadUtil", "删除错误rom文件");
                // The mismatching file is removed so the download writes a fresh copy at the same
                // path.
                FileUtil.delFileOrFolder(savePath);
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        }

        OkhttpParam param = new OkhttpParam(rurl);
        OkhttpRequest.ok().downloadFile(param, savePath, new OkhttpCallback.DownloadResult() {
            @Override
            public void onProgress(long total, long progress) {
                // This percentage is used only for the log. For example, progress 512 of total
                // 2048 gives "25%".
                String tmp = ((int) ((float) progress / total * 100)) + "%";
                Log.d("MameDownLoadUtil", "download progress >>>" + tmp);
                listener.onProgress(total, progress);
            }

            @Override
            public void onError(Call call, Exception e) {
                Log.d("MameDownLoadUtil", "download onError >>>" + e.getMessage());
                listener.onFail();
            }

            @Override
            public void onSuccess(File file, String path) {
                Log.d("MameDownLoadUtil", path + ">>>download succ!");
                listener.onSuccess(gamename, path);
            }
        });
    }
}
