package fr.evdaro.sourateyassen;

/**
 * Receives the stream status read by DownloadRingtoneTask.
 */
interface MetadataCallback2 {

	void onMetadataLoaded(StreamMetadata metadata);
}
