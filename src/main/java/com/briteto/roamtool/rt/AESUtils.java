/*
 * Encrypts and decrypts text with AES in CBC mode, using the bytes of the key and IV strings
 * directly. encrypt pads with PKCS5 and returns Base64 text. decrypt Base64-decodes, deciphers,
 * and turns every failure into a null result. Both methods are static, so callers need no instance
 * from getInstance.
 */
package com.briteto.roamtool.rt;

import android.util.Base64;

import com.miretix.util.LogUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {
    private static AESUtils instance;

    private AESUtils() {
    }

    public static AESUtils getInstance() {
        if (instance == null) {
            instance = new AESUtils();
        }
        return instance;
    }

    //加密
    public static String encrypt(String cleartext, String AesKey, String Aesiv) throws Exception {
        // A null key, or one that is not exactly 16 characters, returns null instead of throwing.
        // Other failures, such as a null IV or an IV that is not 16 bytes, are thrown to the
        // caller.
        if (AesKey == null) {
            return null;
        }
        if (AesKey.length() != 16) {
            return null;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] raw = AesKey.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        IvParameterSpec iv = new IvParameterSpec(Aesiv.getBytes());//使用CBC模式，需要一个向量iv
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        byte[] encrypted = cipher.doFinal(cleartext.getBytes("utf-8"));
        // Base64.DEFAULT inserts line breaks into long output and ends the text with a newline.
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    //解密
    public static String decrypt(String encrypted, String AesKey, String Aesiv) throws Exception {
        // Every failure is logged and returned as null, so the declared exception never leaves
        // this method. That covers bad Base64, a wrong key or IV length, and a ciphertext that is
        // not a multiple of 16 bytes, which CBC decryption requires.
        try {
            byte[] encrypted1 = Base64.decode(encrypted, Base64.DEFAULT);//先用base64解码
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec skeySpec = new SecretKeySpec(AesKey.getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec(Aesiv.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] original = cipher.doFinal(encrypted1);
            LogUtil.d("original: " + original.length);
            return new String(original, "utf-8");
        } catch (Exception e) {
            LogUtil.d("err: " + e.getMessage());
            return null;
        }
    }

}
