/*
 * Reacts to playlist manager broadcasts for Audio23803. A loaded or expanded playlist replaces the
 * screen's own, keeps the current repeat and shuffle modes, is synced to the service and redrawn;
 * after a load it is also saved and the seek bar refreshed. A playlist that was not loaded
 * triggers expansion, and the refresh progress is hidden when expansion ends or fails with
 * ERROR_EXPANDING.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23803_PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio23803 activity;

	public Audio23803_PlaylistManagerReceiver(Audio23803 theActivity) {
		activity = theActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("fr.evdaro.sourateyassen.Audio23803.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// sameList is true when a service exists and either holds no playlist or holds the
			// same one as the screen; it is computed before the screen's playlist is replaced, so
			// a service playing another list gives false.
			boolean sameList = !(activity.audioService == null || (activity.audioService.getPlaylist() != null && !activity.audioService
					.getPlaylist().isSamePlaylist(activity.playlist)));
			// Modes are read from the screen before the swap and reapplied to the new list, so the
			// current shuffle and repeat choices carry over.
			RepeatMode repeat = activity.getRepeatMode();
			PlaylistMode mode = activity.getShuffleMode();
			Playlist newPlaylist = Audio23803_PlaylistManager
					.getCurrentPlaylist();
			// A null current playlist leaves the screen, the service, the seek bar and the
			// blinking unchanged.
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setPlaylistMode(mode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateShuffleIndicator(activity
						.getShuffleMode());
				activity.updateRepeatIndicator(activity
						.getRepeatMode());
				activity.savePlaylist();
				// The service is pointed at the new list only when it was on the old one, so a
				// service playing another list keeps it.
				if (sameList) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}
				activity.updateSeekBar();
				// Blinking resumes when the service is paused on this playlist, as on service
				// connect.
				if (activity.audioService != null
						&& activity.isServicePlayingPlaylist()
						&& activity.audioService.getState() == PlaybackState.Paused) {
					if (activity.blinker != null) {
						activity.blinker.startBlinking();
					}
				}
			}
		} else {
			if ("fr.evdaro.sourateyassen.Audio23803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				activity.expandPlaylist();
			} else if ("fr.evdaro.sourateyassen.Audio23803.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean sameList = !(activity.audioService == null
						|| (activity.audioService.getPlaylist() != null && !activity.audioService
								.getPlaylist().isSamePlaylist(activity.playlist)));
				RepeatMode repeat = activity.getRepeatMode();
				PlaylistMode mode = activity.getShuffleMode();
				Playlist newPlaylist = Audio23803_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeat);
					activity.playlist.setPlaylistMode(mode);
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
					activity.updateShuffleIndicator(activity
							.getShuffleMode());
					activity.updateRepeatIndicator(activity
							.getRepeatMode());
					if (sameList) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.updatePlaylist();
					}
				}
				// Progress is hidden even when no playlist came back from the manager.
				activity.hideRefreshProgress();
			} else if (!"fr.evdaro.sourateyassen.Audio23803.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "fr.evdaro.sourateyassen.Audio23803.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				// Only ERROR reaches here; valueOf throws on an unknown status name, and only
				// ERROR_EXPANDING hides the progress.
				String status = intent
						.getStringExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING: {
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
}
