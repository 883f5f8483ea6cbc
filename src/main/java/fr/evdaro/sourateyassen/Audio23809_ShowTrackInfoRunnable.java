package fr.evdaro.sourateyassen;

/**
 * Opens the info dialog from the item alone, with every field except the title and description
 * left blank.
 */
final class Audio23809_ShowTrackInfoRunnable
    implements Runnable
{

    public final void run()
    {
        // The progress dialog (id 3) is removed before the info dialog (id 2) opens.
        audio.removeDialog(3);
        audio.trackInfoItem = null;
        // With the task cleared, a cancel of the progress dialog now does nothing.
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // New text always starts scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio23809 audio;
    final AudioItem item;

    Audio23809_ShowTrackInfoRunnable(Audio23809 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
