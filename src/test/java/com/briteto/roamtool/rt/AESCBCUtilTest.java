package com.briteto.roamtool.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AESCBCUtilTest {

    /** The ticket as the servers make it (CONTRACTS.md): AES/CBC/PKCS5Padding, Base64. */
    private static String ticket(String json, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("Hc3vNw8KpY1dFj6B".getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void decryptsTheGameTicketAndRejectsAnotherKey() throws Exception {
        String json = "{\"sc_id\":42,\"game_key\":\"g1\",\"token\":\"t\",\"signal_url\":\"wss://www.roamhost.example/signal/game/42\"}";
        assertEquals(json, AESCBCUtil.decrypt(ticket(json, "Rg7uQe2LxP4mZs9T")));
        assertThrows(Exception.class, () -> AESCBCUtil.decrypt(ticket(json, "0000000000000000")));
    }
}
