package com.briteto.roamtool.rt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the game ticket (data.result) of the playGame, takePlayGame and reconPlayGame replies:
 * Base64 text of AES/CBC/PKCS5Padding over UTF-8 JSON, with the key and IV the servers use.
 */
public class AESCBCUtil {
    private static final String KEY = "Rg7uQe2LxP4mZs9T";
    private static final String IV = "Hc3vNw8KpY1dFj6B";

    public static String decrypt(String encrypted) throws Exception {
        byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }
}
