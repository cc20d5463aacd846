/*
 * Stand-in for the servers' download links (part of StandInServer): the APK that api/version/retval offers, an
 * emulator game's ROM zip and an H5 game's zip (a folder named after the game with its index.html). The stand-in
 * makes each file when first asked and serves it, whole or from a Range, with the MD5 the replies give.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

class Downloads {

    private static final Map<String, byte[]> made = new HashMap<>();

    static String url(String file) {
        return "https://" + StandInServer.API_HOST + "/files/" + file;
    }

    static String md5(String file) {
        return GameHall.md5Hex(file(file));
    }

    static synchronized byte[] file(String file) {
        byte[] bytes = made.get(file);
        if (bytes == null) {
            bytes = make(file);
            if (bytes != null) {
                made.put(file, bytes);
            }
        }
        return bytes;
    }

    private static byte[] make(String file) {
        String name = file.substring(file.lastIndexOf('/') + 1);
        if (!name.matches("[A-Za-z0-9_.-]+")) {
            return null;
        }
        try {
            if (file.startsWith("app/") && name.endsWith(".apk")) {
                return zip("assets/version.txt", name.getBytes(StandardCharsets.UTF_8));
            }
            if (file.startsWith("roms/") && name.endsWith(".zip")) {
                String key = name.substring(0, name.length() - 4);
                byte[] rom = new byte[4096];
                byte[] seed = key.getBytes(StandardCharsets.UTF_8);
                for (int i = 0; i < rom.length; i++) {
                    rom[i] = (byte) (seed[i % seed.length] ^ i);
                }
                return zip(key + ".bin", rom);
            }
            if (file.startsWith("h5/") && name.endsWith(".zip")) {
                String key = name.substring(0, name.length() - 4);
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + key + "</title></head>"
                        + "<body><h1>" + key + "</h1></body></html>";
                return zip(key + "/index.html", html.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] zip(String entry, byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry e = new ZipEntry(entry);
            e.setTime(0);
            zip.putNextEntry(e);
            zip.write(content);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    MockResponse serve(String path, String range) {
        byte[] bytes = file(path.substring("files/".length()));
        if (bytes == null) {
            return new MockResponse().setResponseCode(404);
        }
        int from = 0;
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
        }
        if (from >= bytes.length && from > 0) {
            return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + bytes.length);
        }
        MockResponse response = new MockResponse()
                .setHeader("Content-Type", "application/octet-stream")
                .setBody(new Buffer().write(bytes, from, bytes.length - from));
        if (from > 0) {
            response.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        return response;
    }
}
