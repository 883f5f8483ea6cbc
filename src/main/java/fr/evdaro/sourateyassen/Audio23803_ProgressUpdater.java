/*
 * Copies the service's playback position into the seek bar and time text, then reposts itself
 * after 1000 ms only while the service is playing, so the loop ends on pause or stop.
 */
package fr.evdaro.sourateyassen;

final class Audio23803_ProgressUpdater implements Runnable {
	final Audio23803 audio;

	Audio23803_ProgressUpdater(Audio23803 audio_) {
		this.audio = audio_;
	}

	@Override
	public final void run() {
		if (this.audio.audioService != null && this.audio.seekBar != null) {
			int position = this.audio.audioService.getCurrentPosition();
			// A position of -1 still sets progress -1 but shows 0:00 as the time.
			if (position != -1) {
				this.audio.seekBar.setProgress(position);
				this.audio.setCurrentTime(TimeFormatter.format(position));
			} else {
				this.audio.seekBar.setProgress(position);
				this.audio.setCurrentTime("0:00");
			}
			if (this.audio.audioService.isPlaying()) {
				this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000);
			}
		}
	}
}
