/*
 * Static logging helper that tags each message with the calling file, method and line, then writes
 * it through android.util.Log at the chosen level or to System.out/System.err. The tag and the
 * on/off switch live in static fields set by tag(...). Until tag is called with true, enabled
 * stays false and every call prints nothing. Each public level method funnels into the
 * synchronized printLog. printLog first records the caller's stack frame into shared static
 * fields, then splits long text into segments of maxSegmentLength characters and writes one line
 * per segment.
 */
package com.miretix.util;

import android.util.Log;

import java.util.Locale;

/**
 * Java/Android 工程日志打印工具类
 * <h2 color="#ff000">注意：在使用LOG工具前，通过 <b color="red">LogUtil.tag(FLAG,isDebug)</b> 进行TAG以及是否打印日志设置</h2>
 */
public class LogUtil {

    /**
     * Shared by every caller and null until tag(...) runs; it is passed as-is to Log and prefixed
     * to System.out/err lines.
     */
    static private String logTag;
    static private boolean enabled;
    /**
     * These three hold the caller frame from the latest captureCallerInfo call; they are rewritten
     * on every log call, including disabled ones, and are read back only inside the synchronized
     * printLog.
     */
    static private int lineNumber;
    static private String fileName;
    static private String methodName;

    /**
     * Segment size in characters; with the default 2000, a 4500-character message becomes three
     * lines of 2000, 2000 and 500.
     */
    private static int maxSegmentLength = 2000;

    public static void d(Object content) {
        printLog("d", content);
    }

    public static void e(Object content) {
        printLog("e", content);
    }

    public static void err(Object content) {
        printLog("err", content);
    }

    public static void i(Object content) {
        printLog("i", content);
    }

    /**
     * out and err bypass android.util.Log and print to the JVM standard streams as "tag >>> file >
     * method(line) >> text".
     */
    public static void out(Object content) {
        printLog("out", content);
    }

    /**
     * 初始化日志工具TAG与是否打印日志
     *
     * @param logTag  TAG
     * @param enabled 是否打印日志
     */
    public static void tag(String logTag, boolean enabled) {
        LogUtil.logTag = logTag;
        LogUtil.enabled = enabled;
    }

    public static void v(Object content) {
        printLog("v", content);
    }

    public static void w(Object content) {
        printLog("w", content);
    }

    /**
     * @param logTag           日志TAG
     * @param maxSegmentLength 日志最大字符长度(超过此长度的日志会以{@code maxSegmentLength}的长度进行分段打印)
     * @param enabled          是否打印
     */
    public static void tag(String logTag, int maxSegmentLength, boolean enabled) {
        LogUtil.logTag = logTag;
        LogUtil.enabled = enabled;
        // Unlike the two-argument overload, this also replaces the segment length, which then
        // applies to every later call from any caller.
        LogUtil.maxSegmentLength = maxSegmentLength;
    }

    private static void captureCallerInfo() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Index 5 is tied to the call depth public level method → printLog → captureCallerInfo;
        // adding or removing a wrapper layer in between makes it report a different frame.
        fileName = stackTrace[5].getFileName();
        methodName = stackTrace[5].getMethodName();
        lineNumber = stackTrace[5].getLineNumber();
    }

    private static synchronized void printLog(String level, Object content) {
        // The frame is captured before the enabled check, so the stack walk happens even when
        // logging is off.
        captureCallerInfo();

        if (!enabled) {
            return;
        }

        // A null argument becomes the text "null", so the length checks below never see a null
        // string.
        content = String.valueOf(content);
        int flags = 0;
        int start = 0;
        int end = maxSegmentLength;
        // flags counts full segments already printed; after 100 of them the loop stops, so text
        // past 100 × maxSegmentLength characters is not printed.
        while (flags < 100) {
            // Strictly greater: text whose length equals end fits in one final segment, so exactly
            // 2000 characters print as a single line.
            if (((String) content).length() > end) {
                switch (level) {
                    case "d":
                        Log.d(logTag, String.format(Locale.getDefault(), "%s > %s(%d) >> %s",
                                fileName, methodName, lineNumber, ((String) content).substring(start, end)));
                        break;
                    case "v":
                        Log.v(logTag, String.format(Locale.getDefault(), "%s > %s(%d) >> %s",
                                fileName, methodName, lineNumber, ((String) content).substring(start, end)));
                        break;
                    case "e":
                        Log.e(logTag, String.format(Locale.getDefault(), "%s > %s(%d) >> %s",
                                fileName, methodName, lineNumber, ((String) content).substring(start, end)));
                        break;
                    case "w":
                        Log.w(logTag, String.format(Locale.getDefault(), "%s > %s(%d) >> %s",
                                fileName, methodName, lineNumber, ((String) content).substring(start, end)));
                        break;
                    case "out":
                        System.out.println(String.format("%s >>> %s",
                                logTag, String.format(Locale.getDefault(), "%s > %s(%d) >> %s",
                                        fileName, methodName, lineNumber, ((String) content).substring(start, end))));
                        break;
                    case "err":
                        System.err.println(String.format("%s >>> %s",
                                logTag, String.format(Locale.getDefault(), "%s > %s(%d) >> %s",
                                        fileName, methodName, lineNumber, ((String) content).substring(start, end))));
                        break;
                    case "i":
                        Log.i(logTag, String.format(Locale.getDefault(), "%s > %s(%d) >> %s",
                                fileName, methodName, lineNumber, ((String) content).substring(start, end)));
                        break;
                    // An unrecognised level prints nothing but still advances the window, so the
                    // loop ends normally.
                    default:
                        break;
                }
                start = end;
                end += maxSegmentLength;
                flags++;
            } else {
                // Last or only segment: everything from start to the end of the text.
                switch (level) {
                    case "d":
                        Log.d(logTag, String.format(Locale.getDefault(), "%s > %s(%d) >> %s",
                                fileName, methodName, lineNumber, ((String) content).substring(start, ((String) content).length())));
                        break;
                    case "e":
                        Log.e(logTag, String.format(Locale.getDefault(), "%s > %s(%d) >> %s",
                                fileName, methodName, lineNumber, ((String) content).substring(start, ((String) content).length())));
                        break;
                    case "i":
                        Log.i(logTag, String.format(Locale.getDefault(), "%s > %s(%d) >> %s",
                                fileName, methodName, lineNumber, ((String) content).substring(start, ((String) content).length())));
                        break;
                    case "v":
                        Log.v(logTag, String.format(Locale.getDefault(), "%s > %s(%d) >> %s",
                                fileName, methodName, lineNumber, ((String) content).substring(start, ((String) content).length())));
                        break;
                    case "w":
                        Log.w(logTag, String.format(Locale.getDefault(), "%s > %s(%d) >> %s",
                                fileName, methodName, lineNumber, ((String) content).substring(start, ((String) content).length())));
                        break;
                    case "out":
                        System.out.println(String.format("%s >>> %s",
                                logTag, String.format(Locale.getDefault(), "%s > %s(%d) >> %s",
                                        fileName, methodName, lineNumber, ((String) content).substring(start, ((String) content).length()))));
                        break;
                    case "err":
                        System.err.println(String.format("%s >>> %s", logTag, String.format(Locale.getDefault(), "%s > %s(%d) >> %s", fileName, methodName, lineNumber, ((String) content).substring(start, ((String) content).length()))));
                        break;
                    default:
                        break;
                }
                // Required to leave the loop, since flags is not incremented in this branch;
                // without it the tail would print forever.
                break;
            }
        }
    }
}
