package fr.evdaro.sourateyassen;

/**
 * Receives the tags read by MetadataLoader or FileInfoTask.
 */
interface TrackInfoCallback {

	void onTrackInfoLoaded(TrackInfo info);
}
