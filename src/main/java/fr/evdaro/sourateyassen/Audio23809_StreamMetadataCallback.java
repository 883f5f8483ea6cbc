/*
 * Fills the activity's track-info fields from stream metadata once it has loaded, then replaces
 * the loading dialog (3) with the info dialog (2). With usable metadata, the stream title is
 * appended to the title after a blank line, and a status block lists online state, listener
 * counts, peak, maximum and bitrate. Without usable metadata, only the item's title and
 * description are shown.
 */
package fr.evdaro.sourateyassen;

final class Audio23809_StreamMetadataCallback
    implements StreamMetadataCallback
{

    @Override
    public final void onMetadataLoaded(StreamMetadata streammetadata)
    {
        audio.removeDialog(3);
        audio.trackInfoItem = null;
        // Both null and the shared empty instance count as no metadata.
        if(streammetadata != null && streammetadata != StreamMetadata.empty())
        {
            // Lines are joined with the platform line separator. For example, item title "Radio"
            // and stream title "Song" give "Radio", an empty line, then "Song".
            String s = System.getProperty("line.separator");
            if(streammetadata.getStreamTitle().length() > 0)
                audio.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(s).append(s).append(streammetadata.getStreamTitle()).toString();
            else
                audio.trackInfoTitle = item.getTitle();
            StringBuilder stringbuilder = new StringBuilder();
            String status;
            // Any non-zero status is shown as online.
            if(streammetadata.getStatus() != 0)
                status = audio.getString(R.string.metadata_status_online);
            else
                status = audio.getString(R.string.metadata_status_offline);
            audio.trackInfoShoutcast = stringbuilder.append(status).append(s).append(audio.getString(R.string.metadata_current_listeners, new Object[] {
                    Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
                    })).append(s).append(audio.getString(R.string.metadata_peak_listeners, new Object[] {
                    Integer.valueOf(streammetadata.getPeakListeners())
                    })).append(s).append(audio.getString(R.string.metadata_max_listeners, new Object[] {
                    Integer.valueOf(streammetadata.getMaxListeners())
                    })).append(s).append(audio.getString(R.string.metadata_bitrate, new Object[] {
                    Integer.valueOf(streammetadata.getBitrate())
                    })).toString();
        } else
        {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // With the task reference cleared, a later cancel of the loading dialog finds no task and
        // does nothing.
        audio.trackInfoTask = null;
        audio.showDialog(2);
    }

    final Audio23809 audio;
    final AudioItem item;

    Audio23809_StreamMetadataCallback(Audio23809 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
