package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

/**
 * Resets the Audio23802.showingTrackInfo flag when the dialog is cancelled.
 * 
 *
 */
final class Audio23802_TrackInfoCancelListener implements DialogInterface.OnCancelListener {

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
	Audio23802_TrackInfoCancelListener(final Audio23802 audio) {
		// This covers exits that skip the buttons, such as the back key. Together with the OK
		// listener, every way out of the dialog leaves showingTrackInfo false.
		this.audio = audio;
	}
	
	//--------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------
	
	/** 
	 * Clear the showingTrackInfo flag only.
	 */
	@Override
	public void onCancel(final DialogInterface dialog) {
		// Only the flag is cleared; the dialog itself is left to the framework.
		audio.showingTrackInfo = false;
	}
}
