/*
 * Connects the player screen to its audio service. On connect it stores the service, marks the
 * screen bound, refreshes the seek bar and starts blinking if playback is paused. It then
 * reconciles playlists: a service already holding a non-empty copy of the same playlist wins,
 * while a service holding none receives the screen's playlist. A pending sync then starts track 0,
 * and the shuffle and repeat indicators are refreshed last. Disconnecting only clears the bound
 * flag.
 */
package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio23801_AudioServiceConnection implements ServiceConnection {
     final Audio23801 audio;

     Audio23801_AudioServiceConnection(Audio23801 audio_) {
          this.audio = audio_;
     }

     @Override
     public final void onServiceConnected(ComponentName className, IBinder service) {
          PlaylistAdapter adapter;
          // The binder must be a ServiceBinder wrapping an AudioService, or these casts throw
          // ClassCastException.
          this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
          this.audio.bound = true;
          this.audio.updateSeekBar();
          if (this.audio.audioService.getState() == PlaybackState.Paused) {
               this.audio.blinker.startBlinking();
          }
          if (this.audio.playlist != null && this.audio.audioService != null) {
               Playlist remotePlaylist = this.audio.audioService.getPlaylist();
               // A service with a non-empty copy of this playlist replaces the local playlist and
               // the list adapter.
               if (remotePlaylist != null && remotePlaylist.size() != 0) {
                    // A non-empty service playlist that is a different playlist is left alone, so
                    // the screen and the service each keep their own.
                    if (this.audio.playlist.isSamePlaylist(remotePlaylist)) {
                         this.audio.playlist = remotePlaylist;
                         this.audio.audioService.updatePlaylist();
                         this.audio.audioService.setContinuePlaying(Audio23801.continuePlaying);
                         adapter = (PlaylistAdapter) this.audio.getListAdapter();
                         if (adapter != null) {
                              adapter.setPlaylist(remotePlaylist);
                         }
                    }
               } else {
                    this.audio.audioService.setPlaylist(this.audio.playlist);
                    this.audio.audioService.updatePlaylist();
                    this.audio.audioService.setContinuePlaying(Audio23801.continuePlaying);
               }
               // This runs whichever branch was taken. Clearing the flag after playTrack keeps a
               // later reconnect from restarting the first track.
               if (this.audio.needsSync) {
                    this.audio.playTrack(0);
                    this.audio.needsSync = false;
               }
          }
          this.audio.updateShuffleIndicator(this.audio.getShuffleMode());
          this.audio.updateRepeatIndicator(this.audio.getRepeatMode());
     }

     @Override
     public final void onServiceDisconnected(ComponentName name) {
          // audioService still points at the lost service, so only the bound flag shows that the
          // connection is gone.
          this.audio.bound = false;
     }
}
