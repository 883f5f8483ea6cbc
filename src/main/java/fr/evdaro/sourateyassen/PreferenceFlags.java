package fr.evdaro.sourateyassen;

/**
 * The cache settings, fixed.
 */
final class PreferenceFlags {

	/**
	 * Downloads to the cache and deletions from it are allowed.
	 */
	static boolean isEnabled() {
		return true;
	}

	/**
	 * The cache syncs keep an entry marked downloaded while its file is on disk.
	 */
	static boolean shouldKeepCache() {
		return true;
	}

	/**
	 * The cache syncs do not start queued downloads again: FileDownloader runs its queue itself.
	 */
	static boolean isAutoDownloadEnabled() {
		return false;
	}
}
