/*
 * Keeps one private SharedPreferences file behind a lazily made singleton. Each put stores the
 * value at once in memory and writes it to disk in the background through apply. Each get falls
 * back to the caller's default for a missing key.
 */
package com.briteto.jyengine.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The engine's SharedPreferences file. getInstance(Context) opens it once; CacheManager keeps the
 * game settings in it.
 */
public class SharePreUtil {
    private static final String SP_NAME = "jy_config";
    /**
     * Volatile so the double-checked lock never hands out a half-built instance.
     */
    private static volatile SharePreUtil instance;
    private final SharedPreferences sp;

    private SharePreUtil(Context context) {
        // Using the application context keeps an activity from being held; a context passed to
        // later getInstance calls is ignored.
        sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static SharePreUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (SharePreUtil.class) {
                if (instance == null) {
                    instance = new SharePreUtil(context);
                }
            }
        }
        return instance;
    }

    public String getString(String key, String def) {
        return sp.getString(key, def);
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return sp.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int def) {
        return sp.getInt(key, def);
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }
}
