/*
 * Connects Audio23807 to its playback service. On connect it stores the service, marks it bound,
 * refreshes progress and reconciles playlists. When the service has no playlist or an empty one,
 * the activity's playlist is pushed to it. When both describe the same playlist, the activity
 * adopts the service's instance and repoints the list adapter. On disconnect only the bound flag
 * is cleared, and audioService stays set.
 */
package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 *         {@link ServiceConnection} for the player service. Supplies the service to the
 *         activity and synchronizes the playlist with it.
 * 
 */
final class Audio23807_AudioServiceConnection implements ServiceConnection {

    final Audio23807 activity;

    Audio23807_AudioServiceConnection(Audio23807 audioactivity) {
        activity = audioactivity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        activity.serviceBound = true;
        activity.updatePlaybackProgress();
        // A service found paused at bind time makes the current time blink.
        if (activity.audioService.getState() == PlaybackState.Paused)
            activity.blinker.startBlinking();
        // Nothing is reconciled while the activity has no playlist; differing non-empty playlists
        // are left untouched on both sides.
        if (activity.playlist != null && activity.audioService != null) {
            final Playlist currentPlaylist = activity.audioService.getPlaylist();
            if (currentPlaylist == null || currentPlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.updatePlaylist();
                activity.audioService.setContinuePlaying(Audio23807.continuePlaying);
            } else if (activity.playlist.isSamePlaylist(currentPlaylist)) {
                // Adopting the service's instance makes activity and service share one Playlist
                // object, so changes made through either reference are seen by both.
                activity.playlist = currentPlaylist;
                activity.audioService.updatePlaylist();
                activity.audioService.setContinuePlaying(Audio23807.continuePlaying);
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity
                        .getListAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(currentPlaylist);
            }
            // The pending sync is consumed after playTrack(0), even when the playlists differed
            // and neither branch above ran.
            if (activity.pendingPlaylistSync) {
                activity.playTrack(0);
                activity.pendingPlaylistSync = false;
            }
        }
        activity.updateShuffleIcon(activity.getShuffleMode());
        activity.updateRepeatIcon(activity.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        activity.serviceBound = false;
    }

}
