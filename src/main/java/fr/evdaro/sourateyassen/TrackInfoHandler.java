package fr.evdaro.sourateyassen;

/**
 * The callback that is used when reading metadata from a downloaded file.
 *
 */
final class TrackInfoHandler implements TrackInfoCallback4 {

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
	TrackInfoHandler(final Audio23802 audio, final AudioItem item) {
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
	public void onTrackInfoRead(final TrackInfo trackInfo) {
		// Hide the 'loading' dialog and tracking panel
		audio.removeDialog(3);
		Audio23802.hideTrackInfoPanel(audio);
		// The title is always the plain item title; downloaded files never add stream text to it.
		audio.trackInfoTitle = item.getTitle();

		// We were able to read the track information successfully, so now
		// we populate the fields and show the dialog.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.getArtist();
			audio.trackInfoAlbum = trackInfo.getAlbum();
			audio.trackInfoYear = trackInfo.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
	
		// No stream details here.
		audio.trackInfoShoutcast = "";
		audio.trackInfoUrl = item.getUrl();
		
		// Refresh the track info fields on the panel.
		Audio23802.refreshTrackInfoFields(audio);			
		
		// Set the flag to show the 'check metadata' panel again
		audio.showingTrackInfo = true;
		
		// Now fill the dialog with all the information we collected.
		Audio23802.fillTrackInfoViews(audio);

		// Show the dialog.
		audio.showDialog(2);
	}
}
