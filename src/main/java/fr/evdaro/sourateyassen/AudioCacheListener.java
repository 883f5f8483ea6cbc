package fr.evdaro.sourateyassen;

/**
 * Told of every change made to an entry of an AudioCache.
 */
public interface AudioCacheListener {

	/**
	 * Also sent for path and download flag changes, with the entry's current progress and status.
	 */
	void onItemChanged(String uri, int progress, CacheState status);

	void onProgressChanged(String uri, int progress);

	void onStatusChanged(String uri, CacheState status);
}
