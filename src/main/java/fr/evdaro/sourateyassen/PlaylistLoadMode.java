package fr.evdaro.sourateyassen;

/**
 * How a built playlist is loaded.
 */
public enum PlaylistLoadMode {
	AUTOMATIC
}
