package fr.evdaro.sourateyassen;

/**
 * The callback that is used when reading metadata from a web stream.
 *
 */
final class Audio23803_StreamMetadataCallback implements StreamMetadataCallback {

	//--------------------------------------------------------------------------------------------
	// Member variables
	//--------------------------------------------------------------------------------------------
	
	final Audio23803 audio; // The containing Activity
	/**
	 * Its title and description are read in every branch, so it must not be null.
	 */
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
	Audio23803_StreamMetadataCallback(final Audio23803 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	//--------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------
	
	/** 
	 * Called when the metadata read has finished.
	 */	
	@Override
	public void onMetadataLoaded(final StreamMetadata streamMetadata) {
		// Hide the 'loading' dialog and drop the pending item
		audio.removeDialog(3);
		// The pending item is dropped before the result is inspected, so a null or empty result
		// also ends the wait.
		audio.trackInfoItem = null;

		// We were able to read the Shoutcast metadata successfully, so now
		// we update the dialog values.
		if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
			// The platform line separator joins the title and the stream lines into one multi-line
			// text.
			final String newLine = System.getProperty("line.separator");
			
			// Append the stream's track info to the title if there is any
			if (streamMetadata.getStreamTitle().length() > 0) {
				// One blank line separates the item title from the stream's track text, for
				// example "Title", "", "Artist - Song".
				audio.trackInfoTitle = item.getTitle() + newLine + newLine + streamMetadata.getStreamTitle();
			} else {
				// Without stream track text the title is the item title alone, with no blank lines
				// added.
				audio.trackInfoTitle = item.getTitle();
			}
			
			// If successful we update the Shoutcast stream info fields.
			audio.trackInfoShoutcast = 
				(streamMetadata.getStatus() != 0 ? 
						audio.getString(R.string.metadata_status_online) :
						audio.getString(R.string.metadata_status_offline)) + newLine +							
				audio.getString(R.string.metadata_current_listeners, streamMetadata.getCurrentListeners(),	
						streamMetadata.getUniqueListeners()) + newLine + 
				audio.getString(R.string.metadata_peak_listeners, streamMetadata.getPeakListeners()) + newLine +
				audio.getString(R.string.metadata_max_listeners, streamMetadata.getMaxListeners()) + newLine +
				audio.getString(R.string.metadata_bitrate, streamMetadata.getBitrate());
		} else {
			// Otherwise we reset the text fields.
			audio.trackInfoTitle = item.getTitle();
			// An empty string rather than null, so later code that fills views with these fields
			// gets plain empty text.
			audio.trackInfoShoutcast = "";
		}

		// No song info here.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		// Stream results carry no artist, album or year, so these fields are cleared and only the
		// description is kept.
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
