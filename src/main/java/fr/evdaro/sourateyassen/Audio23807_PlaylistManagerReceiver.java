/*
 * Reacts to playlist-manager broadcasts for Audio23807. A loaded or expanded playlist replaces the
 * activity's own, takes the current repeat and shuffle modes, and is rebound to the list view.
 * When needSync holds, it is also pushed to the audio service. Only the loaded case saves it and
 * restores progress and pause blinking. A not-loaded broadcast triggers expandPlaylist, and both
 * an expanded broadcast and an ERROR_EXPANDING status hide the progress action.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23807_PlaylistManagerReceiver
		extends BroadcastReceiver {
	final Audio23807 activity;

	public Audio23807_PlaylistManagerReceiver(
			Audio23807 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("fr.evdaro.sourateyassen.Audio23807.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// needSync is computed before the playlist is replaced, so it compares against the old
			// one. It is true when the service has no playlist or holds the same one, and false
			// with no service.
			boolean needSync = (activity.audioService != null)
					? ((activity.audioService.getPlaylist() != null)
							? activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)
							: true)
							: false;
			// Modes are captured before activity.playlist is reassigned, then reapplied to the new
			// object.
			RepeatMode rmode = this.activity.getRepeatMode();
			PlaylistMode pmode = this.activity.getShuffleMode();
			Playlist newPlaylist = Audio23807_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(rmode);
				activity.playlist.setPlaylistMode(pmode);
				activity.applyPlaylist(activity.playlist);
				activity.bindListView(activity.getListView());
				activity.updateShuffleIcon(activity.getShuffleMode());
				activity.updateRepeatIcon(activity.getRepeatMode());
				activity.savePlaylist();
				if (needSync) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}
				activity.updatePlaybackProgress();
				// A paused service that is playing this activity's playlist gets the blinking
				// current time back after the reload.
				if ((activity.audioService != null)
						&& activity.isPlayingHere()
						&& (activity.audioService.getState() == PlaybackState.Paused)) {
					if (activity.blinker != null) {
						activity.blinker.startBlinking();
					}
				}
			}
		} else if ("fr.evdaro.sourateyassen.Audio23807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.expandPlaylist();
		} else if ("fr.evdaro.sourateyassen.Audio23807.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("fr.evdaro.sourateyassen.Audio23807.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean needSync = (activity.audioService != null)
					? ((activity.audioService.getPlaylist() != null)
							? activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)
							: true)
							: false;

			RepeatMode rmode = this.activity.getRepeatMode();
			PlaylistMode pmode = this.activity.getShuffleMode();
			Playlist newPlaylist = Audio23807_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(rmode);
				activity.playlist.setPlaylistMode(pmode);
				activity.applyPlaylist(activity.playlist);
				activity.bindListView(activity.getListView());
				activity.updateShuffleIcon(activity.getShuffleMode());
				activity.updateRepeatIcon(activity.getRepeatMode());
				if (needSync) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}
			}
			// The progress action is hidden even when the manager returned no playlist.
			activity.hideProgressAction();
		} else if ("fr.evdaro.sourateyassen.Audio23807.PlaylistManager.broadcast.ERROR".equals(action)) {
			String error = intent.getStringExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.STATUS");
			if (error != null) {
				PlaylistStatus status;
				try {
					// An unknown status name returns silently; of the known statuses only
					// ERROR_EXPANDING has an effect.
					status = PlaylistStatus.valueOf(error);
				} catch (IllegalArgumentException e) {
					return;
				}
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideProgressAction();
					break;
				default:
					break;
				}
			}
		}
	}
}
