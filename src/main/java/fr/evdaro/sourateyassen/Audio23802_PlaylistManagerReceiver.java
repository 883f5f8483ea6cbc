/*
 * Applies the playlist manager's broadcasts to the Audio23802 activity. LOADED and EXPANDED both
 * adopt the manager's current playlist, carry the activity's repeat and playlist modes onto it,
 * sync it to the service and refresh the list and the mode indicators. LOADED also saves the
 * playlist and refreshes the seek bar and the pause blinking, while EXPANDED always hides the
 * progress indicator. NOT_LOADED asks the activity to expand the playlist, and an ERROR broadcast
 * with status ERROR_EXPANDING hides the progress indicator.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23802_PlaylistManagerReceiver extends BroadcastReceiver {
	   final Audio23802 activity;
	   
	   public Audio23802_PlaylistManagerReceiver(
	         Audio23802 activity) {
	      super();
	      this.activity = activity;
	   }
	   
	   @Override
	   public void onReceive(Context context, Intent intent) {
	      final Audio23802 activity = this.activity;
	      String action = intent.getAction();
	      if ("fr.evdaro.sourateyassen.Audio23802.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	         // resumePlayback is decided before activity.playlist is replaced. It is true when the
	         // service has no playlist or has one matching the activity's old playlist, and it
	         // stays false when there is no service.
	         boolean resumePlayback = false;
	         if (activity.audioService != null) {
	            if (activity.audioService.getPlaylist() != null) {
	               if (activity.audioService.getPlaylist()
                           .isSamePlaylist(activity.playlist)) {
	                  resumePlayback = true;
	               }
	            } else {
	               resumePlayback = true;
	            }
	         }
	         
	         // Both modes are read before the swap and then set on the incoming playlist.
	         RepeatMode repeatMode = activity.getRepeatMode();
	         PlaylistMode playlistMode = activity.getPlaylistMode();
	         Playlist playlist = Audio23802_PlaylistManager.getCurrentPlaylist();
	         // A null current playlist leaves the activity unchanged.
	         if (playlist != null) {
	            activity.playlist = playlist;
	            activity.playlist.setRepeatMode(repeatMode);
	            activity.playlist.setPlaylistMode(playlistMode);
	            activity.syncServicePlaylist(activity.playlist);
	            activity.updatePlaylistAdapter(activity.getListView());
	            activity.updateModeIndicators();
	            activity.savePlaylist();
	            // audioService is non-null here, because resumePlayback only becomes true inside
	            // the null check above.
	            if (resumePlayback) {
	               activity.audioService.setPlaylist(activity.playlist);
	               activity.audioService.updatePlaylist();
	            }
	            activity.updateSeekBar();
	            // Blinking for a pause is restored only when the service is playing this
	            // activity's playlist.
	            if (activity.audioService != null
	                  && activity.isPlayingPlaylist()) {
	               PlaybackState playbackState = activity.audioService.getState();
	               if (playbackState == PlaybackState.Paused) {
	                  activity.startTimeBlinking();
	               }
	            }
	         }
	      } else if ("fr.evdaro.sourateyassen.Audio23802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	         activity.expandPlaylist();
	      } else if ("fr.evdaro.sourateyassen.Audio23802.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	         // This is the same decision as for PLAYLIST_LOADED; this branch neither saves the
	         // playlist nor touches the seek bar.
	         boolean resumePlayback = false;
	         if (activity.audioService != null) {
	            if (activity.audioService.getPlaylist() != null) {
	               if (activity.audioService.getPlaylist()
	                     .isSamePlaylist(activity.playlist)) {
	                  resumePlayback = true;
	               }
	            } else {
	               resumePlayback = true;
	            }
	         }

	         RepeatMode repeatMode = activity.getRepeatMode();
	         PlaylistMode playlistMode = activity.getPlaylistMode();
	         Playlist playlist = Audio23802_PlaylistManager.getCurrentPlaylist();
	         if (playlist != null) {
	            activity.playlist = playlist;
	            activity.playlist.setRepeatMode(repeatMode);
	            activity.playlist.setPlaylistMode(playlistMode);
	            activity.syncServicePlaylist(activity.playlist);
	            activity.updatePlaylistAdapter(activity.getListView());
	            activity.updateModeIndicators();
	            if (resumePlayback) {
	               activity.audioService.setPlaylist(activity.playlist);
	               activity.audioService.updatePlaylist();
	            }
	         }
	         // The indicator is hidden even when no current playlist was available.
	         activity.hideProgressIndicator();
	      } else if (!"fr.evdaro.sourateyassen.Audio23802.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
	            && "fr.evdaro.sourateyassen.Audio23802.PlaylistManager.broadcast.ERROR".equals(action)) {
	         String status = intent.getStringExtra(
	               "fr.evdaro.sourateyassen.PlaylistManager.extra.STATUS");
	         if (status != null) {
	            // valueOf throws IllegalArgumentException for a status that names no
	            // PlaylistStatus constant; every status other than ERROR_EXPANDING is ignored.
	            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
	            switch (playlistStatus) {
	            case ERROR_EXPANDING:
	               activity.hideProgressIndicator();
	               break;
	            default:
	               break;
	            }
	         }
	      }
	   }
	   
	}
