package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * {@link ServiceConnection} for the player service. Supplies the service to the
 * activity and synchronizes the playlist with it.
 * 
 */
final class PlayerServiceConnectionAlt implements ServiceConnection {

    final Audio23808 activity;

    PlayerServiceConnectionAlt(Audio23808 audioactivity) {
        activity = audioactivity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The binder must be a ServiceBinder, or the cast throws.
        activity.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        activity.serviceBound = true;
        activity.refreshSeekBar();
        Audio23808.access$3900();
        // A service that is already paused when the connection is made is forced to stop.
        if (activity.audioService.getState() == PlaybackState.Paused)
            Audio23808.forceStop(activity);

        if (activity.playlist != null && activity.audioService != null) {
            final Playlist targetPlaylist = activity.audioService.getPlaylist();
            // The service adopts the activity's playlist only when its own is missing or empty.
            if (targetPlaylist == null || targetPlaylist.getCount() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.prepare();
                final AudioService audioservice = activity.audioService;
                audioservice.setOptions(Audio23808.access$4600());
            } else if (activity.playlist.matches(targetPlaylist)) {
                activity.playlist = targetPlaylist;
                activity.audioService.prepare();
                final AudioService audioservice1 = activity.audioService;
                audioservice1.setOptions(Audio23808.access$4600());
                Audio23808.access$4600();
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity
                        .getListAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(targetPlaylist);
            }
            Audio23808.access$4600();
            // A deferred sync runs here, once the service is available and a playlist exists.
            if (activity.needsSync) {
                Audio23808.access$7200(activity);
                Audio23808.access$7300(activity);
            }
        }
        Audio23808.access$6700(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        // The service reference is kept after disconnect; only the flag changes.
        activity.serviceBound = false;
    }
}
