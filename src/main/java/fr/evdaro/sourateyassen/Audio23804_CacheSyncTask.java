/*
 * Background task that reconciles the cache service's records with the activity's playlist and
 * reports whether any record changed. For each item the cache knows, it clears stale downloaded
 * flags, starts queued downloads when auto-download is on, and stops items still marked playing or
 * streaming that are not the current track. The current item of the active playlist gets the
 * service's live state. onPostExecute refreshes the list only when something changed.
 */
package fr.evdaro.sourateyassen;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio23804_CacheSyncTask extends AsyncTask {
  Audio23804 activity;

  // compare playlist items to cache to add/remove items    
  @Override
  protected final Object doInBackground(final Object[] params) {
    boolean result = false;
    // With no playlist or no cache service, the task returns false and the list is not touched.
    if ((activity.playlist != null) &&
        (activity.audioCacheService != null)) {
      boolean cacheCompletePref = PreferenceFlags.shouldKeepCache();
      boolean cacheQueuePref = PreferenceFlags.isAutoDownloadEnabled();

      if (activity.audioService != null) {
        // Items count as current only when the service is playing this same playlist; otherwise
        // currentItem is AudioItem.empty().
        boolean playlistActive = activity.playlist.isSamePlaylist(
                                   activity.audioService.getPlaylist());
        AudioItem currentItem =
          (playlistActive ?
           activity.audioService.getCurrentItem() :
           AudioItem.empty());

        int playlistSize = activity.playlist.size();
        // isCancelled is checked on each pass, so a cancel stops the walk between items.
        for (int k=0;k<playlistSize && !isCancelled();k++) {
          AudioItem item = activity.playlist.getItem(k);
          if (item != null) {
            String location = item.getUri();

            boolean currentTrack =
              AudioItem.isSameTrack(item, currentItem);

            if (activity.audioCacheService.isKnown(location)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(location);
                  
              if (cacheItem.isDownloaded()) {
                // The downloaded flag is cleared unless the cache is kept and the file is on
                // disk.
                if (!(cacheCompletePref && Audio23804.isCached(activity, location))) {
                  activity.audioCacheService.setDownloaded(location,false);
                  result = true;
                }
              }

              CacheState state = cacheItem.getStatus();
              // A queued item is started only when auto-download is on, the item is cacheable and
              // it is not a live stream.
              if (cacheQueuePref && (state == CacheState.QUEUED)) {
                if (item.isCacheable() && !item.getType().isLiveStream()) {
                  activity.audioCacheService.startDownload(item.getUri(), false,false);
                }
              } else if (((state == CacheState.PLAYING) ||
                          (state == CacheState.STREAMING)) &&
                         (!playlistActive || !currentTrack)) {
                // A playing or streaming mark on an item that is not the service's current track
                // is reset to STOPPED.
                activity.audioCacheService.setStatus(location, CacheState.STOPPED);
                result = true;
              }
            }
            // The current track's record mirrors the service: STREAMING or PLAYING while playing,
            // PAUSED when paused, and untouched when stopped. Each write sets result so the list
            // is redrawn.
            if (playlistActive && currentTrack) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setStatus(location, CacheState.STREAMING);
                  result = true;
                } else {
                  activity.audioCacheService.setStatus(location, CacheState.PLAYING);
                  result = true;
                }
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(location, CacheState.PAUSED);
                result = true;
              }
            }
          }
        }
      } else {
        // Without the audio service, only the downloaded flags are checked and states stay
        // unchanged.
        int playlistSize = activity.playlist.size();
        for (int k=0;k<playlistSize && !isCancelled();k++) {
          AudioItem item = activity.playlist.getItem(k);
          if (item != null) {
            String location = item.getUri();
            if (activity.audioCacheService.isKnown(location)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(location);
              if (cacheItem.isDownloaded() &&
                  !(cacheCompletePref && Audio23804.isCached(activity, location))) {
                activity.audioCacheService.setDownloaded(location,false);
                result = true;
              }
            }
          }
        }
      }
    }
    // The task uses raw types, so the flag travels to onPostExecute as an Object and is cast back
    // to Boolean there.
    return new Boolean(result);
  }

  @Override
  protected final void onCancelled() {
  }

  @Override
  protected final void onPostExecute(final Object result) {
    Boolean cacheChanged = (Boolean) result;
    // A cancelled task never refreshes the list, even if records changed before the cancel.
    if (!isCancelled() && cacheChanged) {
      BaseAdapter adapter =
        (BaseAdapter)activity.getListAdapter();
      if (adapter != null) adapter.notifyDataSetChanged();
    }
  }

}
