/*
 * Applies PlaylistManager broadcasts to the activity. LOADED and EXPANDED both install
 * Audio23806_PlaylistManager.getCurrentPlaylist() as activity.playlist, keeping the repeat and
 * shuffle modes in effect, refreshing the list and indicators, and handing the playlist to the
 * service when the service had none or the same one. NOT_LOADED asks the activity to expand the
 * playlist. SAVED and unknown actions are ignored, and ERROR only hides the progress indicator for
 * ERROR_EXPANDING.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23806_PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio23806 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean sync;
        String action = intent.getAction();
        if ("fr.evdaro.sourateyassen.Audio23806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, so it compares the service against
            // the old playlist. If both held playlist A, sync is true and the new one is pushed;
            // if the service held another playlist, the service keeps it.
            sync = ((activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null) ||
                    (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))));
            // The modes are read before the swap so the new playlist takes the settings that were
            // in effect.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();
            Playlist newPlaylist = Audio23806_PlaylistManager.getCurrentPlaylist();
            // A null playlist leaves the activity's current playlist and the service untouched.
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // Only the LOADED path saves the playlist; EXPANDED does not.
                activity.savePlaylist();
                if (sync) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updatePlaylist();
                }
                // When the service is paused on this playlist, blinking is started again after
                // updateSeekBar.
                activity.updateSeekBar();
                // A paused service makes the time blink again after updateSeekBar.
                if ((activity.audioService != null) &&
                        (activity.isPlayingPlaylist()) &&
                        (activity.audioService.getState() == PlaybackState.Paused)) {
                    if (activity.blinker != null) {
                        activity.blinker.startBlinking();
                    }
                }
            }
        } else if ("fr.evdaro.sourateyassen.Audio23806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            activity.expandPlaylist();
        } else if ("fr.evdaro.sourateyassen.Audio23806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            sync = ((activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null)
                    || (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();
            Playlist newPlaylist = Audio23806_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                if (sync) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updatePlaylist();
                }
            }
            // Runs even when no new playlist was available, so the progress indicator is always
            // closed after an expansion.
            activity.hideProgress();
        } else if (!("fr.evdaro.sourateyassen.Audio23806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))) {
            if ("fr.evdaro.sourateyassen.Audio23806.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING hides the progress.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            activity.hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public Audio23806_PlaylistManagerReceiver(final Audio23806 activity) {
        this.activity = activity;
    }
}
