/*
 * Disk cache of strings. get hands out one instance per folder under the app cache dir, and each
 * key is stored as its own file named by the URL-encoded key. Every read and write synchronizes on
 * the instance, so callers that use the same folder name share one lock, and keys come back in
 * order of last write.
 */
package com.miretix.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 简单磁盘缓存：每个cacheName是缓存目录下的一个文件夹，每个key一个文件
 */
public class ACache {
    private static final HashMap<String, ACache> instances = new HashMap<>();
    private final File cacheDir;

    private ACache(File cacheDir) {
        this.cacheDir = cacheDir;
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public static synchronized ACache get(Context context, String cacheName) {
        File dir = new File(context.getCacheDir(), cacheName);
        // Instances are keyed by absolute path, so repeated calls with the same name return the
        // same object.
        ACache cache = instances.get(dir.getAbsolutePath());
        if (cache == null) {
            cache = new ACache(dir);
            instances.put(dir.getAbsolutePath(), cache);
        }
        return cache;
    }

    public synchronized void put(String key, String value) {
        // The folder is made again if it was removed after the instance was built. A failed write
        // is printed and dropped, so the caller gets no error.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(newFile(key))) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized String getAsString(String key) {
        File file = newFile(key);
        if (!file.exists()) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            // The loop reads until the buffer, sized from the file length, is full or the stream
            // ends, and decodes only the bytes read. A missing file or a read error gives null.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int len;
            while (off < data.length && (len = in.read(data, off, data.length - off)) != -1) {
                off += len;
            }
            return new String(data, 0, off, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 所有key，按写入时间先后排列
     */
    public synchronized ArrayList<String> getKeys() {
        ArrayList<String> keys = new ArrayList<>();
        File[] files = cacheDir.listFiles();
        if (files == null) return keys;
        // Sorting by last-modified time means that rewriting a key moves it to the end.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            try {
                keys.add(URLDecoder.decode(file.getName(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return keys;
    }

    public synchronized void clear() {
        File[] files = cacheDir.listFiles();
        if (files == null) return;
        for (File file : files) {
            file.delete();
        }
    }

    private File newFile(String key) {
        try {
            // Encoding keeps any key a single file name: "a b/c" becomes "a+b%2Fc", and getKeys
            // decodes it back.
            return new File(cacheDir, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return new File(cacheDir, String.valueOf(key.hashCode()));
        }
    }
}
