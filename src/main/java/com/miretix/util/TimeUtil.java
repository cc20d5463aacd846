/*
 * Formats the current time with the caller's pattern, and renders a count of seconds as
 * zero-padded hours, minutes and seconds.
 */
package com.miretix.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具类
 */
public class TimeUtil {

    public static String getCurrTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /**
     * 秒数转成HH:mm:ss
     */
    public static String showTimeMode(long seconds) {
        if (seconds < 0) seconds = 0;
        // 3725 s becomes 01:02:05. Hours aren't capped, so 360000 s gives 100:00:00.
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
