/*
 * Deletes files or whole folder trees, and builds the path of the app's private files directory,
 * using external storage when it is mounted. The String overload of delFileOrFolder rejects null
 * and hands off to the File overload, which empties a directory depth-first before deleting it.
 * getFilesPath creates the directory if it is missing.
 */
package com.miretix.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 文件工具类
 */
public class FileUtil {

    /**
     * 删除文件或文件夹(含子文件)
     */
    public static boolean delFileOrFolder(String path) {
        if (path == null) return false;
        return delFileOrFolder(new File(path));
    }

    private static boolean delFileOrFolder(File file) {
        if (!file.exists()) return false;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // A child's result is ignored. If a child can't be deleted, the folder stays
                    // non-empty and the final delete returns false.
                    delFileOrFolder(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * 应用私有文件目录(外部存储可用时优先)，以/结尾
     *
     * @param sub 子目录，可为空
     */
    public static String getFilesPath(Context context, String sub) {
        File root = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            root = context.getExternalFilesDir(null);
        }
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = BaseUtil.isEmpty(sub) ? root : new File(root, sub);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The trailing separator lets callers append a file name directly.
        return dir.getAbsolutePath() + File.separator;
    }
}
