/*
 * Static helpers around the app's foreground state: isTopApp asks the ActivityManager whether the
 * app's own process is in the foreground, bring2Front moves the app's first task forward, and the
 * last two read the screen orientation and take the current activity from RtActivityManager.
 */
package com.briteto.roamtool.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;

import com.briteto.roamtool.manager.RtActivityManager;

import java.util.List;

/**
 * Whether the app is in front, bringing it there, and the screen orientation.
 */
public class AppTopUtils {

    /**
     * True when the app's process is the one the user sees.
     */
    public static boolean isTopApp(Context context) {
        // Only the process named exactly like the package is checked, so another process of the
        // app never decides the answer. A missing service, a null list or no matching process all
        // give false.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.processName.equals(context.getPackageName())) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Moves the app's task to the front.
     */
    public static void bring2Front(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return;
        }
        List<ActivityManager.AppTask> tasks = am.getAppTasks();
        // A null or empty task list leaves everything as it is.
        if (tasks != null && !tasks.isEmpty()) {
            tasks.get(0).moveToFront();
        }
    }

    public static boolean isScreenPortrait(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static Activity getCurrentActivity() {
        return RtActivityManager.get().getCurrentActivity();
    }
}
