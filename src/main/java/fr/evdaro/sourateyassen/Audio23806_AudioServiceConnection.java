/*
 * Connects the Audio23806 screen to the audio service and merges their playlists. On connect it
 * keeps the service, refreshes the seek bar and starts blinking when the service is paused. It
 * then either gives the screen's playlist to a service with an empty one, or takes over the
 * service's list when both match. A pending sync then starts track 0. Disconnect clears only the
 * bound flag.
 */
package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio23806_AudioServiceConnection implements ServiceConnection {

	final Audio23806 audioActivity;

	Audio23806_AudioServiceConnection(Audio23806 audioActivity) {
		super();
		this.audioActivity = audioActivity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		audioActivity.audioService = (AudioService) ((ServiceBinder) service).getService();
		audioActivity.serviceBound = true;
		audioActivity.updateSeekBar();

		if (audioActivity.audioService.getState() == PlaybackState.Paused) {
			audioActivity.blinker.startBlinking();
		}

		if (audioActivity.playlist != null && audioActivity.audioService != null) {
			Playlist playlist = audioActivity.audioService.getPlaylist();
			// Adopt the service's playlist if it already holds one
			if (playlist != null && playlist.size() != 0) {
				// A different, non-empty service playlist is left in place, and the screen keeps
				// its own.
				if (audioActivity.playlist.isSamePlaylist(playlist)) {
					audioActivity.playlist = playlist;
					audioActivity.audioService.updatePlaylist();
					audioActivity.audioService.setContinuePlaying(Audio23806.continuePlaying);
					PlaylistAdapter adapter = (PlaylistAdapter)audioActivity.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
			} else {
				// Null and empty service playlists are treated alike: the screen's list is
				// installed and the service refreshes.
				audioActivity.audioService.setPlaylist(audioActivity.playlist);
				audioActivity.audioService.updatePlaylist();
				audioActivity.audioService.setContinuePlaying(Audio23806.continuePlaying);
			}
			// The flag is cleared right after track 0 starts, so each pending request plays it
			// only once.
			if (audioActivity.needsPlaylistSync) {
                            audioActivity.playTrack(0);
                            audioActivity.needsPlaylistSync = false;
			}
		}
		// The indicators are refreshed on every connect, even without a playlist.
		audioActivity.updateShuffleIndicator(audioActivity.getShuffleMode());
		audioActivity.updateRepeatIndicator(audioActivity.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		audioActivity.serviceBound = false;
	}
}
