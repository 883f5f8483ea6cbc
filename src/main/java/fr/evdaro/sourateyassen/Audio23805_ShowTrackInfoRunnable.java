/*
 * Opens dialog 2 at once, without fetching data. It closes dialog 3, drops the pending item and
 * task, takes the title and description from the item, blanks every other field, scrolls to the
 * top and marks the dialog as showing.
 */
package fr.evdaro.sourateyassen;

/**
 * Shows the track info dialog with only the title and description, without tag data.
 */
final class Audio23805_ShowTrackInfoRunnable implements Runnable {
  final Audio23805 activity;
  
  final AudioItem item;

  Audio23805_ShowTrackInfoRunnable(final Audio23805 theActivity,
                        final AudioItem theItem)
  {
    activity = theActivity;
    item = theItem;
  }

  public final void run() {
    activity.removeDialog(3);
    activity.trackInfoItem = null;
    // With the task cleared, a later cancel of the loading dialog finds no task and does nothing.
    activity.trackInfoTask = null;

    activity.trackInfoTitle = item.getTitle();
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";    
    activity.trackInfoDescription = item.getDescription();

    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
