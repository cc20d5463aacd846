/*
 * Message naming, by full class name, the activity to close.
 */
package com.miretix.eventbus;

/**
 * 关闭指定界面的消息，activityName为类全名
 */
public class StopActivityEvent {
    public String activityName;
}
