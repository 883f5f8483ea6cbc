/*
 * Precomputes an array for each of four enums, indexed by each constant's ordinal, that gives a
 * fixed case number starting at 1. Switches can then branch on these stable numbers instead of on
 * ordinals. Any constant not listed keeps the default value 0.
 */
package fr.evdaro.sourateyassen;

/**
 * Maps enum constants to the case indexes used by switch statements.
 *
 */
final class SwitchMaps {
	
	/**
	 * Sized from values().length, so every ordinal of the enum at run time is a valid index.
	 */
	static final int[] shuffleModeMap = new int[PlaylistMode.values().length];
	
	static final int[] errorTypeMap;
	
	static final int[] playbackStateMap;
	
	static final int[] repeatModeMap;
	
	static {
		// Each assignment sits in its own try block. A NoSuchFieldError for a missing constant is
		// swallowed and leaves only that entry at 0, while the remaining entries are still filled
		// in.
		try {
			shuffleModeMap[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
		} catch (final NoSuchFieldError e) { }
		
		try {
			shuffleModeMap[PlaylistMode.SHUFFLE.ordinal()] = 2;
		} catch (final NoSuchFieldError e) { }
		
		errorTypeMap = new int[PlaylistStatus.values().length];
		
		try {
			errorTypeMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (final NoSuchFieldError e) { }
		
		try {
			errorTypeMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (final NoSuchFieldError e) { }
		
		try {
			errorTypeMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (final NoSuchFieldError e) { }

		playbackStateMap = new int[PlaybackState.values().length];
		
		try {
			playbackStateMap[PlaybackState.Preparing.ordinal()] = 1;
		} catch (final NoSuchFieldError e) { }
		
		try {
			playbackStateMap[PlaybackState.Stopped.ordinal()] = 2;
		} catch (final NoSuchFieldError e) { }
		
		try {
			playbackStateMap[PlaybackState.Playing.ordinal()] = 3;
		} catch (final NoSuchFieldError e) { }			
		
		try {
			playbackStateMap[PlaybackState.Paused.ordinal()] = 4;				
		} catch (final NoSuchFieldError e) { }
		
		repeatModeMap = new int[RepeatMode.values().length];
		
		try {
			repeatModeMap[RepeatMode.OFF.ordinal()] = 1;				
		} catch (final NoSuchFieldError e) { }
		
		try {
			repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;				
		} catch (final NoSuchFieldError e) { }
		
		try {
			repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;				
		} catch (final NoSuchFieldError e) { }
	}
}
