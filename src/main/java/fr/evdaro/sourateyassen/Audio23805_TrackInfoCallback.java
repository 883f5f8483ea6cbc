/*
 * Copies artist, album and year from loaded tag data, together with the item's title and
 * description, into the activity, then opens dialog 2 scrolled to the top.
 */
package fr.evdaro.sourateyassen;

final class Audio23805_TrackInfoCallback implements TrackInfoCallback {
  final Audio23805 activity;
  
  final AudioItem item;
  
  Audio23805_TrackInfoCallback(final Audio23805 theActivity,
                    final AudioItem theItem) {
    activity = theActivity;
    item = theItem;
  }

  public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.trackInfoItem = null;

    activity.trackInfoTitle = item.getTitle();
    // A null result still opens the dialog, with the title and description only.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.getArtist();
      activity.trackInfoAlbum = trackInfo.getAlbum();
      activity.trackInfoYear = trackInfo.getYear();
    } else { 
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Tag data carries no stream status, so that block is always empty here.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.getDescription();

    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    // The finished task is dropped, so cancelling the loading dialog later finds no task.
    activity.trackInfoTask = null;
    activity.showDialog(2);
  }
}
