package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

/**
 * Used to cancel the metadata lookup when the loading dialog is cancelled, or the task
 * will continue to run even though we won't use the results.
 * 
 *
 */
final class Audio23802_LoadTaskCancelListener implements DialogInterface.OnCancelListener {

	//--------------------------------------------------------------------------------------------
	// Member variables
	//--------------------------------------------------------------------------------------------
	
	final Audio23802 audio; // The Activity
	
	//--------------------------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------------------------
	
	/**
	 * Creates the listener.
	 * 
	 * @param audio The Activity.
	 */
	Audio23802_LoadTaskCancelListener(final Audio23802 audio) {
		this.audio = audio;
	}
	
	//--------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------

	@Override
	public final void onCancel(DialogInterface dlg) {
		// Nothing happens if no lookup task exists, so the loading dialog is then left to close on
		// its own.
		if (audio.trackInfoTask != null) {
			// cancel(true) may interrupt the running lookup so its result is never delivered.
			audio.trackInfoTask.cancel(true);
			// Both fields are nulled, so a second cancel finds no task and does nothing.
			audio.trackInfoTask = null;
			audio.trackInfoItem = null;			
			// removeDialog drops the managed dialog, so it is rebuilt rather than reused the next
			// time it is shown.
			audio.removeDialog(3);
		}
	}
}
