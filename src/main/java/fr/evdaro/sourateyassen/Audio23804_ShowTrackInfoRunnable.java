/*
 * Closes dialog 3 and drops the pending track and the metadata task. It then fills the track-info
 * fields from the item alone and opens dialog 2.
 */
package fr.evdaro.sourateyassen;

/**
 * Shows the track info dialog with only the title and description, without tag data.
 */
final class Audio23804_ShowTrackInfoRunnable implements Runnable {
  final Audio23804 activity;
  
  final AudioItem item;

  Audio23804_ShowTrackInfoRunnable(final Audio23804 theActivity,
                        final AudioItem theItem)
  {
    activity = theActivity;
    item = theItem;
  }

  public final void run() {
    activity.removeDialog(3);
    Audio23804.clearPendingTrack(activity);
    Audio23804.clearMetadataTask(activity);

    activity.trackInfoTitle = item.getTitle();
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";    
    activity.trackInfoDescription = item.getDescription();

    // The scroll offset is reset before showDialog, so the new dialog opens with the fresh value.
    Audio23804.resetTrackInfoScroll(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
