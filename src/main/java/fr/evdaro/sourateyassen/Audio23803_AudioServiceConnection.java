/*
 * Binds the Audio23803 screen to AudioService: on connect it stores the service, sets the bound
 * flag, refreshes the seek bar and restarts time blinking when paused. It then reconciles the
 * screen's and the service's playlists, runs a pending sync by playing track 0, and refreshes the
 * shuffle and repeat indicators. Disconnect only clears the bound flag and leaves audioService
 * set.
 */
package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio23803_AudioServiceConnection implements ServiceConnection {
	final Audio23803 audio;

	Audio23803_AudioServiceConnection(Audio23803 audio_) {
		this.audio = audio_;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// The binder must be a ServiceBinder whose service is an AudioService, or these casts
		// throw ClassCastException.
		this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		this.audio.serviceBound = true;
		this.audio.updateSeekBar();
		// A paused service brings the blinking time back.
		if (this.audio.audioService.getState() == PlaybackState.Paused) {
			this.audio.blinker.startBlinking();
		}
		if (this.audio.playlist != null && this.audio.audioService != null) {
			Playlist remotePlaylist = this.audio.audioService.getPlaylist();
			// A service already holding this playlist keeps its instance; an empty service gets
			// this screen's playlist.
			if (remotePlaylist != null && remotePlaylist.size() != 0) {
				// When the service holds a different non-empty list, nothing is changed and the
				// service keeps playing its own playlist.
				if (this.audio.playlist.isSamePlaylist(remotePlaylist)) {
					// After this assignment the screen and the service refer to the same Playlist
					// object.
					this.audio.playlist = remotePlaylist;
					this.audio.audioService.updatePlaylist();
					this.audio.audioService.setContinuePlaying(Audio23803.continuePlaying);
					PlaylistAdapter adapter = (PlaylistAdapter) this.audio.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(remotePlaylist);
					}
				}
			} else {
				this.audio.audioService.setPlaylist(this.audio.playlist);
				this.audio.audioService.updatePlaylist();
				this.audio.audioService.setContinuePlaying(Audio23803.continuePlaying);
			}
			// A sync asked for before the service was bound runs now, once.
			if (this.audio.needsPlaylistSync) {
				this.audio.playTrack(0);
				this.audio.needsPlaylistSync = false;
			}
		}
		this.audio.updateShuffleIndicator(this.audio.getShuffleMode());
		this.audio.updateRepeatIndicator(this.audio.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.audio.serviceBound = false;
	}
}
