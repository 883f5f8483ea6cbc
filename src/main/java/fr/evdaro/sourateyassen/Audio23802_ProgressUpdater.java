package fr.evdaro.sourateyassen;

/**
 * The Runnable used to update the progress display of the Audio23802 Activity, reposting
 * itself while audio is playing.
 * 
 *
 */
final class Audio23802_ProgressUpdater implements Runnable {
	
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
	Audio23802_ProgressUpdater(final Audio23802 audio) {
		this.audio = audio;
	}
	
	//--------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------
	
	@Override
	public final void run() {
		// Without a service or a seek bar nothing is shown and nothing is reposted, so updates
		// stop until the updater is posted again.
		if (audio.audioService != null) {
			if (audio.seekBar != null) {
				// A position of -1 means there is nothing to show, so the bar and the time are
				// reset.
				final int position = audio.audioService.getCurrentPosition();
				if (position != -1) {
					audio.seekBar.setProgress(position);
					// The same position drives both the bar and the label, so the two always
					// agree.
					audio.setCurrentTime(TimeFormatter.format(position));
				} else {
					// Reset the display
					audio.seekBar.setProgress(position);
					audio.setCurrentTime("0:00");
				}
				
				// Run again in a second whilst the audio is playing
				if (audio.audioService.isPlaying()) {
					// It posts the shared progressUpdater, which is expected to be this instance,
					// and stops on its own once playback ends.
					audio.seekBar.postDelayed(audio.progressUpdater, 1000);
				}
			}
		}
	}
}
