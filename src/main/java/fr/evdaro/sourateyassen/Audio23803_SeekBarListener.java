/*
 * Forwards the user's drags on the seek bar to the bound audio service and refreshes the shown
 * current time, while progress updates that come from code are ignored.
 */
package fr.evdaro.sourateyassen;

import android.widget.SeekBar;

final class Audio23803_SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Audio23803 audio;

	Audio23803_SeekBarListener(Audio23803 audio_) {
		this.audio = audio_;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser is false for setProgress calls made during playback updates, so those updates
		// never turn back into a seek.
		if (fromUser && this.audio.audioService != null) {
			// The time label follows the thumb even when the service plays another playlist.
			if (this.audio.isServicePlayingPlaylist()) {
				this.audio.audioService.seekTo(progress);
			}
			this.audio.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
