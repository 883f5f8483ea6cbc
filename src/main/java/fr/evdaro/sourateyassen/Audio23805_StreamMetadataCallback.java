/*
 * Fills the activity's track-info fields from stream metadata and then opens dialog 2.
 * onMetadataLoaded closes dialog 3 and drops the pending item. It builds the title and status
 * block, blanks the tag fields and resets the scroll to the top. Last, it sets the showing flag,
 * drops the task and shows the dialog. For null or the StreamMetadata.empty() instance, only the
 * item title is kept and the status block is empty.
 */
package fr.evdaro.sourateyassen;

final class Audio23805_StreamMetadataCallback implements StreamMetadataCallback {
  final Audio23805 activity;
  
  final AudioItem item;
  
  Audio23805_StreamMetadataCallback(final Audio23805 theActivity,
                   final AudioItem theItem)
  {
    activity = theActivity;
    item = theItem;
  }

  public final void onMetadataLoaded(final StreamMetadata metadata) {
    activity.removeDialog(3);
    activity.trackInfoItem = null;

    // The test compares references, so only the exact object from StreamMetadata.empty() counts as
    // empty. Other metadata takes the first branch even if its fields are blank.
    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
      String delimiter = System.getProperty("line.separator");
      // getStreamTitle() must not return null, because length() is called on it. Example: titles
      // "A" and "B" give "A", two separators, then "B", which leaves a blank line between them.
      if (metadata.getStreamTitle().length() > 0) {
        activity.trackInfoTitle = item.getTitle() +
                                   delimiter +
                                   delimiter +
                                   metadata.getStreamTitle();
      } else {
        activity.trackInfoTitle = item.getTitle();
      }
      // A nonzero status counts as online; the lines are, in order, status, current/unique
      // listeners, peak, max and bitrate.
      activity.trackInfoShoutcast =
          ((metadata.getStatus() != 0 ?
             activity.getString(R.string.metadata_status_online) :
             activity.getString(R.string.metadata_status_offline)) +
            delimiter +
            activity.getString(R.string.metadata_current_listeners,
                              metadata.getCurrentListeners(), metadata.getUniqueListeners()) +
            delimiter +
            activity.getString(R.string.metadata_peak_listeners,
                              metadata.getPeakListeners()) +
            delimiter +
            activity.getString(R.string.metadata_max_listeners,
                              metadata.getMaxListeners()) +
            delimiter +
            activity.getString(R.string.metadata_bitrate,
                              metadata.getBitrate()));
    } else {
      activity.trackInfoTitle = item.getTitle();
      activity.trackInfoShoutcast = "";
    }

    // Stream metadata has no tags, so artist, album and year are cleared in both branches.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoDescription = item.getDescription();

    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    // The task is dropped just before the dialog opens, so the load-cancel listener no longer
    // finds it.
    activity.trackInfoTask = null;
    activity.showDialog(2);
  }
}
