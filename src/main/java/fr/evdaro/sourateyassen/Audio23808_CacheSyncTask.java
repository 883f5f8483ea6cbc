/*
 * Makes a background pass over the activity's playlist that reconciles cache records with the
 * files on disk and with the player. For each non-null item known to the cache service, it clears
 * the downloaded mark when the file is not confirmed cached and starts queued auto-downloads. It
 * also corrects playing, streaming and paused statuses against the player service's current item.
 * Without a player service only the downloaded marks are checked. The Boolean result says whether
 * any record changed, and onPostExecute then redraws the list on the UI thread.
 */
package fr.evdaro.sourateyassen;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio23808_CacheSyncTask extends AsyncTask
{

    public Audio23808_CacheSyncTask()
    {
    }

    protected final Object doInBackground(Object params[])
    {
        // Stays false when the playlist or the cache service is missing, so the post-execution
        // step does nothing.
        boolean changed = false;
        AudioItem audioitem;
        if(activity.playlist == null || activity.audioCacheService == null) {
            if(activity.playlist != null) {
                AudioCacheService audiocacheservice = activity.audioCacheService;
            }
            changed = false;
        } else
        {
            boolean keepCache = PreferenceFlags.shouldKeepCache();
            boolean autoDownload = PreferenceFlags.isAutoDownloadEnabled();
            if(activity.audioService != null)
            {
                // When the service plays another playlist, samePlaylist is false. Every PLAYING or
                // STREAMING status is then set to STOPPED, and the current-item block below sets
                // nothing.
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if(samePlaylist)
                    currentItem = activity.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                int j = activity.playlist.size();
                boolean updated = false;
                // Cancellation is checked before each item, so a cancelled task stops part way and
                // keeps the changes already written.
                for(int l = 0; l < j && !isCancelled(); l++)
                {
                    audioitem = activity.playlist.getItem(l);

                    if(audioitem == null) {
                        continue;
                    }

                    String uri = audioitem.getUri();
                    boolean isCurrent = AudioItem.isSameTrack(audioitem, currentItem);
                    if(activity.audioCacheService.isKnown(uri))
                    {
                        CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                        if(cacheitem.isDownloaded())
                        {
                            boolean cached = false;
                            // With the cache check turned off, cached stays false, so every item
                            // marked downloaded is reset to not downloaded.
                            if(keepCache)
                                cached = activity.isCached(uri);
                            if(!cached)
                            {
                                activity.audioCacheService.setDownloaded(uri, false);
                                updated = true;
                            }
                        }
                        CacheState cachestate = cacheitem.getStatus();
                        // A QUEUED item is downloaded only when auto-download is on and the item
                        // is cacheable and not a live stream.
                        if(autoDownload && cachestate == CacheState.QUEUED)
                        {
                            if(audioitem.isCacheable() && !audioitem.getType().isLiveStream())
                            {
                                activity.audioCacheService.startDownload(audioitem.getUri(), false, false);
                            }
                        } else
                        if(cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING)
                        {
                            // Only the current item of the playlist the service is playing may
                            // keep a playing or streaming status.
                            if(!samePlaylist || !isCurrent)
                            {
                                activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                updated = true;
                            }
                        }
                    }
                    // Refreshes the current item's status from the player: STREAMING when playing
                    // a stream, PLAYING when playing otherwise, PAUSED when paused, and unchanged
                    // in any other state. Example: three known items, item 1 current and
                    // streaming, items 0 and 2 marked PLAYING. Items 0 and 2 become STOPPED, item
                    // 1 becomes STREAMING, and the task returns true.
                    if(samePlaylist && isCurrent)
                    {
                        if(activity.audioService.isPlaying())
                        {
                            if(activity.audioService.isStreaming())
                            {
                                activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                updated = true;
                            } else
                            {
                                activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                updated = true;
                            }
                        } else
                        if(activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                            updated = true;
                        }
                    }

                }
                changed = updated;
            } else
            {
                // Without a player service no item can be current, so only downloaded marks are
                // rechecked and statuses are left alone.
                int i = activity.playlist.size();
                for(int k = 0; k < i && !isCancelled(); k++)
                {

                    audioitem = activity.playlist.getItem(k);

                    if(audioitem == null) {
                        continue;
                    }

                    String uri = audioitem.getUri();
                    if(activity.audioCacheService.isKnown(uri) && activity.audioCacheService.getItem(uri).isDownloaded())
                    {
                        boolean cached = false;
                        if(keepCache)
                            cached = activity.isCached(uri);
                        if(!cached)
                        {
                            activity.audioCacheService.setDownloaded(uri, false);
                            changed = true;
                        }
                    }

                }
            }
        }
        // Boxed so it can pass through the untyped AsyncTask result, which onPostExecute unboxes.
        return new Boolean(changed);
    }

    protected final void onCancelled()
    {
    }

    protected final void onPostExecute(Object result)
    {
        Boolean changed = (Boolean)result;
        // The adapter redraws its rows only after a run that changed a record and was not
        // cancelled.
        if(!isCancelled() && changed.booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }

    Audio23808 activity;
}
