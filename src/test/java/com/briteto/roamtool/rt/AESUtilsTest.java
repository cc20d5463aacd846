/*
 * Round-trips a JSON ticket through AESUtils.encrypt and decrypt with one fixed key and IV. It
 * also checks that a null or short key, or text that is not valid ciphertext, makes either call
 * return null rather than throw.
 */
package com.briteto.roamtool.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AESUtilsTest {
    private static final String KEY = "0123456789abcdef";
    private static final String IV = "fedcba9876543210";

    @Test
    public void aTicketDecryptsWithTheSameKeyAndIv() throws Exception {
        String ticket = "{\"sc_id\":\"42\",\"game_key\":\"roam\"}";
        String sealed = AESUtils.encrypt(ticket, KEY, IV);
        assertEquals(ticket, AESUtils.decrypt(sealed, KEY, IV));
    }

    @Test
    public void badKeysAndTextGiveNull() throws Exception {
        assertNull(AESUtils.encrypt("x", null, IV));
        assertNull(AESUtils.encrypt("x", "short", IV));
        assertNull(AESUtils.decrypt("not base64 of blocks!", KEY, IV));
        // The sealed text is valid here, so only the short key can make decrypt return null.
        assertNull(AESUtils.decrypt(AESUtils.encrypt("x", KEY, IV), "short", IV));
    }
}
