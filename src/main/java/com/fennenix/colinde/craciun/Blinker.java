package com.fennenix.colinde.craciun;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped; the screens toggle the time
 * label with it while playback is paused. Starting it again while it runs changes nothing.
 */
public class Blinker {
	/**
	 * The first tick comes one full period after start(), not at once.
	 */
	private static final long PERIOD_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Reposting itself keeps the loop alive. stop() removes the pending post, so no tick
			// follows it.
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	public Blinker(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, PERIOD_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
