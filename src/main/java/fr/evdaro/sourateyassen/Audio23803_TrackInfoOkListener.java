package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the button of the track info dialog is pressed.
 */
final class Audio23803_TrackInfoOkListener implements DialogInterface.OnClickListener {
	final Audio23803 audio;

	Audio23803_TrackInfoOkListener(Audio23803 audio_) {
		this.audio = audio_;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The button index is ignored, so any button marks the dialog as closed.
		this.audio.showingTrackInfo = false;
	}
}
