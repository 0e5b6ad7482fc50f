package com.solsatra.android2d.iap.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Ends an HTTP exchange that runs longer than its time: disconnects it and marks it failed.
 */
public class TimeoutTimer {
	private Timer timer;

	public TimeoutTimer() {
	}

	public void start(long ms, final HTTP target) {
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			public void run() {
				target.failed = true;
				target.disconnect();
			}
		}, ms);
	}

	public void cancel() {
		if (timer != null)
			timer.cancel();
	}
}
