package fr.evdaro.sourateyassen;

/**
 * Order in which a playlist plays its tracks.
 */
public enum PlaylistMode {
	SEQUENTIAL,
	SHUFFLE
}
