/*
 * Binds the activity to the player service. On connection it stores the service, marks it bound,
 * refreshes the seek bar and starts the blinker if the service is already paused. It then
 * reconciles playlists so that the activity, the service and the list adapter refer to one
 * Playlist instance. If needsSync is set, it plays the first track once, and it always refreshes
 * the shuffle and repeat indicators. On disconnection only serviceBound is reset.
 */
package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * {@link ServiceConnection} for the player service. Supplies the service to the
 * activity and synchronizes the playlist with it.
 * 
 */
final class Audio23808_AudioServiceConnection implements ServiceConnection {

    final Audio23808 activity;

    Audio23808_AudioServiceConnection(Audio23808 audioactivity) {
        activity = audioactivity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        activity.serviceBound = true;
        activity.refreshSeekBar();
        // A service that is already paused when the connection is made makes the time blink.
        if (activity.audioService.getState() == PlaybackState.Paused)
            activity.blinker.startBlinking();

        if (activity.playlist != null && activity.audioService != null) {
            final Playlist targetPlaylist = activity.audioService.getPlaylist();
            // An absent or empty service playlist takes the activity's. An equal one replaces the
            // activity's copy, so both share the service instance. A different non-empty playlist
            // is left untouched on both sides.
            if (targetPlaylist == null || targetPlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.updatePlaylist();
                activity.audioService.setContinuePlaying(Audio23808.continuePlaying);
            } else if (activity.playlist.isSamePlaylist(targetPlaylist)) {
                activity.playlist = targetPlaylist;
                activity.audioService.updatePlaylist();
                activity.audioService.setContinuePlaying(Audio23808.continuePlaying);
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity
                        .getListAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(targetPlaylist);
            }
            // Runs after reconciliation in all three cases. needsSync is cleared so a later
            // reconnection does not play from track 0 again.
            if (activity.needsSync) {
                activity.playTrack(0);
                activity.needsSync = false;
            }
        }
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        activity.serviceBound = false;
    }
}
