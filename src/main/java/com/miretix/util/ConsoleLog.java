/*
 * Passes each console message straight to LogUtil.out without changing it.
 */
package com.miretix.util;

/**
 * 控制台日志
 */
public class ConsoleLog {
    public static void out(String msg) {
        LogUtil.out(msg);
    }
}
