/*
 * Background pass that brings the cache service's per-track records in line with the activity's
 * playlist and playback, then refreshes the list if any record changed. doInBackground walks the
 * playlist items. It clears download marks that no longer hold, starts queued downloads when
 * auto-download is on, resets stale PLAYING or STREAMING marks to STOPPED, and marks the service's
 * current track as PLAYING, STREAMING or PAUSED. Without an audio service, only the download marks
 * are checked. The audio field must be assigned before execution, since the constructor leaves it
 * null and doInBackground reads it.
 */
package fr.evdaro.sourateyassen;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio23806_CacheSyncTask extends AsyncTask {
     Audio23806 audio;

     Audio23806_CacheSyncTask() {
     }

     @Override
     protected final Object doInBackground(Object... params) {
          boolean updated;
          // With no playlist or no cache service, the task does nothing and reports no change.
          if (this.audio.playlist == null || this.audio.audioCacheService == null) {
               updated = false;
          } else {
               // Both preferences are read once per run and apply to every item.
               boolean cacheEnabled = PreferenceFlags.shouldKeepCache();
               boolean autoCacheEnabled = PreferenceFlags.isAutoDownloadEnabled();
               if (this.audio.audioService != null) {
                    AudioItem currentItem;
                    // hasRemoteMedia is true only when the service plays this same playlist.
                    // Otherwise currentItem is AudioItem.empty(), and every status branch below
                    // also requires hasRemoteMedia.
                    boolean hasRemoteMedia = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
                    if (hasRemoteMedia) {
                         currentItem = this.audio.audioService.getCurrentItem();
                    } else {
                         currentItem = AudioItem.empty();
                    }
                    int playlistSize = this.audio.playlist.size();
                    updated = false;
                    // Cancellation stops the loop between items, so a cancelled run may have
                    // updated only part of the list.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                         AudioItem item = this.audio.playlist.getItem(i);
                         if (item == null) {
                         } else {
                              String id = item.getUri();
                              boolean isCurrentItem = AudioItem.isSameTrack(item, currentItem);
                              CacheState status;
                              if (this.audio.audioCacheService.isKnown(id)) {
                                   CacheItem cacheItem = this.audio.audioCacheService.getItem(id);
                                   // A downloaded mark is dropped when cache keeping is off or the
                                   // file is not cached locally. For example, keepCache false
                                   // turns every downloaded item back to not downloaded.
                                   if (cacheItem.isDownloaded() && (!cacheEnabled || !this.audio.isCachedLocally(id))) {
                                        this.audio.audioCacheService.setDownloaded(id, false);
                                        updated = true;
                                   }
                                   status = cacheItem.getStatus();
                                   // Starting a queued download does not set updated, so on its
                                   // own it triggers no list refresh.
                                   if (autoCacheEnabled && status == CacheState.QUEUED) {
                                        if (item.isCacheable() && !item.getType().isLiveStream()) {
                                             this.audio.audioCacheService.startDownload(item.getUri(), false, false);
                                        }
                                   } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!hasRemoteMedia || !isCurrentItem)) {
                                        this.audio.audioCacheService.setStatus(id, CacheState.STOPPED);
                                        updated = true;
                                   }
                              }
                              // Only the current track of a matching playlist gets a live status.
                              // isPlaying is checked before isPaused, and a service that is
                              // neither leaves the mark as it is.
                              if (!hasRemoteMedia || !isCurrentItem) {
                              } else if (this.audio.audioService.isPlaying()) {
                                   if (this.audio.audioService.isStreaming()) {
                                        this.audio.audioCacheService.setStatus(id, CacheState.STREAMING);
                                        updated = true;
                                   } else {
                                        this.audio.audioCacheService.setStatus(id, CacheState.PLAYING);
                                        updated = true;
                                   }
                              } else if (this.audio.audioService.isPaused()) {
                                   this.audio.audioCacheService.setStatus(id, CacheState.PAUSED);
                                   updated = true;
                              }
                         }
                    }
               } else {
                    // Without an audio service, only stale download marks are cleared; play
                    // statuses are left untouched.
                    int size = this.audio.playlist.size();
                    updated = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                         AudioItem item = this.audio.playlist.getItem(i);
                         if (item == null) {
                         } else {
                              String path = item.getUri();
                              if (!this.audio.audioCacheService.isKnown(path) || !this.audio.audioCacheService.getItem(path).isDownloaded()) {
                              } else if (!cacheEnabled || !this.audio.isCachedLocally(path)) {
                                   this.audio.audioCacheService.setDownloaded(path, false);
                                   updated = true;
                              }
                         }
                    }
               }
          }
          return new Boolean(updated);
     }

     @Override
     protected final void onCancelled() {
     }

     @Override
     protected final void onPostExecute(Object result) {
          // doInBackground always returns a Boolean, so the cast holds. The adapter is refreshed
          // on the UI thread only when some record changed.
          boolean updated = ((Boolean) result).booleanValue();
          if (!isCancelled() && updated) {
               BaseAdapter adapter = (BaseAdapter) this.audio.getListAdapter();
               if (adapter != null) {
                    adapter.notifyDataSetChanged();
               }
          }
     }
}
