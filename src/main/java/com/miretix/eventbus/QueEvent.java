/*
 * Carries one queue outcome; id stays at -1, which matches neither constant, until it is set.
 */
package com.miretix.eventbus;

/**
 * 排队服务发给界面的结果：排队成功(带play_queue_id)或排队停止
 */
public class QueEvent {
    public static final int QUE_EVENT_SUCC = 0;
    public static final int QUE_EVENT_STOP = 1;
    public int id = -1;
    public int play_queue_id;
}
