/*
 * Repeats an action every 500 milliseconds on the looper of the thread that built it, until
 * running is cleared or tick is removed from the handler.
 */
package com.mivorio.dev628657.app675029;

import android.os.Handler;

/**
 * Runs an action every interval while running is set: the screens post tick to handler to start it
 * and remove it to stop.
 */
final class BlinkHandler {
	final Handler handler = new Handler();
	final long interval = 500;
	boolean running;
	final Runnable tick;

	BlinkHandler(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				action.run();
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
