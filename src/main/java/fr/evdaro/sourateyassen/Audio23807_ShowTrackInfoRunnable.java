package fr.evdaro.sourateyassen;

/**
 *         Runnable that displays the track info for the specified track.
 * 
 */
final class Audio23807_ShowTrackInfoRunnable implements Runnable {

    final Audio23807 activity;
    final AudioItem item;

    Audio23807_ShowTrackInfoRunnable(Audio23807 audioactivity, AudioItem audioItem) {
        activity = audioactivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the dialog with only the title and description, and no fetched info.
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();
        // Fetched fields are blanked so nothing from an earlier track appears in this dialog.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // Each opening starts scrolled to the top.
        activity.trackInfoScrollY = 0;
        // Set before showDialog so the button and cancel listeners can clear it.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
