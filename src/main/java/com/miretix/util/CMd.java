package com.miretix.util;

/**
 * 控制台日志
 */
public class CMd {
    public static void Syo(String msg) {
        LogUtil.out(msg);
    }
}
