/*
 * Binds the activity to the player service. It stores the service, marks it bound, updates the
 * seek bar and starts the blinker for a paused service. Playlists are then reconciled: an absent
 * or empty service playlist receives the activity's, an equal one replaces the activity's and the
 * adapter's copy, and a different one is left alone. If needsPlaylistRefresh is set, track 0 is
 * played and the flag is cleared. Shuffle and repeat indicators are refreshed last, even without a
 * playlist.
 */
package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio23809_AudioServiceConnection
    implements ServiceConnection
{

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        // A service found paused at bind time makes the current time blink.
        if(activity.audioService.getState() == PlaybackState.Paused)
            activity.blinker.startBlinking();
        if(activity.playlist != null && activity.audioService != null)
        {
            Playlist playlist = activity.audioService.getPlaylist();
            if(playlist == null || playlist.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.updatePlaylist();
                activity.audioService.setContinuePlaying(Audio23809.continuePlaying);
            } else
            if(activity.playlist.isSamePlaylist(playlist))
            {
                activity.playlist = playlist;
                activity.audioService.updatePlaylist();
                activity.audioService.setContinuePlaying(Audio23809.continuePlaying);
                PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            if(activity.needsPlaylistRefresh)
            {
                activity.playTrack(0);
                activity.needsPlaylistRefresh = false;
            }
        }
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    /**
     * Only the bound flag is reset. audioService keeps the disconnected service, so null checks on
     * it still pass.
     */
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.serviceBound = false;
    }

    final Audio23809 activity;

    Audio23809_AudioServiceConnection(Audio23809 audio)
    {
        activity = audio;
    }
}
