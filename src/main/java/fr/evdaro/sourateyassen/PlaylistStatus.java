package fr.evdaro.sourateyassen;

/**
 * Progress of a PlaylistManager's load, expand and save requests, broadcast by name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	FRESH,
	STALE,
	NOT_FOUND,
	LOADING,
	EXPANDING,
	SAVING,
	EXPANDED,
	SAVED,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING
}
