/*
 * Static package queries and a lookup of the foreground activity. Version code and name come from
 * the app's own PackageInfo, and they fall back to 0 and an empty string when it can't be read.
 * getActivity keeps no record of activities itself; it reads the framework's ActivityThread
 * records through reflection.
 */
package com.miretix.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * 应用信息工具类
 */
public class AppUtil {

    public static boolean isInstallApp(Context context, String packageName) {
        // Only a NameNotFoundException gives false; other exceptions from the call reach the
        // caller.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 当前前台的Activity(从ActivityThread的记录中取未暂停的那个)
     */
    public static Activity getActivity() {
        try {
            // Reads the mActivities map of the current ActivityThread and returns the activity of
            // the first record, in the map's iteration order, whose paused field is false. Any
            // failure along the way, such as a missing field, is printed and gives null, and
            // finding no unpaused record also gives null.
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = threadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(thread);
            if (activities == null) return null;
            for (Object record : activities.values()) {
                Class<?> recordClass = record.getClass();
                Field pausedField = recordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(record)) {
                    Field activityField = recordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(record);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
