/*
 * Runs OkhttpRequest against a local HTTP server to check GET, POST and file download. The server
 * records each request's method, URI and body and replies with a fixed file for /file, or a JSON
 * envelope whose status is 200 for /ok and 500 otherwise. setUp points OkhttpParam at the server,
 * adds a public parameter and registers a status check that parses each reply into Reply, records
 * it and lets it through only when its status is 200; the caller's callback then gets the data
 * field. tearDown clears the OkhttpRequest singleton by reflection, and the await helper polls
 * while idling the main looper.
 */
package com.miretix.okhttplib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Call;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OkhttpRequestTest {
    /** Reply shape that the status check parses, as ApiRequest registers it for ResponseResultBean. */
    public static class Reply {
        /**
         * Filled from the JSON fields of the same names; data holds a JSON text of its own.
         */
        int status;
        String msg;
        String data;
    }

    /**
     * Twenty bytes, so a finished download reports 20 as both total and current.
     */
    private static final byte[] FILE = "apk bytes 0123456789".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;
    /**
     * The handler runs on the server's threads, so it adds under a lock on this list.
     */
    private final List<String> seen = new ArrayList<>();
    private final List<Reply> checked = new ArrayList<>();
    private final List<String> checkedUrls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, read back later through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            synchronized (seen) {
                seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            }
            String path = exchange.getRequestURI().getPath();
            byte[] out = path.equals("/file") ? FILE
                    : ("{\"status\":" + (path.equals("/ok") ? 200 : 500) + ",\"msg\":\"m\",\"data\":\"{\\\"k\\\":1}\"}").getBytes(StandardCharsets.UTF_8);
            // The length is known, so the reply goes out with a fixed content length.
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // The trailing slash lets relative paths such as "ok" join as /ok.
        OkhttpParam.setHost("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        OkhttpParam.addPublicParam("os", "Android");
        // "data" names the field handed to the caller's onSuccess once the check accepts the
        // reply.
        OkhttpRequest.ok().setJsonParseStateResult(Reply.class, "data", new OkhttpCallback.OkhttpStatusResponse() {
            @Override
            public boolean onResponse(String url, String body, Object parsed) {
                checked.add((Reply) parsed);
                checkedUrls.add(url + " " + ((Reply) parsed).status);
                // Only status 200 passes; a false answer keeps the reply from the caller.
                return ((Reply) parsed).status == 200;
            }

            @Override
            public void onError(String url, String body) {
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
        // a fresh OkhttpRequest for later tests: this one keeps its status check and download interceptor
        Field instance = OkhttpRequest.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void getAndPostCarryPublicParamsAndPassTheStatusCheck() {
        final List<String> got = new ArrayList<>();
        // GET puts the parameters in the query string, next to the public os parameter.
        OkhttpRequest.ok().get(new OkhttpParam("ok").addParams("a", "1"), callback(got));
        await(() -> got.size() == 1);
        // The data field arrives as its unquoted text.
        assertEquals("{\"k\":1}", got.get(0));
        assertTrue(seen.get(0), seen.get(0).startsWith("GET /ok?"));
        assertTrue(seen.get(0), seen.get(0).contains("os=Android") && seen.get(0).contains("a=1"));

        // status 500: the registered check refuses the reply, so the caller hears nothing
        OkhttpRequest.ok().post(new OkhttpParam("/fail").addParams("b", "2"), callback(got));
        // Waits until the check has seen the 500 reply, then idles the main looper so a callback
        // posted there would have run before got is checked.
        await(() -> checked.size() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, checked.get(1).status);
        assertEquals(1, got.size());
        // POST sends the parameters in the body, so the URI is a bare /fail.
        assertTrue(seen.get(1), seen.get(1).startsWith("POST /fail ") && seen.get(1).contains("os=Android") && seen.get(1).contains("b=2"));

        // sent back to back, each reply is checked under its own url
        OkhttpRequest.ok().get(new OkhttpParam("ok"), callback(got));
        OkhttpRequest.ok().post(new OkhttpParam("fail"), callback(got));
        await(() -> checkedUrls.size() == 4);
        String host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The two requests may finish in either order, so the last two entries are compared as a
        // set; each url is the host plus path without a query.
        assertEquals(new HashSet<>(Arrays.asList(host + "ok 200", host + "fail 500")), new HashSet<>(checkedUrls.subList(2, 4)));
    }

    @Test
    public void downloadWritesTheFileAndReportsProgress() throws Exception {
        // The sub directory does not exist yet; the assertion below shows the download writes the
        // file there all the same.
        File target = new File(Files.createTempDirectory("dl").toFile(), "sub/app.apk");
        File second = new File(target.getParentFile(), "second.apk");
        final List<File> done = new ArrayList<>();
        // A final array lets the anonymous callback store the last total and current values.
        final long[] progress = {0, 0};
        OkhttpCallback.DownloadResult result = new OkhttpCallback.DownloadResult() {
            @Override
            public void onSuccess(File file, String filePath) {
                done.add(file);
            }

            @Override
            public void onError(Call call, Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onProgress(long total, long current) {
                progress[0] = total;
                progress[1] = current;
            }
        };
        OkhttpRequest.ok().downloadFile(new OkhttpParam("file"), target.getPath(), result);
        // a second download started before the first is answered keeps to its own file
        OkhttpRequest.ok().downloadFile(new OkhttpParam("file"), second.getPath(), result);
        await(() -> done.size() == 2);
        assertArrayEquals(FILE, Files.readAllBytes(target.toPath()));
        assertArrayEquals(FILE, Files.readAllBytes(second.toPath()));
        // At the end both total and current equal the 20 bytes sent.
        assertEquals(FILE.length, progress[0]);
        assertEquals(FILE.length, progress[1]);
        // The download goes out as a bare GET of /file with no query string, though a public
        // parameter is set.
        assertTrue(seen.get(0), seen.get(0).startsWith("GET /file "));
    }

    /**
     * Records only the data argument; any error fails with an AssertionError.
     */
    private static OkhttpCallback.Callback callback(final List<String> got) {
        return new OkhttpCallback.Callback() {
            @Override
            public void onSuccess(String body, String data) {
                got.add(data);
            }

            @Override
            public void onError(Call call, Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    /**
     * Checks the condition every 10 ms for up to 10 seconds, idling the main looper each round so
     * callbacks posted there run; on interrupt it stops early and the final assertion decides.
     */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
