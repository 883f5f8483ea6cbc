package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the audio service and brings the service's playlist in line with the
 * activity's.
 */
final class PlayerServiceConnection implements ServiceConnection {
  final Audio23804 activity;

  PlayerServiceConnection(final Audio23804 theActivity) {
    activity = theActivity;
  }

  public final void onServiceConnected(final ComponentName className,
                                       final IBinder binder)
  { // called when the connection is made
    // get the service object
    activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
    // Set before the calls below so that code they reach sees the service as bound.
    activity.serviceBound = true;

    // The cache service is bound only after the audio service is connected.
    activity.bindCacheService();
    activity.getLogTag();

    // resume playback if paused
    if (activity.audioService.getPlayerState() == PlaybackState.Paused) {
      activity.playPlayer();
    }

    // The playlist is handed over only if the service has none or an empty one; a service playlist
    // with a different URL is left alone.
    if (activity.playlist != null && activity.audioService != null) {
      Playlist servicePlaylist = activity.audioService.getPlaylist();
        
      // An empty service playlist is treated the same as none.
      if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
        activity.audioService.setPlaylist(activity.playlist);
        activity.audioService.preparePlayer();
                 
        activity.audioService.setMaxItemRetries(activity.getMaxItemRetries());
      } else if (activity.playlist.hasSameUrl(servicePlaylist)) {
        // keep the service's playlist reference
        activity.playlist = servicePlaylist;
        
        activity.audioService.preparePlayer();
          
        activity.audioService.setMaxItemRetries(activity.getMaxItemRetries());
        activity.getMaxItemRetries();

        PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
        if (adapter != null) adapter.setPlaylist(servicePlaylist);
      }
      activity.getMaxItemRetries();
      // sync with the cache service and the streaming player
      if (activity.syncPending) {
        // Runs only when a sync was requested before the service was connected.
        activity.syncCache();
        activity.syncStreaming();
      }
    }
    activity.updateUI();
  }

  /**
   * Only the flag is cleared; the service reference stays set.
   */
  public final void onServiceDisconnected(final ComponentName className)
  {
    // flag as unbound
    activity.serviceBound = false;
  }  
}
