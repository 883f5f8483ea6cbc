/*
 * Fills the activity's track-info fields from loaded tags and shows dialog 2 after removing dialog
 * 3. A null result blanks artist, album and year, and the stream summary is always emptied. The
 * pending task and item references are cleared, so a later dialog cancel finds no task to stop.
 */
package fr.evdaro.sourateyassen;

/**
 *         Callback that fills the track-info dialog with the received track tags.
 * 
 */
final class Audio23807_TrackInfoCallback implements TrackInfoCallback {

    final Audio23807 activity;
    final AudioItem item;

    Audio23807_TrackInfoCallback(Audio23807 audioactivity, AudioItem audioItem) {
        activity = audioactivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.getTitle();
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
}
