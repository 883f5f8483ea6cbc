package fr.evdaro.sourateyassen;

/**
 * Follows up the deletion of a cached file for AudioCacheService.
 */
final class FileDeleteCallback {
	final AudioCacheService service;
	final String uri;
	final String path;

	FileDeleteCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	void onDeleted(boolean deleted) {
		// File.delete also returns false for a file that is already missing, which goes to the
		// error branch.
		if (deleted) {
			// As for a file found already gone, the entry is marked as not downloaded
			service.setDownloaded(uri, false);
			service.setStatus(uri, CacheState.READY);
			// Sent after the entry is updated, so listeners read its new state.
			service.broadcastDeleted(uri, path);
		} else {
			service.broadcastErrorMessage(uri, "Unable to delete " + path);
		}
	}
}
