package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 *         {@link ServiceConnection} for the player service. Supplies the service to the
 *         activity and synchronizes the playlist with it.
 * 
 */
final class PlayerServiceConnection2 implements ServiceConnection {

    final Audio23807 activity;

    PlayerServiceConnection2(Audio23807 audioactivity) {
        activity = audioactivity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // Assumes the binder is a ServiceBinder. Any other binder throws ClassCastException.
        activity.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        activity.serviceBound = true;
        activity.updatePlaybackProgress();
        Audio23807.access$3900();
        // A service found paused at bind time is forced to stop.
        if (activity.audioService.getState() == PlaybackState.Paused)
            Audio23807.forceStop(activity);
        if (activity.playlist != null && activity.audioService != null) {
            final Playlist currentPlaylist = activity.audioService.getPlaylist();
            // An empty or absent service playlist adopts the activity's playlist and prepares it.
            if (currentPlaylist == null || currentPlaylist.getCount() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.prepare();
                final AudioService audioservice = activity.audioService;
                audioservice.setOptions(Audio23807.access$4600());
            } else if (activity.playlist.matches(currentPlaylist)) {
                activity.playlist = currentPlaylist;
                activity.audioService.prepare();
                final AudioService audioservice1 = activity.audioService;
                audioservice1.setOptions(Audio23807.access$4600());
                Audio23807.access$4600();
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity
                        .getListAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(currentPlaylist);
            }
            Audio23807.access$4600();
            // Sync is deferred until the service is bound. The flag is read only when a playlist
            // exists.
            if (activity.pendingPlaylistSync) {
                Audio23807.access$7200(activity);
                Audio23807.access$7300(activity);
            }
        }
        Audio23807.access$6700(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        // Only the bound flag is cleared here. The audioService reference stays set after
        // disconnect.
        activity.serviceBound = false;
    }

}
