package fr.evdaro.sourateyassen;

import android.content.Context;

/**
 * Playback preferences read by the screens when they start.
 */
final class PodcastPreferences {

	/**
	 * Tracks are streamed; STREAM is the only player type.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
