/*
 * Singleton handler for uncaught exceptions. init supplies the Context that every cache and
 * version lookup uses, so it must be called first. On a crash, the stack trace with device model
 * and app version is saved to a keyed cache and passed to the listener. If the listener accepts it
 * and setActivity was called, the recorded activity is scheduled to relaunch and the process is
 * killed. Stored reports are handed to a listener when it registers, and they can be cleared.
 */
package com.miretix.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,有该类来接管程序,并记录错误报告.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private OnCrashListener crashListener;
    /**
     * Name of the cache that holds one entry per saved crash report.
     */
    private final String logcatCacheKey = "bugLogcat";
    private Context context;
    private String packageName;
    private String activityClassName;
    private PendingIntent restartIntent;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private static CrashHandler instance;

    /**
     * onBugInfo returns true to ask for a restart. onCheckHasBugLogcat receives whether saved
     * reports exist, together with their joined text.
     */
    public interface OnCrashListener {
        boolean onBugInfo(String bugInfo);
        void onCheckHasBugLogcat(boolean hasBugLogcat, String allBugText);
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }

        return instance;
    }

    private CrashHandler() {
    }

    public CrashHandler init(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            defaultHandler = current;
        }

        return this;
    }

    /**
     * Joins every cached report, in the order getKeys returns them, with a dashed separator
     * between entries. With no reports it returns an empty string.
     */
    private String getAllBugLogcat() {
        ArrayList<String> keys = ACache.get(context, logcatCacheKey).getKeys();
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            builder.append(ACache.get(context, logcatCacheKey).getAsString(key));

            if (i != keys.size() - 1) {
                builder.append("\n--------------------------\n");
            }
        }

        return builder.toString();
    }

    /**
     * A non-null listener is told about stored crash reports right away, so init must already have
     * run.
     */
    public void setOnCrashListener(OnCrashListener crashListener) {
        this.crashListener = crashListener;

        if (crashListener != null) {
            String allBugText = getAllBugLogcat();
            crashListener.onCheckHasBugLogcat(!BaseUtil.isEmpty(allBugText), allBugText);
        }
    }

    /**
     * Records the package and runtime class of the given context as the target that restartApp
     * relaunches.
     */
    public void setActivity(Context context) {
        this.packageName = context.getPackageName();
        this.activityClassName = context.getClass().getName();
    }

    private void restartApp() {
        Intent intent = new Intent();
        intent.setClassName(packageName, activityClassName);
        // The one-shot PendingIntent is armed on an RTC alarm one second ahead. The process is
        // then killed, so the relaunch happens in a fresh process.
        restartIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // 1秒钟后重启应用
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);

        // 退出应用
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void saveBugText(String bugText) {
        // Each report is keyed as versionCode_versionName_timestamp, to the second.
        String time = String.format(Locale.getDefault(), "%d_%s_%s",
                AppUtil.getVersionCode(context),
                AppUtil.getVersionName(context),
                TimeUtil.getCurrTime("yyyy_MM_dd_HH_mm_ss"));

        ACache.get(context, logcatCacheKey).put(time, bugText);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        handleCrash(throwable);
        // When no restart ended the process, hand over to the previous handler or end it here.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    private void handleCrash(Throwable throwable) {
        LogUtil.e("！！！程序挂掉了uncaughtException");
        // A null throwable is replaced so that getBugText always has a trace to print.
        if (throwable == null) {
            throwable = new Exception("throwable = null");
        }
        Log.e("logs", "uncaughtException====" + getBugText(throwable));

        LogUtil.e("uncaughtException:" + getBugText(throwable));

        // 保存异常信息
        saveBugText(getBugText(throwable));

        // 通知调用者处理异常信息
        if (crashListener != null && crashListener.onBugInfo(getBugText(throwable))) {
            // 如果处理成功，重启应用
            if (!BaseUtil.isEmpty(packageName)) {
                // Restarts only when the listener returned true and setActivity has supplied a
                // package name. Otherwise the method just returns after saving and reporting.
                restartApp();
            }
        }
    }

    /**
     * 清除所有Logcat文本
     */
    public void clearBugLogcat() {
        ACache.get(context, logcatCacheKey).clear();
    }

    /**
     * 通过异常和异常相关信息，获取异常信息
     *
     * @param throwable     异常
     * @return              返回Bug信息
     */
    public String getBugText(Throwable throwable) {
        // Prints the throwable's full trace and then each cause's trace in turn. The result is
        // prefixed with "(model_versionCode_versionName)", with hyphens in the model replaced by
        // underscores.
        Writer info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);

        throwable.printStackTrace(printWriter);
        Throwable cause = throwable.getCause();

        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }

        printWriter.close();

        return String.format(Locale.getDefault(), "(%s_%d_%s)%s",
                Build.MODEL.replaceAll("-", "_"),
                AppUtil.getVersionCode(context),
                AppUtil.getVersionName(context),
                info.toString());
    }

    /**
     * Rewrites the top stack frame so that its class-name field reads "info.<message>\nat
     * <class>", which makes the custom message appear in the printed trace. The exception is then
     * treated as a crash. The stack trace must be non-empty, or reading elements[0] throws.
     */
    public void addCrashInfo(Exception e, String customMessage) {
        StackTraceElement[] elements = e.getStackTrace();

        String className = elements[0].getClassName();
        String methodName = elements[0].getMethodName();
        String fileName = elements[0].getFileName();
        int lineNumber = elements[0].getLineNumber();

        String message = String.format("info.%s\nat %s", customMessage, className);
        elements[0] = new StackTraceElement(message, methodName, fileName, lineNumber);
        e.setStackTrace(elements);

        handleCrash(e);
    }

    /**
     * 主动将捕获的异常按崩溃处理，记录异常信息并通知监听者
     *
     * @param e 异常
     */
    public void setCrashByException(Exception e) {
        // Runs the full crash path, including a possible restart and process kill.
        handleCrash(e);
    }
}
