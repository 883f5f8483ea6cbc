/*
 * Binds the activity to the audio service and brings screen and service into step once the binder
 * arrives. onServiceConnected stores the service and refreshes the seek bar and the blink state.
 * It then either gives the activity's playlist to a service that has none, or adopts the service's
 * instance when both describe the same list. If refreshPending was set, the first track is played.
 * onServiceDisconnected only clears the bound flag and leaves audioService set.
 */
package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio23805_AudioServiceConnection implements ServiceConnection {
  final Audio23805 activity;

  Audio23805_AudioServiceConnection(final Audio23805 theActivity) {
    activity = theActivity;
  }

  public final void onServiceConnected(final ComponentName className,
                                       final IBinder binder)
  { // called when the connection is made
    // get the service object
    activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
    activity.serviceBound = true;

    activity.updateSeekBar();

    // a paused service makes the current time blink
    if (activity.audioService.getState() == PlaybackState.Paused) {
      activity.blinker.startBlinking();
    }

    // With no activity playlist nothing is synced, but the indicators below are still updated.
    if (activity.playlist != null && activity.audioService != null) {
      Playlist servicePlaylist = activity.audioService.getPlaylist();
        
      // An empty service playlist is treated the same as none: the activity's list replaces it,
      // and the service re-reads it. When the two lists differ, neither side is changed.
      if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
        activity.audioService.setPlaylist(activity.playlist);
        activity.audioService.updatePlaylist();
                 
        // continuePlaying is read from a static field of the activity class, not from the
        // instance.
        activity.audioService.setContinuePlaying(Audio23805.continuePlaying);
      } else if (activity.playlist.isSamePlaylist(servicePlaylist)) {
        // keep the service's playlist reference
        activity.playlist = servicePlaylist;
        
        activity.audioService.updatePlaylist();
          
        activity.audioService.setContinuePlaying(Audio23805.continuePlaying);

        // The adapter is pointed at the same instance, so the list view and the service share one
        // playlist object.
        PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
        if (adapter != null) adapter.setPlaylist(servicePlaylist);
      }
      // sync with the cache service and the streaming player
      if (activity.refreshPending) {
        // Plays track 0 once, then clears the flag so a later reconnect does not start it again.
        activity.playTrack(0);
        activity.refreshPending = false;
      }
    }
    // The indicators are refreshed on every connect, even when no playlist was synced.
    activity.updateShuffleIndicator(activity.getShuffleMode());
    activity.updateRepeatIndicator(activity.getRepeatMode());
  }

  public final void onServiceDisconnected(final ComponentName className)
  {
    // flag as unbound
    activity.serviceBound = false;
  }  
}
