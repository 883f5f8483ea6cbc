/*
 * Runs when stream metadata arrives: it removes dialog 3, rebuilds the activity's track-info
 * fields and shows dialog 2. With usable metadata, the stream title is appended to the item title
 * and a multi-line summary of status, listeners and bitrate fills trackInfoShoutcast. Otherwise
 * the title is the plain item title and the summary is empty. Artist, album and year are blanked
 * in both cases, and the task reference is cleared.
 */
package fr.evdaro.sourateyassen;

/**
 *         Callback that fills the track-info dialog with the received stream metadata.
 * 
 */
final class Audio23807_StreamMetadataCallback implements StreamMetadataCallback {
    final Audio23807 activity;
    final AudioItem item;

    Audio23807_StreamMetadataCallback(Audio23807 audioactivity, AudioItem audioItem) {
        activity = audioactivity;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streamMetadata) {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        // The empty check compares by reference against whatever StreamMetadata.empty() returns.
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            final String s1 = System.getProperty("line.separator");
            if (streamMetadata.getStreamTitle().length() > 0) {
                // Example: item title T with stream title S gives T, two line separators, then S;
                // an empty stream title leaves just T.
                activity.trackInfoTitle = item.getTitle() + s1 + s1 + streamMetadata.getStreamTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            // A status of 0 reads as offline and any other value as online. The lines are joined
            // by the platform line separator, ending with the bitrate line and no trailing
            // separator.
            activity.trackInfoShoutcast = ((streamMetadata.getStatus() != 0 ? activity
                    .getString(R.string.metadata_status_online) : activity
                    .getString(R.string.metadata_status_offline))
                    + s1
                    + activity.getString(R.string.metadata_current_listeners,
                            new Object[] { Integer.valueOf(streamMetadata.getCurrentListeners()),
                                    Integer.valueOf(streamMetadata.getUniqueListeners()) })
                    + s1
                    + activity.getString(R.string.metadata_peak_listeners,
                            new Object[] { Integer.valueOf(streamMetadata.getPeakListeners()) })
                    + s1
                    + activity.getString(R.string.metadata_max_listeners,
                            new Object[] { Integer.valueOf(streamMetadata.getMaxListeners()) }) + s1)
                    + activity.getString(R.string.metadata_bitrate,
                            new Object[] { Integer.valueOf(streamMetadata.getBitrate()) });
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
}
