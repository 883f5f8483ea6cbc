package fr.evdaro.sourateyassen;

/**
 * What a playlist does when a track, or the last track, completes.
 */
public enum RepeatMode {
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
