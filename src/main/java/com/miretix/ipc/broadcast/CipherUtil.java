/*
 * Encrypts and decrypts strings with DES using a key built from one class constant, carrying
 * ciphertext as Base64 text. Both methods build a new key and cipher on every call and share no
 * other state. Any exception makes either method return its input unchanged, so a failed call
 * gives back the original string instead of an error.
 */
package com.miretix.ipc.broadcast;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 描述：DES加解密
 *
 *
 * {@hide}
 */
public class CipherUtil {
    /**
     * DES加密，失败时原样返回
     */
    public static String encryptData2DES(String data) {
        try {
            DESKeySpec desKeySpec = new DESKeySpec(KEY_STR.getBytes(StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // The text is encrypted as its UTF-8 bytes, and the same key bytes are needed to
            // decrypt it.
            byte[] bytes = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // Base64.DEFAULT must match the flag that decryptData2DES decodes with.
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {

        }
        // This line is reached only when the try block threw.
        return data;
    }

    /**
     * DES解密，失败时原样返回
     */
    public static String decryptData2DES(String data) {
        try {
            DESKeySpec desKeySpec = new DESKeySpec(KEY_STR.getBytes(StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            // Base64 decoding comes before the cipher step, so input that is not Base64 also ends
            // in the catch and comes back unchanged.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] bytes1 = cipher.doFinal(bytes);
            return new String(bytes1);
        } catch (Exception e) {
            return data;
        }
    }

    /**
     * Both methods read this key, so a round trip works only while they use the same bytes.
     */
    private static final String KEY_STR = "";

}
