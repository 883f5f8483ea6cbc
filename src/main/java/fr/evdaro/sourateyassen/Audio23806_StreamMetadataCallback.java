/*
 * Fills the activity's trackInfo fields from loaded stream metadata and opens dialog 2, after
 * removing dialog 3 and clearing trackInfoItem. With usable metadata, the title gets the stream
 * title appended after a blank line, and trackInfoShoutcast gets five lines: online or offline
 * status, current and unique listeners, peak listeners, maximum listeners and bitrate. Otherwise
 * only the item title is used and the block is empty.
 */
package fr.evdaro.sourateyassen;

final class Audio23806_StreamMetadataCallback implements StreamMetadataCallback {

    final Audio23806 audioActivity;
    final AudioItem audioItem;

    Audio23806_StreamMetadataCallback(Audio23806 audioActivity, AudioItem audioItem) {
        this.audioActivity = audioActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        audioActivity.removeDialog(3);
        audioActivity.trackInfoItem = null;
        // != compares identity, so this branch skips only null and the exact instance
        // StreamMetadata.empty() returns.
        if(metadata!=null && metadata != StreamMetadata.empty()){
	   String newLine=System.getProperty("line.separator");
           // For item title "A" and stream title "B", the title becomes "A", two line separators,
           // then "B". An empty stream title leaves just "A".
           if(metadata.getStreamTitle().length()>0){
	     audioActivity.trackInfoTitle = new StringBuilder().append(audioItem.getTitle()).append(newLine).append(newLine).append(metadata.getStreamTitle()).toString();
           } else {
             audioActivity.trackInfoTitle = audioItem.getTitle();
	   }

           audioActivity.trackInfoShoutcast=new StringBuilder()
		.append(metadata.getStatus()!=0 ? audioActivity.getString(R.string.metadata_status_online):audioActivity.getString(R.string.metadata_status_offline)).append(newLine)
                .append(audioActivity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(newLine)
                .append(audioActivity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(newLine)
                .append(audioActivity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(newLine)
                .append(audioActivity.getString(R.string.metadata_bitrate, metadata.getBitrate())).toString();
	}
	else {
	   audioActivity.trackInfoTitle=audioItem.getTitle();
           audioActivity.trackInfoShoutcast="";
	}

        // Album, artist and year are always blank here; the description always comes from the item.
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoYear = "";
        audioActivity.trackInfoDescription = audioItem.getDescription();

        audioActivity.trackInfoScrollY = 0;
	audioActivity.showingTrackInfo=true;

	// The task is cleared just before the dialog opens, after showingTrackInfo is set.
	audioActivity.trackInfoTask = null;
        audioActivity.showDialog(2); // display playlist item details
    }
}
