/*
 * Posts a runnable to the main looper every 500 ms. repeat calls the tick and then reposts itself;
 * start() arms it only once, and stop() removes the pending post.
 */
package com.wellevex.judikacintakarenacinta;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed interval until stopped; the screens use it to make the
 * paused time blink.
 */
public class BlinkTimer {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; does nothing when it already ticks. */
	public void start() {
		if (!running) {
			running = true;
			// The first tick comes after one interval, not at once.
			handler.postDelayed(repeat, INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(repeat);
	}
}
