package fr.evdaro.sourateyassen;

/**
 * Receives the stream status read by DownloadRingtoneTask.
 */
interface StreamMetadataCallback {

	void onMetadataLoaded(StreamMetadata metadata);
}
