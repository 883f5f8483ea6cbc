package fr.evdaro.sourateyassen;

/**
 * The Runnable used to update the progress display of the Audio23802 Activity, reposting
 * itself while audio is playing.
 * 
 *
 */
final class ProgressUpdateRunnable2 implements Runnable {
	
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
	ProgressUpdateRunnable2(final Audio23802 audio) {
		this.audio = audio;
	}
	
	//--------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------
	
	@Override
	public final void run() {
		if (audio.audioService != null) {
			if (audio.progressBar != null) {
				// A position of -1 means there is nothing to show, so the bar and the time are
				// reset.
				final int position = audio.audioService.getPosition();
				if (position != -1) {
					audio.progressBar.setProgress(position);
					audio.setCurrentTime(Audio23802.formatTime(position));
				} else {
					// Reset the display
					audio.progressBar.setProgress(position);
					audio.setCurrentTime("0:00");
				}
				
				// Run again in a second whilst the audio is playing
				if (audio.audioService.isPlaying()) {
					// It posts the shared progressRunnable, which is expected to be this instance,
					// and stops on its own once playback ends.
					audio.progressBar.postDelayed(audio.progressRunnable, 1000);
				}
			} else {
				// Without a progress bar the whole state is refreshed and nothing is reposted.
				audio.refreshState();
			}
		}
	}
}
