package fr.evdaro.sourateyassen;

import android.widget.SeekBar;

/**
 * Listens for changes to the progress display of Audio23802.
 * 
 *
 */
final class Audio23802_SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	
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
	Audio23802_SeekBarListener(final Audio23802 audio) {
		this.audio = audio;
	}
	
	//--------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------
	
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	
	/**
	 * Seeking happens on every progress change while dragging, not once on release, so the start
	 * and stop callbacks need no work.
	 */
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	/**
	 * The raw progress value goes to both seekTo and TimeFormatter, so the bar's range must use
	 * the same unit as the service's position.
	 */
	@Override
	public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
			// Only changes made by the user are handled; progress set by code in the update
			// runnable is ignored.
			if (fromUser && audio.audioService != null) {
				// Seeking happens only while this playlist is playing, but the time label updates
				// in either case.
				if (audio.isPlayingPlaylist()) {
					// Move the playback to the position chosen by the user
					audio.audioService.seekTo(progress);
				}
				
				// Update the playback time to reflect the change
				audio.setCurrentTime(TimeFormatter.format(progress));			
			}
		}	
}
