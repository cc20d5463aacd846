/*
 * Checks FormatUtil's byte-size formatting and MD5Util's digests of a file and a string. Sizes use
 * 1024-based units: 1536 bytes is 1.5 K shown with two decimals, while 500 bytes stays in B with
 * one. getFormatSize takes a number of decimal places, and getFormatSize2 gives a whole number, so
 * 1999999 bytes, about 1.91 MB, yields 1.
 */
package com.miretix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FormatAndMd5Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sizesFormatInTheirUnits() {
        assertEquals("500.0B", FormatUtil.getAutoFormatSize(500));
        assertEquals("1.50K", FormatUtil.getAutoFormatSize(1536));
        assertEquals("2.00GB", FormatUtil.getAutoFormatSize(2L * 1024 * 1024 * 1024));
        assertEquals(1.5, FormatUtil.getFormatSize(FormatUtil.FileUnit.MB, 1572864, 2), 0);
        assertEquals(1, FormatUtil.getFormatSize2(FormatUtil.FileUnit.MB, 1999999));
    }

    @Test
    public void fileMd5KeepsLeadingZeros() throws Exception {
        // TemporaryFolder removes the file after the test.
        File file = tmp.newFile("apk");
        Files.write(file.toPath(), "update-142".getBytes(StandardCharsets.UTF_8));
        // Digests keep all 32 hex digits, leading zeros included; getFileMD5 and getMd5 give
        // lowercase, getMD5 uppercase, and the same bytes as a file or a string give the same
        // digest.
        assertEquals("00c35aa81d7ab823ec9daca0fba99efb", MD5Util.getFileMD5(file));
        assertEquals("00C35AA81D7AB823EC9DACA0FBA99EFB", MD5Util.getMD5(file));
        assertEquals("00c35aa81d7ab823ec9daca0fba99efb", MD5Util.getMd5("update-142"));
    }
}
