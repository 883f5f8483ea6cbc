package fr.evdaro.sourateyassen;

/**
 * Whether a move to the next track was asked for by the user or follows a completed track.
 */
public enum AdvanceMode {
	/**
	 * MANUAL is declared first, so its ordinal is 0 and AUTOMATIC's is 1.
	 */
	MANUAL,
	AUTOMATIC
}
