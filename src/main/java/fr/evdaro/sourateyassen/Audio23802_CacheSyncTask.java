package fr.evdaro.sourateyassen;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * The AsyncTask used to sync the download cache states with the playlist.
 *
 */
final class Audio23802_CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
	
	//--------------------------------------------------------------------------------------------
	// Member variables
	//--------------------------------------------------------------------------------------------
	
	Audio23802 activity; // The containing activity
	
	//--------------------------------------------------------------------------------------------
	// Protected methods
	//--------------------------------------------------------------------------------------------
		
	/**
	 * Refreshes the state of the cache. Removes downloads from the cache where required and
	 * ensures the status of items that have changed are correct.
	 */
	@Override
	protected Boolean doInBackground(final Object... params) {
		// Both services must be bound before any cache state can be compared; with either missing
		// the task reports no change so the list is not redrawn.
		if (activity.playlist != null && activity.cacheService != null) {
			// result only ever turns true. Both loops test isCancelled before each item, so a
			// cancel stops the pass between items and keeps the writes already made.
			boolean result = false;
			// Preferences are read once so every item in this pass is judged by the same settings.
			final boolean keepCache = PreferenceFlags.shouldKeepCache();		
			final boolean autoDownload = PreferenceFlags.isAutoDownloadEnabled();
			// The count is taken once; items added to the playlist during the pass are left for
			// the next sync.
			final int n = activity.playlist.size();
			
			// With no audio service there is no current item, so only the download clean-up below
			// applies.
			if (activity.audioService != null) {
				// Check if the service is playing the current playlist
				final boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				
				// Get the current item (if the playlist is being played by the service)
				final AudioItem currentItem = isPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
	
				// Loop through each item
				for (int i = 0; i < n && !isCancelled(); i++) {
					// A null item is skipped rather than treated as an error.
					final AudioItem item = activity.playlist.getItem(i);
					
					if (item != null) {
						// The URI is the key for every cache lookup and write below.
						final String location = item.getUri();
						// When this playlist is not the one being played, currentItem is
						// AudioItem.empty(), so isCurrent is false for every item.
						boolean isCurrent = AudioItem.isSameTrack(item, currentItem);
						
						if (activity.cacheService.isKnown(location)) {
							// getItem is only reached after isKnown succeeds, and its result is
							// used without a null check.
							CacheItem cItem = activity.cacheService.getItem(location);
		
							if (cItem.isDownloaded()) {
								// Remove the download from the cache unless both flags hold
								if (!(keepCache && activity.isCached(location))) {
									// Example: keepCache true with isCached false still removes
									// the download. Only true with true keeps it.
									activity.cacheService.setDownloaded(location, false);
									result = true;
								}
							}
							
							// The status is read from the CacheItem fetched above, so a change
							// made by setDownloaded in this pass is not reflected here.
							final CacheState status = cItem.getStatus();
							
							// Starting a download does not set result, so it does not trigger a
							// list refresh on its own. With autoDownload off, a QUEUED item goes
							// to the else branch and stays unchanged there, because it is neither
							// PLAYING nor STREAMING.
							if (autoDownload && status == CacheState.QUEUED) {
								// The item is still queued while the queue should be cleared
								if (item.isCacheable() && !item.getType().isLiveStream()) {
									// Only remote items whose source is not local are started; a
									// queued local item stays queued.
									activity.cacheService.startDownload(item.getUri(), false, false);
								}
							} else {
								// If the item is marked as playing or streaming but isn't the
								// current track then set the state to STOPPED.
								if ((status == CacheState.PLAYING || status == CacheState.STREAMING) 
										&& (!isPlaylist || !isCurrent)) {
									// A stale PLAYING or STREAMING mark left on a track that is no
									// longer current is reset here.
									activity.cacheService.setStatus(location, CacheState.STOPPED);
									result = true;
								}
							}
						}
						
						// If the current item is being played or paused then update the status of
						// playing/streaming.
						if (isPlaylist && isCurrent) {
							// This runs even for locations the cache does not know, so setStatus
							// may be called for a new location.
							if (activity.audioService.isPlaying()) {
								// Streaming is tested first, so a track that is playing and
								// streaming is marked STREAMING.
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(location, CacheState.STREAMING);
									result = true;
								} else {
									activity.cacheService.setStatus(location, CacheState.PLAYING);
									result = true;
								}
							} else if (activity.audioService.isPaused()) {
								// A current item that is neither playing nor paused keeps the
								// status it already had in the cache.
								activity.cacheService.setStatus(location, CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
			} else {
				// Loop through each item
				for (int i = 0; i < n && !isCancelled(); i++) {
					// This branch only clears downloads. Stale PLAYING or STREAMING marks stay
					// until a pass runs with the audio service set.
					final AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						final String location = item.getUri();
						if (activity.cacheService.isKnown(location)) {
							CacheItem cItem = activity.cacheService.getItem(location);
							if (cItem.isDownloaded()) {
								// Remove the download from the cache unless both flags hold
								if (!(keepCache && activity.isCached(location))) {
									activity.cacheService.setDownloaded(location, false);
									result = true;
								}
							}
						}
					}
				}
			}	
			// The result is true whenever any state was written, which tells onPostExecute to
			// refresh the list.
			return new Boolean(result);
		}	
		
		// Otherwise return false to indicate no refresh required
		if (activity.playlist != null && activity.cacheService == null) {
			
		}	
		
		// Reached when either the playlist or the cache service is null.
		return new Boolean(false);
	}
	
	/**
	 * Nothing extra is needed here. AsyncTask skips onPostExecute for a cancelled task, and cache
	 * writes already made stay in place.
	 */
	@Override
	protected void onCancelled() {

	}
	
	@Override
	protected void onPostExecute(final Boolean result) {
		// A cancelled task never touches the adapter, even if it changed cache state before it
		// stopped.
		if (!isCancelled() && result) {
			// Refresh the list display
			final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
	        if (adapter != null) {
	        	adapter.notifyDataSetChanged();
	        }
		}	
	}	
	
}
