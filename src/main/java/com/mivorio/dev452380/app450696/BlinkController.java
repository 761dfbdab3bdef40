/*
 * A main-thread loop: start posts this runnable, each run calls blink and posts itself again 500
 * ms later, and stop removes the pending post.
 */
package com.mivorio.dev452380.app450696;

import android.os.Handler;
import android.os.Looper;

/** Runs its Runnable on the main thread at a steady interval from start() until stop(). */
public class BlinkController implements Runnable {
	private static final long INTERVAL_MS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;

	public BlinkController(Runnable blink) {
		this.blink = blink;
	}

	/** Starts blinking; a second start while blinking keeps one steady beat. */
	public void start() {
		handler.removeCallbacks(this);
		// A plain post rather than postDelayed, so the first blink comes at once.
		handler.post(this);
	}

	public void stop() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		blink.run();
		handler.postDelayed(this, INTERVAL_MS);
	}
}
