/*
 * Walks the activity's playlist on a background thread and brings the cache service's per-track
 * records in line with what is cached and playing. Downloaded flags are cleared unless the
 * keep-cache preference is on and the track is still cached. With an audio service, queued tracks
 * may start downloading, stale PLAYING or STREAMING states are reset to STOPPED, and the current
 * track gets PLAYING, STREAMING or PAUSED. The Boolean result says whether any record changed, and
 * onPostExecute then refreshes the list adapter on the UI thread.
 */
package fr.evdaro.sourateyassen;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 *         {@link AsyncTask} that synchronizes the playlist adapter against the cache
 *         contents.
 * 
 */

final class Audio23807_CacheSyncTask extends AsyncTask {

    /**
     * Activity whose playlist, services and list adapter the task reads and updates.
     */
    Audio23807 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean flag = false;
        if (activity.playlist != null && activity.audioCacheService != null) {
            // With syncAll false every downloaded flag on a known track is cleared; with it true a
            // flag survives only when isTrackCached confirms the file.
            final boolean syncAll = PreferenceFlags.shouldKeepCache();
            final boolean clearQueued = PreferenceFlags.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                final boolean playingHere = activity.playlist.isSamePlaylist(activity.audioService
                        .getPlaylist());
                final AudioItem currentItem;
                // When the service plays a different playlist, the empty item is used and
                // isCurrent has no effect, because every later check on it also requires
                // playingHere.
                if (playingHere)
                    currentItem = activity.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                final int i = activity.playlist.size();
                int j = 0;
                // Cancellation is checked before each track, so a cancelled task stops
                // mid-playlist and keeps the changes already made.
                while (j < i && !isCancelled()) {
                    final AudioItem item = activity.playlist.getItem(j);
                    if (item != null) {
                        final String s = item.getUri();
                        final boolean isCurrent = AudioItem.isSameTrack(item, currentItem);
                        if (activity.audioCacheService.isKnown(s)) {
                            final CacheItem cacheItem = activity.audioCacheService
                                    .getItem(s);
                            if (cacheItem.isDownloaded()
                                    && !(syncAll && activity.isTrackCached(s))) {
                                activity.audioCacheService.setDownloaded(s, false);
                                flag = true;
                            }
                            final CacheState cacheState = cacheItem.getStatus();
                            // A QUEUED track is restarted only when auto-download is on, and only
                            // when the item is cacheable and not a live stream.
                            if (clearQueued && cacheState == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getType().isLiveStream())
                                    activity.audioCacheService.startDownload(item.getUri(), false, false);
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                    && (!playingHere || !isCurrent)) {
                                // A track still marked PLAYING or STREAMING that is not the
                                // service's current one is reset to STOPPED, for example one left
                                // marked after the service moved on.
                                activity.audioCacheService.setStatus(s, CacheState.STOPPED);
                                flag = true;
                            }
                        }
                        // This runs even for a URI the cache service does not know. If the service
                        // is neither playing nor paused, the current track's status is left
                        // unchanged.
                        if (playingHere && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(s,
                                            CacheState.STREAMING);
                                    flag = true;
                                } else {
                                    activity.audioCacheService.setStatus(s,
                                            CacheState.PLAYING);
                                    flag = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(s, CacheState.PAUSED);
                                flag = true;
                            }
                        }
                    }
                    j++;
                }
            } else {
                // Without an audio service only the downloaded flags are reconciled; play states
                // and queued downloads are not touched.
                final int k = activity.playlist.size();
                int l = 0;
                while (l < k && !isCancelled()) {
                    final AudioItem item1 = activity.playlist.getItem(l);
                    if (item1 != null) {
                        final String s1 = item1.getUri();
                        if (activity.audioCacheService.isKnown(s1)) {
                            final CacheItem cacheItem1 = activity.audioCacheService
                                    .getItem(s1);
                            if (cacheItem1.isDownloaded()
                                    && !(syncAll && activity.isTrackCached(s1))) {
                                activity.audioCacheService.setDownloaded(s1, false);
                                flag = true;
                            }
                        }
                    }
                    l++;
                }
            }
        } else {
            flag = false;
        }
        return new Boolean(flag);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        final Boolean changed = (Boolean) result;
        // The adapter is refreshed only when the task was not cancelled and at least one record
        // changed.
        if (!isCancelled() && changed) {
            final BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
            if (baseAdapter != null)
                baseAdapter.notifyDataSetChanged();
        }
    }

}
