/*
 * Posts itself to the main looper's handler; each run adds interval to elapsed, reports the total
 * and reposts, so interval 1000 reports 1000, 2000, 3000. setStop(true) removes the pending post,
 * and elapsed is never reset.
 */
package com.renrolin.huitailangstory.music;

import android.os.Handler;
import android.os.Looper;

/**
 * Once executed, calls its listener on the main thread every interval milliseconds until
 * setStop(true).
 */
public class TimeMachine implements Runnable {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int interval;
	private final TimeMachineListener listener;
	private int elapsed = 0;
	private boolean stop = false;

	public TimeMachine(int interval, TimeMachineListener listener) {
		this.interval = interval;
		this.listener = listener;
	}

	public void execute() {
		handler.postDelayed(this, interval);
	}

	@Override
	public void run() {
		// Skips a run already taken off the queue once stop was set.
		if (!stop) {
			elapsed += interval;
			listener.onTimerAlarm(elapsed);
			handler.postDelayed(this, interval);
		}
	}

	public void setStop(boolean stop) {
		this.stop = stop;
		if (stop) {
			handler.removeCallbacks(this);
		}
	}
}
