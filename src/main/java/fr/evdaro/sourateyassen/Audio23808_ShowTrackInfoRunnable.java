package fr.evdaro.sourateyassen;

/**
 * Opens the info dialog from the item alone, with every field except the title and description left blank.
 */
final class Audio23808_ShowTrackInfoRunnable
    implements Runnable
{

    public final void run()
    {
        // Closes dialog 3 and clears the lookup fields, so no lookup counts as pending once dialog
        // 2 opens.
        audio.removeDialog(3);
        audio.trackInfoItem = null;
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // The dialog always opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        // Set before showDialog so the dialog sees itself as active from the start.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio23808 audio;
    final AudioItem item;

    Audio23808_ShowTrackInfoRunnable(Audio23808 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
