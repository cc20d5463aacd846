/*
 * Thin static helpers around the caller's Context. They register or unregister a receiver for a
 * single action, and send broadcasts whose action is set here.
 */
package com.miretix.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BroadcastUtil {
	
	//注册广播
	public static void registerReceiver(Context context, String action, BroadcastReceiver broadcast){
		IntentFilter filter = new IntentFilter();
		filter.addAction(action);
		context.registerReceiver(broadcast, filter);
	}
	
	//取消注册广播
	public static void unRegisterReceiver(Context context, BroadcastReceiver broadcast){
		context.unregisterReceiver(broadcast);
	}
	
	//发送广播
	public static void sendBroadcast(Context context, String action){
		Intent intent = new Intent();
		intent.setAction(action);
		context.sendBroadcast(intent);
	}
	
	//发送广播，带有bundle数据
	public static void sendBroadcast(Context context, String action, Intent intent){
		// The caller's intent is changed in place: its action is overwritten and its extras are
		// sent as given.
		intent.setAction(action);
		context.sendBroadcast(intent);
	}

}
