package com.fenvivo.kompilasilaguregeska;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread every half second, from start() until stop().
 */
class BlinkTimer {
	private static final long PERIOD = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	BlinkTimer(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, PERIOD);
			}
		};
	}

	//	Starting a running timer changes nothing
	void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, PERIOD);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
