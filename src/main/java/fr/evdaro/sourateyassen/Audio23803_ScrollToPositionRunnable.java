/*
 * When run, scrolls the given view to the screen's saved trackInfoScrollY, with x kept at 0.
 */
package fr.evdaro.sourateyassen;

import android.widget.ScrollView;

final class Audio23803_ScrollToPositionRunnable implements Runnable {
	final Audio23803 audio;
	final ScrollView view;

	Audio23803_ScrollToPositionRunnable(Audio23803 audio_, ScrollView view_) {
		this.audio = audio_;
		this.view = view_;
	}

	@Override
	public final void run() {
		this.view.scrollTo(0, this.audio.trackInfoScrollY);
	}
}
