/*
 * Builds a small zip in memory, holding a g1 folder with an index.html, and serves it from a local
 * HttpServer. The test downloads it through ZipUtils.downloadZip, which reports through a
 * listener, and then unpacks it. One download uses a hash that does not match and must end in
 * onError. A second uses the real MD5 and must yield the file plus the folder name g1, and
 * unpacking that file must recreate g1/index.html with the original text. The download is
 * asynchronous, so a helper polls until a callback fires.
 */
package com.briteto.roamtool.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.briteto.roamtool.listener.DownloadZipListener;
import com.miretix.okhttplib.OkhttpRequest;
import com.miretix.util.MD5Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZipUtilsTest {
    private HttpServer server;
    private byte[] zip;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bytes are read only after the try block, because closing the ZipOutputStream is what
        // writes the central directory.
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            // The directory entry "g1/" comes first, and the download later reports "g1" as the
            // path.
            zos.putNextEntry(new ZipEntry("g1/"));
            zos.putNextEntry(new ZipEntry("g1/index.html"));
            zos.write("<html>g1</html>".getBytes(StandardCharsets.UTF_8));
        }
        zip = bytes.toByteArray();
        // Port 0 lets the system pick a free port, which is later read back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/g1.zip", exchange -> {
            // The declared length equals the payload, so the client sees a complete, sized body.
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(zip);
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // a fresh OkhttpRequest for later tests: this one keeps the download interceptor
        Field instance = OkhttpRequest.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private Object download(String md5) throws Exception {
        // Holds either an Object[] of file and path or the exception; an AtomicReference is used
        // because the callbacks need not run on the test thread.
        AtomicReference<Object> result = new AtomicReference<>();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/g1.zip";
        ZipUtils.downloadZip(RuntimeEnvironment.getApplication(), url, md5, new DownloadZipListener() {
            @Override
            public void onSuccess(File f, String path) {
                result.set(new Object[]{f, path});
            }

            @Override
            public void onLoading(int percent) {
            }

            @Override
            public void onError(Exception e) {
                result.set(e);
            }
        });
        // Polls for at most 500 rounds of 10 ms, about 5 s, idling the main looper each round so
        // that callbacks posted there can run; on timeout it returns null.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    @Test
    public void downloadChecksTheMd5AndTheZipUnpacksToItsFolder() throws Exception {
        // The expected MD5 is taken from exactly the bytes the server sends, written to a temp
        // file because MD5Util hashes a file.
        File tmp = File.createTempFile("game", ".zip");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(zip);
        }
        String md5 = MD5Util.getFileMD5(tmp);

        Object bad = download("0123456789abcdef0123456789abcdef");
        assertTrue(bad instanceof Exception);

        Object[] ok = (Object[]) download(md5);
        File f = (File) ok[0];
        assertEquals("g1", ok[1]);
        File out = Files.createTempDirectory("h5").toFile();
        // The archive is unpacked into a fresh temp directory, so index.html must appear under
        // out/g1/.
        ZipUtils.UnZipFolder(f.getAbsolutePath(), out.getAbsolutePath());
        File index = new File(out, ok[1] + File.separator + "index.html");
        assertEquals("<html>g1</html>", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));

    }
}
