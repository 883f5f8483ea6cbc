package fr.evdaro.sourateyassen;

import android.view.View;

/**
 * Each run flips the current time text between visible and invisible; it does nothing while the
 * text view is null.
 */
final class Audio23803_BlinkRunnable implements Runnable {
	final Audio23803 audio;

	Audio23803_BlinkRunnable(Audio23803 audio_) {
		this.audio = audio_;
	}

	@Override
	public final void run() {
		if (this.audio.currentTimeView != null) {
			if (this.audio.showCurrentTime) {
				this.audio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				this.audio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			// The flag flips after each run, so successive runs alternate between visible and
			// invisible. A run while the view is null leaves the phase unchanged.
			this.audio.showCurrentTime = !this.audio.showCurrentTime;
		}
	}
}
