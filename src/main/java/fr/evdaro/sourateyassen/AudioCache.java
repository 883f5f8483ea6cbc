package fr.evdaro.sourateyassen;

/**
 * The download cache of audio files: one entry per audio URI, with its local path, download flag,
 * status and saved playback progress.
 */
public interface AudioCache {

	void setListener(AudioCacheListener listener);

	CacheItem getItem(String uri);

	/**
	 * Folder holding the cached files (named apart from Context.getCacheDir, which
	 * AudioCacheService inherits).
	 */
	String getCacheFolder();

	/**
	 * Known means an entry exists, which is not the same as being downloaded.
	 */
	boolean isKnown(String uri);

	boolean isDownloaded(String uri);

	CacheState getStatus(String uri);

	String getPath(String uri);

	String getTempPath(String uri);

	void setProgress(String uri, int progress);

	void setStatus(String uri, CacheState status);

	void setPath(String uri, String path);

	void setDownloaded(String uri, boolean downloaded);

	/**
	 * Sets progress and status at once, so listeners get one change notice instead of two.
	 */
	void updateItem(String uri, int progress, CacheState status);

	/**
	 * Returns the path in the cache folder where the file downloaded from the given URI is kept.
	 */
	String makePath(String from);
}
