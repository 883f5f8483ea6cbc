package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Installs playlists loaded or expanded by the playlist manager and keeps the service in step with
 * them.
 */
public class Audio23801_PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Audio23801 activity;

	public Audio23801_PlaylistManagerReceiver(Audio23801 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A null action matches none of the names below and is ignored.
		final String action = intent.getAction();
		
		if ("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Does the service play the playlist of this activity (or none)?
			boolean playing =	(activity.audioService != null) &&
								((activity.audioService.getPlaylist() == null) ||
									(activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

	        // Read before the swap, so the stored modes are applied to the incoming playlist.
	        RepeatMode repeatMode = activity.getRepeatMode();
	        PlaylistMode shuffleMode = activity.getShuffleMode();
			
			// Reference to new playlist
			Playlist playlist = Audio23801_PlaylistManager.getCurrentPlaylist();
			// With no current playlist nothing changes, and the modes read above are dropped.
			if (playlist != null) {
				activity.playlist = playlist;
				
				// Set modes to values previous to updating the playlist
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				
				// Make sure that the new playlist knows the state of the service's playlist
				activity.mergePlaylist(activity.playlist);
				
				// The merge comes before the redraw, so the rows show the service's state.
				activity.updateList(activity.getListView());

				// Synch the modes with indicator and button
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
				// Send new playlist to manager for persistent storage
				activity.savePlaylist();

				// If playing with a new playlist, immediately pick up any changes
				if (playing) {
					// playing was worked out against the previous playlist. So the service
					// switches only if it held that list or none.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}
				
				// Update UI
				activity.updateSeekBar();
				// Checked after the swap, so it compares the service against the new playlist.
				if ((activity.audioService != null) &&
					(activity.isServicePlayingPlaylist()) &&
					(activity.audioService.getState() == PlaybackState.Paused)) {
					if (activity.blinker != null) {
						activity.blinker.startBlinking();
					}
				}
			}
		} else if ("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Expand the playlist
			activity.expandPlaylist();
		} else if ("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Does the service play the playlist of this activity (or none)?
			boolean playing =	(activity.audioService != null) &&
							((activity.audioService.getPlaylist() == null) ||
								(activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

	        RepeatMode repeatMode = activity.getRepeatMode();
	        PlaylistMode shuffleMode = activity.getShuffleMode();
			
			// Reference to new playlist
			Playlist playlist = Audio23801_PlaylistManager.getCurrentPlaylist();
			// Unlike PLAYLIST_LOADED, an expanded playlist is not saved here, and the seek bar and
			// blinker are not refreshed.
			if (playlist != null) {
				activity.playlist = playlist;
				
				// Set modes to values previous to updating the playlist
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				
				// Make sure that the new playlist knows the state of the service's playlist
				activity.mergePlaylist(activity.playlist);
				
				activity.updateList(activity.getListView());

				// Synch the modes with indicator and button
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				// If playing with a new playlist, immediately pick up any changes
				if (playing) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}
			}
			// The spinner is hidden even when no playlist arrived.
			activity.hideRefreshProgress();
		} else if ("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Do nothing
		} else if ("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.broadcast.ERROR".equals(action)) {
			// Handle error
			String status = intent.getStringExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.STATUS");
			// A missing status is ignored. Of the known ones, only ERROR_EXPANDING hides the
			// spinner.
			if (status != null) {
				// An unknown status name makes valueOf throw.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
					case ERROR_EXPANDING:		activity.hideRefreshProgress();
												break;
					default:					break;
				}
			}
		}
	}
}
