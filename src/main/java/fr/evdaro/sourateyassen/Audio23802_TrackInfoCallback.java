package fr.evdaro.sourateyassen;

/**
 * The callback that is used when reading metadata from a downloaded file.
 *
 */
final class Audio23802_TrackInfoCallback implements TrackInfoCallback {

	//--------------------------------------------------------------------------------------------
	// Member variables
	//--------------------------------------------------------------------------------------------
	
	final Audio23802 audio; // The containing Activity
	final AudioItem item; // The item to load the metadata for

	//--------------------------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------------------------
	
	/**
	 * Creates the callback.
	 * 
	 * @param audio The Activity where the callback is used.
	 * @param item The item to process.
	 */
	Audio23802_TrackInfoCallback(final Audio23802 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	//--------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------
	
	/** 
	 * Called when the metadata lookup has finished.
	 */	
	@Override
	public void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Hide the 'loading' dialog and drop the pending item
		audio.removeDialog(3);
		audio.trackInfoItem = null;
		// The title is always the plain item title; downloaded files never add stream text to it.
		audio.trackInfoTitle = item.getTitle();

		// We were able to read the track information successfully, so now
		// we populate the fields and show the dialog.
		if (trackInfo != null) {
			// The values are stored as returned, so a null field in trackInfo stays null, unlike
			// the empty strings of the else branch.
			audio.trackInfoArtist = trackInfo.getArtist();
			audio.trackInfoAlbum = trackInfo.getAlbum();
			audio.trackInfoYear = trackInfo.getYear();
		} else {
			// A failed lookup still shows the dialog, with empty artist, album and year, rather
			// than an error toast.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
	
		// No stream details here.
		audio.trackInfoShoutcast = "";
		// The description comes from the item on both paths and is never read from the file.
		audio.trackInfoDescription = item.getDescription();
		
		// The new dialog starts scrolled to the top.
		audio.trackInfoScrollY = 0;			
		
		// Set the flag to show the 'check metadata' panel again
		audio.showingTrackInfo = true;
		
		// The lookup task is done.
		audio.trackInfoTask = null;

		// Show the dialog.
		audio.showDialog(2);
	}
}
