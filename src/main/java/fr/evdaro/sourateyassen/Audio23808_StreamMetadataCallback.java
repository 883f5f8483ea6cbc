/*
 * Builds the track-info fields from stream metadata and opens dialog 2. It removes dialog 3 and
 * composes the title and a listener-statistics block. It then blanks artist, album and year,
 * copies the item's description, resets the scroll position and marks the info as showing. Every
 * field is assigned before showDialog(2) is called.
 */
package fr.evdaro.sourateyassen;

/**
 * Callback that fills the track-info dialog with the received stream metadata.
 * 
 */
final class Audio23808_StreamMetadataCallback implements StreamMetadataCallback {

    final Audio23808 activity;
    final AudioItem item;

    Audio23808_StreamMetadataCallback(Audio23808 audioactivity, AudioItem audioItem) {
        activity = audioactivity;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streamMetadata) {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        // Compared by reference, so only the exact instance returned by empty() counts as missing
        // metadata.
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            final String s1 = System.getProperty("line.separator");
            // With a stream title, the item title is followed by a blank line and then the stream
            // title. Example: "News" and "Live now" give "News", separator, separator, "Live now".
            if (streamMetadata.getStreamTitle().length() > 0)
                activity.trackInfoTitle = item.getTitle() + s1 + s1
                        + streamMetadata.getStreamTitle();
            else
                activity.trackInfoTitle = item.getTitle();
            // A non-zero status reads as online and zero as offline. Lines for current and unique
            // listeners, peak, maximum and bitrate follow, each on its own line, with no separator
            // after the bitrate.
            activity.trackInfoShoutcast = ((streamMetadata.getStatus() != 0 ? activity
                    .getString(R.string.metadata_status_online) : activity
                    .getString(R.string.metadata_status_offline))
                    + s1
                    + activity.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamMetadata.getCurrentListeners()),
                            Integer.valueOf(streamMetadata.getUniqueListeners())) + s1)
                    + activity.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamMetadata.getPeakListeners()))
                    + s1
                    + activity.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamMetadata.getMaxListeners())) + s1
                    + activity.getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamMetadata.getBitrate()));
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
