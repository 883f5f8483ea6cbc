package fr.evdaro.sourateyassen;

/**
 * One entry of the audio cache.
 */
public class CacheItem {
	/**
	 * In milliseconds, as AudioService stores it; 0 means the track starts at its beginning.
	 */
	int progress; // Saved playback position
	CacheState status = CacheState.NONE;
	String path = ""; // Local file, empty until a download is started
	/**
	 * Tracked apart from status: a delete clears it and sets the status to READY.
	 */
	boolean downloaded;

	/**
	 * Returns a new entry for a URI the cache does not know.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public CacheState getStatus() {
		return status;
	}
}
