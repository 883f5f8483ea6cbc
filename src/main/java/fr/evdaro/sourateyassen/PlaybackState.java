package fr.evdaro.sourateyassen;

/**
 * State of AudioService's player, broadcast by name in STATE_CHANGED.
 */
public enum PlaybackState {
	/**
	 * PlaylistFile saves these names and reads them back with valueOf, so renaming one breaks
	 * saved files.
	 */
	Preparing,
	Playing,
	Paused,
	Stopped
}
