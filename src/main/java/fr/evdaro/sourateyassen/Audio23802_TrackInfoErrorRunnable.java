package fr.evdaro.sourateyassen;

import android.widget.Toast;

/**
 * Used when the track information/metadata could not be loaded.
 * 
 *
 */
final class Audio23802_TrackInfoErrorRunnable implements Runnable {

	//--------------------------------------------------------------------------------------------
	// Member variables
	//--------------------------------------------------------------------------------------------
	
	final Audio23802 audio; // The Activity
	
	//--------------------------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------------------------
	
	/**
	 * Creates the Runnable.
	 * 
	 * @param audio The Activity.
	 */
	Audio23802_TrackInfoErrorRunnable(final Audio23802 audio) {
		// The activity also supplies the Context for the toast. Unlike the loaded callbacks, run()
		// leaves trackInfoItem and trackInfoTask as they are.
		this.audio = audio;
	}
	
	//--------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------
	
	@Override
	public void run() {
		// The loading dialog is removed and nothing else; the info fields and the flag are left
		// unchanged.
		audio.removeDialog(3);
		// A long toast tells the user the lookup failed.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
