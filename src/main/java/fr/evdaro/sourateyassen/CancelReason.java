package fr.evdaro.sourateyassen;

/**
 * Why a playlist file task stopped before it finished.
 */
public enum CancelReason {
	/**
	 * The only reason a task can carry.
	 */
	CANCELLED
}
