package com.renrolin.huitailangstory.music;

public interface TimeMachineListener {
	/**
	 * Called on the main thread; mSeconds is the time since execute() in milliseconds.
	 */
	void onTimerAlarm(int mSeconds);
}
