package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the track info dialog is cancelled.
 */
final class Audio23803_TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Audio23803 audio;

	Audio23803_TrackInfoCancelListener(Audio23803 audio_) {
		this.audio = audio_;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Cancelling the dialog resets the flag in the same way as the OK button.
		this.audio.showingTrackInfo = false;
	}
}
