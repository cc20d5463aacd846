/*
 * Turns byte counts into readable sizes. One method picks the largest 1024-based unit that keeps
 * the value under 1024 and returns a rounded string. The other two convert to a unit the caller
 * chooses: one divides by 1024 per step and rounds, the other divides by 1000 per step and
 * truncates.
 */
package com.miretix.util;

import java.math.BigDecimal;

public class FormatUtil {
    //输入bytes单位的文件大小，自适应B,K,M,G,TB;结果的大小不超过1024
    public static String getAutoFormatSize(double size) {
        double kb = size / 1024;
        // Below 1024 the raw double is returned unrounded, so 500 gives "500.0B"; 1536 gives kb
        // 1.5 and so "1.50K".
        if (kb < 1) {
            return size + "B";
        } else {
            double mb = kb / 1024;
            if (mb < 1) {
                BigDecimal bd = new BigDecimal(Double.toString(kb));
                return bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "K";
            } else {
                double gb = mb / 1024;
                if (gb < 1) {
                    BigDecimal bd = new BigDecimal(Double.toString(mb));
                    return bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "M";
                } else {
                    double terabyte = gb / 1024;
                    if (terabyte < 1) {
                        BigDecimal bd = new BigDecimal(Double.toString(gb));
                        return bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
                    } else {
                        // The terabyte figure has no upper bound, so 2^50 bytes prints as
                        // "1024.00TB"; this branch builds the BigDecimal straight from the double
                        // before rounding half up.
                        BigDecimal bd = new BigDecimal(terabyte);
                        return bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
                    }
                }
            }
        }

    }

    public enum FileUnit {
        BYTE, KB, MB, GB, TB
    }

    // 输入bytes单位的文件大小，获取所需要GB、MB等尺寸，round：保留小数点位数
    public static double getFormatSize(FileUnit unit, float size, int round) {
        // Each step is a float division by 1024, and a unit that matches no branch, null included,
        // leaves the byte count as it is; 1572864 bytes as MB with round 2 gives 1.5.
        if (unit == FileUnit.BYTE) {

        } else if (unit == FileUnit.KB) {
            size /= 1024;
        } else if (unit == FileUnit.MB) {
            size /= 1024;
            size /= 1024;
        } else if (unit == FileUnit.GB) {
            size /= 1024;
            size /= 1024;
            size /= 1024;
        } else if (unit == FileUnit.TB) {
            size /= 1024;
            size /= 1024;
            size /= 1024;
            size /= 1024;
        }
        return BigDecimal.valueOf(size).
                setScale(round, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    // 输入bytes单位的文件大小，按1000进制获取所需要GB、MB等尺寸（整数）
    public static long getFormatSize2(FileUnit unit, long size) {
        // Every step truncates, so 1999999 bytes as MB gives 1, not 2.
        if (unit == FileUnit.BYTE) {

        } else if (unit == FileUnit.KB) {
            size /= 1000;
        } else if (unit == FileUnit.MB) {
            size /= 1000;
            size /= 1000;
        } else if (unit == FileUnit.GB) {
            size /= 1000;
            size /= 1000;
            size /= 1000;
        } else if (unit == FileUnit.TB) {
            size /= 1000;
            size /= 1000;
            size /= 1000;
            size /= 1000;
        }
        return size;
    }
}
