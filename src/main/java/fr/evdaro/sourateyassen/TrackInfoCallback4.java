package fr.evdaro.sourateyassen;

/**
 * Receives the tags read by MetadataLoader or FileInfoTask.
 */
interface TrackInfoCallback4 {

	void onTrackInfoLoaded(TrackInfo info);
}
