package fr.evdaro.sourateyassen;

/**
 * Used when no metadata could be loaded
 * 
 *
 */
final class Audio23802_ShowTrackInfoRunnable implements Runnable {

	//--------------------------------------------------------------------------------------------
	// Member variables
	//--------------------------------------------------------------------------------------------
	
	final Audio23802 audio; // The Activity
	/**
	 * Only its title and description are used; no metadata is read from it here.
	 */
	final AudioItem item; // The audio item to get the metadata for
	
	//--------------------------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------------------------

	/**
	 * Creates the Runnable.
	 * 
	 * @param audio The Activity.
	 * @param item The audio item to get the metadata for.
	 */
	Audio23802_ShowTrackInfoRunnable(final Audio23802 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	//--------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------
	
	@Override
	public void run() {
		// Hide the 'loading' dialog
		audio.removeDialog(3);
		// Every field is written before showDialog is called at the end, so all values from an
		// earlier item are replaced before the dialog appears.
		audio.trackInfoItem = null;
		// The lookup task is done.
		audio.trackInfoTask = null;
		
		// Reset the text fields.
		audio.trackInfoTitle = item.getTitle();
		// Every field is reset to empty except the title and the description, which come from the item.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		
		// The new dialog starts scrolled to the top.
		audio.trackInfoScrollY = 0;
		
		// Set the flag to show the 'check metadata' panel again
		audio.showingTrackInfo = true;
		
		// Show dialog.
		audio.showDialog(2);
	}
}
