package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The service connection used by the Activity to bind to the AudioService.
 *
 */
final class Audio23802_AudioServiceConnection implements ServiceConnection {
	
	//--------------------------------------------------------------------------------------------
	// Member variables
	//--------------------------------------------------------------------------------------------

	final Audio23802 audio; // The parent Activity
	
	//--------------------------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------------------------	
	
	/**
	 * Creates the service connection.
	 * 
	 * @param audio The Activity.
	 */
	Audio23802_AudioServiceConnection(final Audio23802 audio) {
		this.audio = audio;
	}
	
	//--------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------
	
	@Override
	public void onServiceConnected(final ComponentName name, final IBinder binder) {
		// Retrieve the service
		audio.audioService = (AudioService)((ServiceBinder)binder).getService();
		// The bound flag is set before updateSeekBar runs, so it sees the service as connected.
		audio.serviceBound = true;
		
		// Refresh the displayed state
		audio.updateSeekBar();
		
		// Make sure the pause state is displayed if needed
		if (audio.audioService.getState() == PlaybackState.Paused) {
			// updateSeekBar alone does not show the paused state, so it is shown here explicitly.
			audio.startTimeBlinking();
		}

		// audioService was just assigned, so the check that matters here is the playlist.
		if (audio.playlist != null && audio.audioService != null) {
			final Playlist p = audio.audioService.getPlaylist();
			// An empty service playlist is treated like none, so the Activity's list replaces it.
			if (p != null && p.size() != 0) {
				// If the service is running a matching playlist then take over
				// the service's playlist and restore the position
				if (audio.playlist.isSamePlaylist(p)) {
					audio.playlist = p;
					audio.audioService.updatePlaylist();
					// continuePlaying is static on Audio23802, so every instance of the Activity
					// hands the service the same value.
					audio.audioService.setContinuePlaying(Audio23802.continuePlaying);
					
					// Update the list with the playlist information
					PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
					// getListAdapter can return null, so the rows are only updated once an adapter
					// exists.
					if (adapter != null) {
						adapter.setPlaylist(p);		
					}
				}
			} else {
				// If the service has no playlist, send it the Activity's
				// playlist and restore the position
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.updatePlaylist();
				audio.audioService.setContinuePlaying(Audio23802.continuePlaying);				
			}

			// The initial sync runs only after the service holds the right playlist.
			if (audio.initialSyncPending) {
				// When playlist is null this whole block is skipped and initialSyncPending stays
				// set for a later connection. Otherwise playback starts at the first item, and the
				// flag is cleared so this happens once.
				audio.playTrack(0);
				audio.initialSyncPending = false;
			}
		}

		// Finish any user interface setup that needs to wait for
		// the service connection to be established
		audio.updateModeIndicators();
	}

    @Override
	public void onServiceDisconnected(final ComponentName name) {
    	// The service field is left set, so callers must check the bound flag and not rely on a
    	// null check.
    	audio.serviceBound = false;
	}
}
