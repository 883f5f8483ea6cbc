package fr.evdaro.sourateyassen;

/**
 * State of a cached track: its download and its playback.
 */
public enum CacheState {
	/**
	 * The state of every new entry.
	 */
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR,
	READY,
	STREAMING,
	PLAYING,
	PAUSED,
	STOPPED
}
