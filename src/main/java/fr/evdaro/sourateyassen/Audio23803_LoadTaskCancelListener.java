package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

/**
 * Cancelling the progress dialog interrupts the running info task and drops the pending item.
 */
final class Audio23803_LoadTaskCancelListener implements DialogInterface.OnCancelListener {
	final Audio23803 audio;

	Audio23803_LoadTaskCancelListener(Audio23803 audio_) {
		this.audio = audio_;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// With no task, the dialog is left for the system to dismiss.
		if (this.audio.trackInfoTask != null) {
			// Passing true asks for the task to be interrupted if it is already running, not only
			// kept from starting.
			this.audio.trackInfoTask.cancel(true);
			this.audio.trackInfoTask = null;
			this.audio.trackInfoItem = null;
			this.audio.removeDialog(3);
		}
	}
}
