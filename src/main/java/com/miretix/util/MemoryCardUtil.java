/*
 * Reports whether primary external storage is mounted and measures its total and free space. Both
 * size methods check the mount state first and return -1 when it is not mounted. Otherwise they
 * multiply the StatFs block size by a block count and pass the byte total to
 * FormatUtil.getFormatSize2 with the caller's unit.
 */
package com.miretix.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class MemoryCardUtil {
    /**
     * @return - true : 存在 false：不存在
     */
    public static boolean checkState() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports false.
        return Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED) ? true : false;
    }

    public static String getPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static long getSDAllSize(FormatUtil.FileUnit unit) {
        // 得到整个内存卡的空间
        if (!checkState())
            return -1;

        File file = Environment.getExternalStorageDirectory();
        StatFs fs = new StatFs(file.getPath());
        long blockSize = fs.getBlockSizeLong();
        long blockCount = fs.getBlockCountLong();
        return FormatUtil.getFormatSize2(unit, blockSize * blockCount);
    }

    /**
     * SDCard剩余空间大小
     *
     * @param unit 单位
     * @return
     */
    public static long getSDFreeSize(FormatUtil.FileUnit unit) {
        if (!checkState())
            return -1;

        File file = Environment.getExternalStorageDirectory();
        StatFs fs = new StatFs(file.getPath());

        long blockSize = fs.getBlockSizeLong();
        // Available blocks exclude those the file system reserves, so this can be smaller than the
        // total free blocks.
        long freeBlocks = fs.getAvailableBlocksLong();

        return FormatUtil.getFormatSize2(unit, blockSize * freeBlocks);
    }
}
