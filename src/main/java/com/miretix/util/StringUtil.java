/*
 * String helpers that splice text into one character position, cut a string before or after the
 * first or last occurrence of a substring, and convert between text and hex-digit-pair strings in
 * a named charset.
 */
package com.miretix.util;

import java.io.UnsupportedEncodingException;

public class StringUtil {


    /**
     * 替换字符串某一位置的字符
     */
    public static String set(String str, int index, String msg) {
        // Replaces the single character at index with msg of any length; for example set("abc", 1,
        // "XY") gives "aXYc". index must lie in 0..length-1, or substring throws.
        if (index == 0) return msg + str.substring(index + 1);
        else if (str.length() - 1 == index) return str.substring(0, index) + msg;
        else return str.substring(0, index) + msg + str.substring(index + 1);
    }

    /**
     * 字符串indexOf方法获取索引后 从indexOf开始用subString截取后续字符串
     */
    public static String subStringBehind1(String msg, String c) {
        // The result starts with c itself; when c is absent, indexOf returns -1 and substring
        // throws.
        return msg.substring(msg.indexOf(c));
    }

    public static String subStringBehind2(String msg, String c) {
        return msg.substring(msg.lastIndexOf(c));
    }

    /**
     * 字符串indexOf方法获取索引后 从indexOf开始用subString截取前续字符串
     */
    public static String subStringFront1(String msg, String c) {
        // The result stops just before c, which is excluded; an absent c makes substring throw.
        return msg.substring(0, msg.indexOf(c));
    }

    public static String subStringFront2(String msg, String c) {
        return msg.substring(0, msg.lastIndexOf(c));
    }


    /**
     * 十六进制字符串按指定字符集解码为字符串
     */
    public static String decode(String value, String charSet) {
        String hex1;
        int int1;
        try {
            // Two hex digits form one byte, and an odd trailing digit is ignored; a non-hex pair
            // throws NumberFormatException, which is not caught.
            byte[] fileBytes = new byte[value.length() / 2];
            for (int i = 0; i < fileBytes.length; i++) {
                hex1 = value.substring(i * 2, i * 2 + 2);
                int1 = Integer.parseInt(hex1, 16);
                fileBytes[i] = (byte) (int1 & 0xff);
            }
            byte[] newByteArray = new byte[fileBytes.length];
            System.arraycopy(fileBytes, 0, newByteArray, 0, newByteArray.length);
            return new String(newByteArray, 0, newByteArray.length, charSet);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
        // Reached only when charSet is not supported.
        return "";
    }


    /**
     * 字符串按指定字符集编码为十六进制字符串
     */
    public static String encode(String msg, String CharSet) {
        try {
            // The bytes of msg in CharSet are passed to MathUtil.bytesToHexFun1; an unsupported
            // charset returns "".
            return MathUtil.bytesToHexFun1(msg.getBytes(CharSet));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

}
