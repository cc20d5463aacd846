/*
 * Computes MD5 digests of files and strings and renders them as 32-character hex text. The three
 * entry points differ in output case and failure handling. getFileMD5 returns lowercase and lets
 * exceptions propagate, getMD5 returns uppercase and null on any error, and getMd5 returns
 * lowercase and an empty string on error.
 */
package com.miretix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    static char[] HEX_DIGITS = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Assumes exactly 16 bytes, the MD5 digest length; >>> 4 & 15 keeps the high nibble and & 15
     * the low one, giving uppercase digits.
     */
    private static String toHex(byte[] data) {
        char[] chars = new char[32];
        int i = 0;

        for (int j = 0; j < 16; ++j) {
            chars[i++] = HEX_DIGITS[data[j] >>> 4 & 15];
            chars[i++] = HEX_DIGITS[data[j] & 15];
        }

        return new String(chars);
    }

    public static String getFileMD5(File file) throws NoSuchAlgorithmException, IOException {
        // Returns null for a missing path or a directory rather than throwing.
        if (!file.isFile()) {
            return null;
        } else {
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);

            try {
                int len;
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            // Signum 1 keeps the digest positive even when its first byte has the high bit set,
            // and %032x restores leading zero nibbles that BigInteger drops, so the result is 32
            // lowercase digits.
            BigInteger bigInt = new BigInteger(1, digest.digest());
            return String.format("%032x", bigInt);
        }
    }

    public static String getMD5(File file) {
        FileInputStream fis = null;

        String result;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            byte[] buffer = new byte[2048];

            int length;
            while ((length = fis.read(buffer)) != -1) {
                md.update(buffer, 0, length);
            }

            byte[] digest = md.digest();
            result = toHex(digest);
            // The finally block still closes the stream after this return.
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public static String getMd5(String password) {
        // Stays "" if anything fails, including a null password, whose NullPointerException is
        // caught below.
        Object result = "";

        try {
            // Uses the platform default charset, so non-ASCII input can hash differently where
            // defaults differ.
            byte[] btInput = password.getBytes();
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(btInput);
            byte[] md = mdInst.digest();
            int j = md.length;
            char[] str = new char[j * 2];
            int k = 0;

            for (int i = 0; i < j; ++i) {
                byte byte0 = md[i];
                str[k++] = HEX_DIGITS[byte0 >>> 4 & 15];
                str[k++] = HEX_DIGITS[byte0 & 15];
            }

            result = new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The shared table is uppercase, so lowercasing here makes this output differ from getMD5
        // for the same bytes.
        return ((String) result).toLowerCase();
    }
}
