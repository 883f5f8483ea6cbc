package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the track info dialog is cancelled.
 */
final class InfoCancelListener implements DialogInterface.OnCancelListener {
	final Audio23803 audio;

	InfoCancelListener(Audio23803 audio_) {
		this.audio = audio_;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.audio.showingTrackInfo = false;
	}
}
