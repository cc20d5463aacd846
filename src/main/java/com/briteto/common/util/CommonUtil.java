package com.briteto.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.briteto.jyengine.eventbus.AppContext;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;
import java.util.UUID;

public class CommonUtil {

    /**
     * The device serial sent as "sn": the ANDROID_ID, or, where the device gives none, an id made
     * once and kept in the app's preferences so that it stays the same across launches.
     */
    public static String generateSN(Context context) {
        String sn = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(sn)) {
            return sn;
        }
        SharedPreferences sp = context.getSharedPreferences("device_sn", Context.MODE_PRIVATE);
        sn = sp.getString("sn", "");
        if (TextUtils.isEmpty(sn)) {
            sn = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("sn", sn).apply();
        }
        return sn;
    }

    /**
     * The name of the process with the given pid, from the ActivityManager, else from
     * /proc/<pid>/cmdline; null if neither knows it.
     */
    public static String getProcessName(int pid) {
        Context context = AppContext.getContext();
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        }
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"))) {
            String name = reader.readLine();
            if (name != null && name.indexOf('\0') >= 0) {
                name = name.substring(0, name.indexOf('\0'));
            }
            return TextUtils.isEmpty(name) ? null : name.trim();
        } catch (Exception e) {
            return null;
        }
    }
}
