package fr.evdaro.sourateyassen;

import android.os.Handler;

/**
 * Runs a screen's blink runnable every half second between startBlinking and stopBlinking; the
 * current time text blinks this way while playback is paused.
 */
final class Blinker implements Runnable {

	/**
	 * new Handler() binds to the creating thread's Looper, so a Blinker must be created on a
	 * thread that has one.
	 */
	private final Handler handler = new Handler();
	private final Runnable blink;

	Blinker(Runnable blink) {
		this.blink = blink;
	}

	public final void run() {
		blink.run();
		// Each run posts the next, so the cycle lasts until stopBlinking removes the pending post.
		handler.postDelayed(this, 500);
	}

	/**
	 * Restarting while already blinking keeps a single cycle.
	 */
	final void startBlinking() {
		handler.removeCallbacks(this);
		handler.post(this);
	}

	final void stopBlinking() {
		handler.removeCallbacks(this);
	}
}
