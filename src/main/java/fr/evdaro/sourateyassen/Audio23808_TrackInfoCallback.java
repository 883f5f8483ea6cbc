/*
 * Fills the track-info fields from loaded track metadata and opens dialog 2 after removing dialog
 * 3. A null result leaves artist, album and year blank. The title and description always come from
 * the item, and the stream block is always empty.
 */
package fr.evdaro.sourateyassen;

final class Audio23808_TrackInfoCallback
    implements TrackInfoCallback
{
    final Audio23808 audio;
    final AudioItem item;

    Audio23808_TrackInfoCallback(Audio23808 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.getTitle();
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.getArtist();
            audio.trackInfoAlbum = trackinfo.getAlbum();
            audio.trackInfoYear = trackinfo.getYear();
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Cleared so that a later cancel of the load dialog finds no task to cancel.
        audio.trackInfoTask = null;
        audio.showDialog(2);
    }
}
