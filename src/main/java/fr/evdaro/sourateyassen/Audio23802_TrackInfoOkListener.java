package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

/**
 * Resets the Audio23802.showingTrackInfo flag when a dialog button is clicked.
 * 
 *
 */
final class Audio23802_TrackInfoOkListener implements DialogInterface.OnClickListener {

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
	Audio23802_TrackInfoOkListener(final Audio23802 audio) {
		// Paired with the cancel listener, so the flag is cleared whether the dialog closes by a
		// button or by cancelling.
		this.audio = audio;
	}
	
	//--------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------
	
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// Every button clears the flag; the value of which is ignored.
		audio.showingTrackInfo = false;
	}
}
