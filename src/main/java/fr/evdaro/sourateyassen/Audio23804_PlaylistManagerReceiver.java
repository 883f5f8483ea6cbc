/*
 * Reacts to playlist manager broadcasts for the activity. A loaded or expanded playlist replaces
 * the activity's playlist and keeps the current repeat and shuffle modes. The list and indicators
 * are then refreshed, and the playlist is pushed into the audio service when the service had none
 * or the same one. Loading also saves the playlist and restores the seek bar and the blink. A
 * not-loaded result calls expandPlaylist, and the end of an expansion or an expansion error hides
 * the progress.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23804_PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Audio23804 activity;
	
	public Audio23804_PlaylistManagerReceiver(Audio23804 act) {
		activity = act;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
    	final Audio23804 audio23804 = activity;
		String action = intent.getAction();
		
		if("fr.evdaro.sourateyassen.Audio23804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// sync is decided before the playlist is replaced, so the comparison is against the
			// playlist the activity held until now.
			boolean sync = false;

			if(audio23804.audioService != null) {
				if(audio23804.audioService.getPlaylist() == null || audio23804.audioService.getPlaylist().isSamePlaylist(audio23804.playlist)) {
					sync = true;
				}
			}
		    // The modes are read before the swap, so the new playlist keeps the current repeat and
		    // shuffle settings.
		    RepeatMode repeatMode = audio23804.getRepeatMode();
		    PlaylistMode shuffleMode = audio23804.getShuffleMode();
		    Playlist p = Audio23804_PlaylistManager.getCurrentPlaylist();

		    // A null playlist from the manager leaves everything unchanged.
		    if(p != null) {
		    	audio23804.playlist = p;
     	    	audio23804.playlist.setRepeatMode(repeatMode);
     	    	audio23804.playlist.setPlaylistMode(shuffleMode);
     	    	Audio23804.switchServicePlaylist(audio23804, audio23804.playlist);
		    	Audio23804.refreshList(audio23804, audio23804.getListView());
		    	Audio23804.updateIndicators(audio23804);
		    	audio23804.savePlaylist();
		    	// Only then is the service given the new playlist, so a service playing a
		    	// different playlist keeps its own.
		    	if(sync) {
		    		audio23804.audioService.setPlaylist(audio23804.playlist);
		    		audio23804.audioService.updatePlaylist();
		    	}
		    	audio23804.updateSeekBar();
				// A paused service on this playlist restarts the time blink after the seek bar
				// refresh.
				if(audio23804.audioService != null && audio23804.isPlaylistActive() && audio23804.audioService.getState() == PlaybackState.Paused) {
					Audio23804.startTimeBlink(audio23804);
		    	}
		    }
		} else if("fr.evdaro.sourateyassen.Audio23804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			audio23804.expandPlaylist();
		} else if("fr.evdaro.sourateyassen.Audio23804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean sync = false;
			
			if(audio23804.audioService != null) {
				if(audio23804.audioService.getPlaylist() == null || audio23804.audioService.getPlaylist().isSamePlaylist(audio23804.playlist)) {
					sync = true;
				}
			}
		    RepeatMode repeatMode = audio23804.getRepeatMode();
		    PlaylistMode shuffleMode = audio23804.getShuffleMode();
		    Playlist p = Audio23804_PlaylistManager.getCurrentPlaylist();

		    if(p != null) {
		    	audio23804.playlist = p;
     	    	audio23804.playlist.setRepeatMode(repeatMode);
     	    	audio23804.playlist.setPlaylistMode(shuffleMode);
     	    	Audio23804.switchServicePlaylist(audio23804, audio23804.playlist);
			    Audio23804.refreshList(audio23804, audio23804.getListView());
				Audio23804.updateIndicators(audio23804);
				if(sync) {
					audio23804.audioService.setPlaylist(audio23804.playlist);
					audio23804.audioService.updatePlaylist();
				}
			}
			// Progress is hidden even when the manager returned no playlist.
			audio23804.hideProgress();
		} else if("fr.evdaro.sourateyassen.Audio23804.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// playlist saved, no action required
		} else if("fr.evdaro.sourateyassen.Audio23804.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusValue = intent.getStringExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.STATUS");

			if(statusValue != null) {
				// valueOf throws on an unknown status name, and only ERROR_EXPANDING hides the
				// progress.
				PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
				
				switch(status) {
		    	case ERROR_EXPANDING:
		    		audio23804.hideProgress();
		    		break;
		    	default:
		    		break;
		    	}
			}
	    }
	}
}
