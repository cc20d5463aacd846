/*
 * Reads basic hardware facts. It returns a CPU name parsed from /proc/cpuinfo, falling back to
 * Build.HARDWARE, the number of processors the runtime can use, and total RAM from ActivityManager
 * converted by FormatUtil into the requested unit.
 */
package com.miretix.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 手机硬件信息
 */
public class PhoneUtil {

    /**
     * CPU名称，取/proc/cpuinfo的Hardware或model name
     */
    public static String getCpuName() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            String modelName = null;
            while ((line = reader.readLine()) != null) {
                int index = line.indexOf(':');
                if (index < 0) continue;
                String key = line.substring(0, index).trim();
                // A Hardware line wins as soon as it is found. Otherwise only the first model name
                // line is kept, and later repeats are skipped.
                if (key.equals("Hardware")) {
                    return line.substring(index + 1).trim();
                } else if (key.equals("model name") && modelName == null) {
                    modelName = line.substring(index + 1).trim();
                }
            }
            if (modelName != null) return modelName;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when the file can't be read, or when it has neither a Hardware nor a model name
        // line.
        return Build.HARDWARE;
    }

    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static double getTotalMemory(Activity activity, FormatUtil.FileUnit unit) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the MemoryInfo passed in, and totalMem is read from it afterwards.
        manager.getMemoryInfo(info);
        return FormatUtil.getFormatSize(unit, info.totalMem, 2);
    }
}
