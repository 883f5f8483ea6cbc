package fr.evdaro.sourateyassen;

/**
 * Kind of an audio item, which decides how it is played, cached and shared.
 */
public enum PlayerType {
	STREAM
}
