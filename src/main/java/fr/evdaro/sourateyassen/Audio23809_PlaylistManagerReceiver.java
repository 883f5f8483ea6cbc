/*
 * Reacts to playlist manager broadcasts for the Audio23809 activity. On LOADED or EXPANDED it
 * takes the manager's current playlist and carries over the activity's repeat and shuffle modes.
 * When the bound audio service has no playlist or plays the same list, the service is moved onto
 * the new playlist object and keeps its playing track selected. It then refreshes the list view
 * and indicators; LOADED also saves the playlist, updates the seek bar and restarts blinking when
 * paused, while EXPANDED hides the refresh progress. NOT_LOADED falls back to expanding the
 * playlist, and an ERROR_EXPANDING status hides the refresh progress.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Listens for broadcasts from the playlist manager. */
public class Audio23809_PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio23809 activity;
	
    public Audio23809_PlaylistManagerReceiver(Audio23809 audio23809) {
    	activity = audio23809;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
		if ("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so it compares the service's list
			// with the old one: it is true when the service has no playlist or plays the same list
			// the activity had.
			boolean needSync = ((activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			// Read before the replacement below so the same modes can be reapplied to the new
			// playlist.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			Playlist playlist = Audio23809_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				if ((activity.audioService != null) && (playlist != null)) {
	    			Playlist audioPlaylist = activity.audioService.getPlaylist();
	    			// Labelled block: the break skips setPlaylist and updatePlaylist, so the
	    			// service stays on its own list.
	    			syncService: {
		        		// With no playlist in the service, the new one is installed directly, with
		        		// no index search and no state copy.
		        		if (audioPlaylist != null) {
		        			Playlist.ensureInitialized();
		        			// When the service's list already equals the activity's new one, the
		        			// index search is skipped and only the playback state is copied.
		        			if (!audioPlaylist.equals(activity.playlist)) {
			        			if (!audioPlaylist.isSamePlaylist(playlist)) {
			        				// the service plays another list, leave it alone
			        				break syncService;
			        			}
		        				// The service's index is kept only if it still points at the item
		        				// the service is playing. Otherwise that item is searched for in
		        				// the new list. For example, if index 4 holds a different item,
		        				// indexOf is tried, then indexOfUri, giving -1 if both fail.
		        				int currentTrack = audioPlaylist.getCurrentIndex();
		        				if ((currentTrack == -1) || !AudioItem.isSameTrack(audioPlaylist.getItem(currentTrack), activity.audioService.getCurrentItem())) {
			        				AudioItem currentAudioItem = activity.audioService.getCurrentItem();
			        				if (currentAudioItem != null) {
			        					// Look the track up in the new playlist, by item and then by URL.
				        				currentTrack = playlist.indexOf(currentAudioItem);
				        				if (currentTrack == -1) {
				        					currentTrack = playlist.indexOfUri(currentAudioItem.getUri());
				        				}
			        				} else {
			        					currentTrack = -1;
			        				}
		        				}
		        				
		        				// An index of -1, or one outside the new list, leaves the new
		        				// playlist's own current index as it was.
		        				if (playlist.isValidIndex(currentTrack)) {
		        					playlist.setCurrentIndex(currentTrack);
		        				}
		        			}
		        			// The new playlist takes over the service's playback state before it
		        			// is handed to the service.
		        			playlist.setState(activity.audioService.getState());
		        		}
		    	    	activity.audioService.setPlaylist(playlist);
		    	    	activity.audioService.updatePlaylist();
	    			}
	    		}
				
				activity.refreshListView(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				activity.savePlaylist();
				
				// audioService was non-null when needSync was computed.
				if (needSync) {
					// This can hand the same playlist to the service a second time after the sync
					// block above.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}
				
				activity.updateSeekBar();
			    // Blinking restarts only when this activity's playlist is the one playing and
			    // playback is paused; the blinker may be null.
			    if ((activity.audioService != null) && activity.isPlayingPlaylist()) {
			    	if (activity.audioService.getState() == PlaybackState.Paused) {
			    		if (activity.blinker != null) {
			    			activity.blinker.startBlinking();
						}
			    	}
			    }

			}
		} else if ("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// the playlist could not be loaded for some reason
			activity.expandPlaylist();
		} else if ("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same sync as for LOADED. Unlike LOADED, this branch does not save the playlist,
			// update the seek bar or touch the blinker.
			boolean needSync = ((activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))));
			
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			Playlist playlist = Audio23809_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				if ((activity.audioService != null) && (playlist != null)) {
	    			Playlist audioPlaylist = activity.audioService.getPlaylist();
	    			syncService: {
		        		if (audioPlaylist != null) {
		        			Playlist.ensureInitialized();
		        			if (!audioPlaylist.equals(activity.playlist)) {
			        			if (!audioPlaylist.isSamePlaylist(playlist)) {
			        				// the service plays another list, leave it alone
			        				break syncService;
			        			}
		        				int currentTrack = audioPlaylist.getCurrentIndex();
		        				if ((currentTrack == -1) || !AudioItem.isSameTrack(audioPlaylist.getItem(currentTrack), activity.audioService.getCurrentItem())) {
			        				AudioItem currentAudioItem = activity.audioService.getCurrentItem();
			        				if (currentAudioItem != null) {
			        					// Look the track up in the new playlist, by item and then by URL.
				        				currentTrack = playlist.indexOf(currentAudioItem);
				        				if (currentTrack == -1) {
				        					currentTrack = playlist.indexOfUri(currentAudioItem.getUri());
				        				}
			        				} else {
			        					currentTrack = -1;
			        				}
		        				}
		        				
		        				if (playlist.isValidIndex(currentTrack)) {
		        					playlist.setCurrentIndex(currentTrack);
		        				}
		        			}
		        			playlist.setState(activity.audioService.getState());
		        		}
		    	    	activity.audioService.setPlaylist(playlist);
		    	    	activity.audioService.updatePlaylist();
	    			}
	    		}
				
				activity.refreshListView(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
				if (needSync) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}
			}
			
			// Runs even when the manager has no playlist, so the refresh indicator goes away after
			// every expansion.
			activity.hideRefreshProgress();
		} else if ("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.broadcast.ERROR".equals(action)) {
			// The extra holds a PlaylistStatus constant name; valueOf throws
			// IllegalArgumentException for any other string.
			String statusText = intent.getStringExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.STATUS");
			if (statusText != null) {
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				// Only ERROR_EXPANDING has an effect; every other status is ignored.
				switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
