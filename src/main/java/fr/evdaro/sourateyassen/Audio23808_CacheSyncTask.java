package fr.evdaro.sourateyassen;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache flags of every playlist item back in line with the files on disk and with the
 * player state, off the UI thread.
 */
final class Audio23808_CacheSyncTask extends AsyncTask
{

    public Audio23808_CacheSyncTask()
    {
    }

    /**
     * Returns true only if some cache entry changed, so onPostExecute refreshes the list only when
     * there is something new to show.
     */
    protected final Object doInBackground(Object params[])
    {
        boolean flag = false;
        AudioItem audioitem;
        // With no playlist or no cache service there is nothing to check, and the result is false.
        if(activity.playlist == null || activity.audioCacheService == null) {
            if(activity.playlist != null) {
                AudioCacheService audiocacheservice = activity.audioCacheService;
            }
            flag = false;
        } else
        {
            // Both preferences are read once, before the loop, so every item is checked against
            // the same settings.
            boolean flag1 = PreferenceFlags.shouldKeepCache();
            boolean flag2 = PreferenceFlags.isAutoDownloadEnabled();
            if(activity.audioService != null)
            {
                boolean flag3 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem audioitem2;
                // When another playlist is playing, an empty item is used, so no item here counts
                // as current.
                if(flag3)
                    audioitem2 = activity.audioService.getCurrentItem();
                else
                    audioitem2 = AudioItem.empty();
                int j = activity.playlist.size();
                boolean flag5 = false;
                // Cancellation is checked before each item, so a cancelled task returns whatever
                // has changed so far.
                for(int l = 0; l < j && !isCancelled(); l++)
                {
                    audioitem = activity.playlist.getItem(l);

                    if(audioitem == null) {
                        continue;
                    }

                    String s2 = audioitem.getUri();
                    boolean flag7 = AudioItem.isSameTrack(audioitem, audioitem2);
                    if(activity.audioCacheService.isKnown(s2))
                    {
                        CacheItem cacheitem = activity.audioCacheService.getItem(s2);
                        if(cacheitem.isDownloaded())
                        {
                            boolean flag10 = false;
                            // With the cache check turned off, flag10 stays false, so every item
                            // marked downloaded is reset to not downloaded.
                            if(flag1)
                                flag10 = activity.isCached(s2);
                            if(!flag10)
                            {
                                activity.audioCacheService.setDownloaded(s2, false);
                                flag5 = true;
                            }
                        }
                        CacheState cachestate = cacheitem.getStatus();
                        if(flag2 && cachestate == CacheState.QUEUED)
                        {
                            if(audioitem.isCacheable() && !audioitem.getType().isLiveStream())
                            {
                                activity.audioCacheService.startDownload(audioitem.getUri(), false, false);
                            }
                        } else
                        if(cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING)
                        {
                            if(!flag3 || !flag7)
                            {
                                activity.audioCacheService.setStatus(s2, CacheState.STOPPED);
                                flag5 = true;
                            }
                        }
                    }
                    // The current item's state is taken from the live player; when it is neither
                    // playing nor paused, its state is left unchanged.
                    if(flag3 && flag7)
                    {
                        if(activity.audioService.isPlaying())
                        {
                            if(activity.audioService.isStreaming())
                            {
                                activity.audioCacheService.setStatus(s2, CacheState.STREAMING);
                                flag5 = true;
                            } else
                            {
                                activity.audioCacheService.setStatus(s2, CacheState.PLAYING);
                                flag5 = true;
                            }
                        } else
                        if(activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setStatus(s2, CacheState.PAUSED);
                            flag5 = true;
                        }
                    }

                }
                flag = flag5;
            } else
            {
                // With no player bound, only the downloaded flags are checked; play states are
                // left untouched.
                int i = activity.playlist.size();
                for(int k = 0; k < i && !isCancelled(); k++)
                {

                    audioitem = activity.playlist.getItem(k);

                    if(audioitem == null) {
                        continue;
                    }

                    String s = audioitem.getUri();
                    if(activity.audioCacheService.isKnown(s) && activity.audioCacheService.getItem(s).isDownloaded())
                    {
                        boolean flag8 = false;
                        if(flag1)
                            flag8 = activity.isCached(s);
                        if(!flag8)
                        {
                            activity.audioCacheService.setDownloaded(s, false);
                            flag = true;
                        }
                    }

                }
            }
        }
        return new Boolean(flag);
    }

    protected final void onCancelled()
    {
    }

    protected final void onPostExecute(Object result)
    {
        Boolean changed = (Boolean)result;
        // The adapter is not refreshed after cancellation, or when nothing changed.
        if(!isCancelled() && changed.booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }

    Audio23808 activity;
}
