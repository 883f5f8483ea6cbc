package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the playback service and matches its playlist with this screen's playlist.
 */
final class AudioServiceConnection2 implements ServiceConnection {
     final Audio23801 audio;

     AudioServiceConnection2(Audio23801 audio_) {
          this.audio = audio_;
     }

     @Override
     public final void onServiceConnected(ComponentName className, IBinder service) {
          PlaylistAdapter adapter;
          this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
          this.audio.bound = true;
          this.audio.updateSeekBar();
          Audio23801.refreshPlaybackUi();
          // A paused service brings the paused controls back.
          if (this.audio.audioService.getPlaybackState() == PlaybackState.Paused) {
               Audio23801.resumePlaybackUi(this.audio);
          }
          if (this.audio.playlist != null && this.audio.audioService != null) {
               Playlist remotePlaylist = this.audio.audioService.getPlaylist();
               // A service with a non-empty playlist that differs from this one replaces the local
               // playlist and the list adapter.
               if (remotePlaylist != null && remotePlaylist.size() != 0) {
                    if (this.audio.playlist.isDifferentFrom(remotePlaylist)) {
                         this.audio.playlist = remotePlaylist;
                         this.audio.audioService.play();
                         this.audio.audioService.setPosition(Audio23801.getSavedPosition());
                         Audio23801.getSavedPosition();
                         adapter = (PlaylistAdapter) this.audio.getListAdapter();
                         if (adapter != null) {
                              adapter.setPlaylist(remotePlaylist);
                         }
                    }
               } else {
                    this.audio.audioService.setPlaylist(this.audio.playlist);
                    this.audio.audioService.play();
                    this.audio.audioService.setPosition(Audio23801.getSavedPosition());
               }
               Audio23801.getSavedPosition();
               // Sync state is restored only when needsSync is set.
               if (this.audio.needsSync) {
                    Audio23801.restoreSyncState(this.audio);
                    Audio23801.startSyncTask(this.audio);
               }
          }
          // Runs even when there was no playlist to match.
          Audio23801.finishServiceConnect(this.audio);
     }

     @Override
     public final void onServiceDisconnected(ComponentName name) {
          this.audio.bound = false;
     }
}
