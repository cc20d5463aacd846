/*
 * Wraps a java.util.Timer so a subclass supplies only runnable(). It runs on the timer thread
 * after delay, then every period milliseconds, until stop(). While a timer exists, start does
 * nothing, so updateTime stops first and then restarts.
 */
package com.miretix.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时器(推荐的可重用方案,使用继承时需要注意添加stop())
 */
public abstract class TimerUtil {
	private Timer timer;
	private TimerTask task;

	/**
	 * 创建定时器
	 * 
	 * @param delay
	 *            初始化延迟(毫秒)
	 * @param period
	 *            延迟间隔
	 */
	public void start(float delay, float period) {
		if (timer != null)
			return;
		timer = new Timer();
		task = new TimerTask() {

			@Override
			public void run() {
				TimerUtil.this.runnable();
			}
		};
		// The values are rounded to milliseconds. Timer.schedule throws on a negative delay or a
		// period of 0 or less.
		timer.schedule(task, Math.round(delay), Math.round(period));
	}

	/**
	 * 关闭定时器
	 */
	public void stop() {
		try {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
		} catch (Exception e) {
			timer = null;
			LogUtil.e("TimerUtil ====" + e.getMessage());
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	/**
	 * 更新定时器
	 * 
	 * @param delay
	 *            初始化延迟(毫秒)
	 */
	public void updateTime(float delay, float period) {
		stop();
		start(delay, period);
	}

	public abstract void runnable();

}
