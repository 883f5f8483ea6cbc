package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {

	final Audio23800 audioActivity;

	AudioServiceConnection(Audio23800 audioActivity) {
		super();
		this.audioActivity = audioActivity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// Expects a ServiceBinder; any other binder type throws ClassCastException.
		audioActivity.audioService = (AudioService) ((ServiceBinder) service).getService();
		audioActivity.serviceBound = true;
		audioActivity.onAudioServiceConnected();

		Audio23800.refreshState();
		if (audioActivity.audioService.getState() == PlaybackState.Paused) {
			Audio23800.showPausedState(audioActivity);
		}

		// The playlist is synced only when the activity already holds one.
		if (audioActivity.playlist != null && audioActivity.audioService != null) {
			Playlist playlist = audioActivity.audioService.getPlaylist();
			// Adopt the service's playlist if it already holds one
			if (playlist != null && playlist.size() != 0) {
				// The service's list replaces the local one only when they match; otherwise
				// neither side changes.
				if (audioActivity.playlist.matches(playlist)) {
					audioActivity.playlist = playlist;
					audioActivity.audioService.reloadPlaylist();
					audioActivity.audioService.setPlaybackOption(Audio23800.getPlaybackOption());
					Audio23800.getPlaybackOption();
					PlaylistAdapter adapter = (PlaylistAdapter)audioActivity.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
			} else {
				// An empty or missing service playlist is filled from the activity's, then
				// reloaded.
				audioActivity.audioService.setPlaylist(audioActivity.playlist);
				audioActivity.audioService.reloadPlaylist();
				audioActivity.audioService.setPlaybackOption(Audio23800.getPlaybackOption());
			}
			Audio23800.getPlaybackOption();
			// A play requested before binding starts now and is then cleared, so it runs once.
			if (audioActivity.pendingPlay) {
                            Audio23800.startPendingPlayback(audioActivity);
                            Audio23800.clearPendingPlayback(audioActivity);
			}
		}
		Audio23800.updateControls(audioActivity);
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		audioActivity.serviceBound = false;
	}
}
