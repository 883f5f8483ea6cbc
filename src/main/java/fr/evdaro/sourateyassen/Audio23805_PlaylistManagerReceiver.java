/*
 * Applies results from the playlist manager to the player screen. For a loaded or expanded
 * playlist, it takes the manager's current playlist, keeps the screen's repeat and shuffle modes,
 * syncs and redraws the list. It hands the playlist to the service only when the service had none
 * or the same one. A loaded playlist is also saved, and the seek bar and blink state are
 * refreshed. A not-loaded result asks the activity to expand the playlist. An expansion, or an
 * expand error, hides the refresh progress.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23805_PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio23805 activity;
	
	public Audio23805_PlaylistManagerReceiver(Audio23805 activity)
	{
		super();

		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// This is decided before the playlist is replaced, so the service is compared with the
			// old list; with no service, sync is false.
			boolean sync = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			
			RepeatMode repeatMode;
			PlaylistMode shuffleMode;
			
			// The modes are read before the swap and set on the new playlist, so it carries the
			// same repeat and shuffle modes as before.
			repeatMode = activity.getRepeatMode();
			shuffleMode = activity.getShuffleMode();
			
			Playlist loadedPlaylist = Audio23805_PlaylistManager.getCurrentPlaylist();
			// A null playlist leaves everything unchanged: nothing is saved, synced or redrawn.
			if (loadedPlaylist != null)
			{
				activity.playlist = loadedPlaylist;
				
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				
				activity.syncServicePlaylist(activity.playlist);

            	activity.refreshList(activity.getListView());
            	
            	activity.updateShuffleIndicator(activity.getShuffleMode());
            	activity.updateRepeatIndicator(activity.getRepeatMode());

            	activity.savePlaylist();

            	// The service gets the new list only if its old one was null or matched; a
            	// different playlist in the service is left alone.
            	if (sync)
            	{
	            	activity.audioService.setPlaylist(activity.playlist);
	            	activity.audioService.updatePlaylist();
            	}

            	activity.updateSeekBar();
                // Blinking starts only when the service is paused while this playlist is playing.
                if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlaybackState.Paused)
                {
		            if (activity.blinker != null) {
						activity.blinker.startBlinking();
		            }
                }
			}
		}
		else if ("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// A failed load leads to expanding the playlist instead.
			activity.expandPlaylist();
		}
		else if ("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// The same steps as the loaded case, except there is no save and no seek-bar or blink
			// update.
			boolean sync = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			
			RepeatMode repeatMode;
			PlaylistMode shuffleMode;
			
			repeatMode = activity.getRepeatMode();
			shuffleMode = activity.getShuffleMode();
			
			Playlist expandedPlaylist = Audio23805_PlaylistManager.getCurrentPlaylist();
			if (expandedPlaylist != null)
			{
				activity.playlist = expandedPlaylist;
				
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				
				activity.syncServicePlaylist(activity.playlist);

            	activity.refreshList(activity.getListView());
            	
            	activity.updateShuffleIndicator(activity.getShuffleMode());
            	activity.updateRepeatIndicator(activity.getRepeatMode());

            	if (sync)
            	{
	            	activity.audioService.setPlaylist(activity.playlist);
	            	activity.audioService.updatePlaylist();
            	}
	        }

        	// Runs even when no playlist came back, so the progress indicator never stays up after
        	// an expansion broadcast.
        	activity.hideRefreshProgress();
		}
		else if ("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.broadcast.ERROR".equals(action))
		{
			// A missing status leaves the screen unchanged; only ERROR_EXPANDING has an effect,
			// which is to hide the refresh progress.
			String playlist_status = intent.getStringExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.STATUS");
			if (playlist_status != null)
			{
		        // valueOf throws IllegalArgumentException for a status name that is not a
		        // PlaylistStatus constant.
		        PlaylistStatus status = PlaylistStatus.valueOf(playlist_status);
		        switch (status)
		        {
	                case ERROR_EXPANDING:
	                {
	            		activity.hideRefreshProgress();
	                	break;
	                }
		
	                default:
	                    break;
		        }
			}
		}
	}
}
