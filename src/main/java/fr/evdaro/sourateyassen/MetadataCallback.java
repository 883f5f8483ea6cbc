package fr.evdaro.sourateyassen;

/**
 * Fills the activity's detail fields from stream metadata, then shows dialog 2.
 */
final class MetadataCallback implements MetadataCallback2 {

    final Audio23800 audioActivity;
    final AudioItem audioItem;

    MetadataCallback(Audio23800 audioActivity, AudioItem audioItem) {
        this.audioActivity = audioActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata metadata) {
        // Dialog 3 is removed and metadata loading stopped before any details are built.
        audioActivity.removeDialog(3);
        Audio23800.stopMetadataLoading(audioActivity);
        // Metadata that is null or the empty() instance, compared by identity, counts as none: the
        // title only, with blank stream info.
        if(metadata!=null && metadata != StreamMetadata.empty()){
	   String newLine=System.getProperty("line.separator");
           // The song title is added after a blank line only when it is non-empty, e.g. "Item" +
           // newline + newline + "Song".
           if(metadata.getSongTitle().length()>0){
	     audioActivity.detailsTitle = new StringBuilder().append(audioItem.getTitle()).append(newLine).append(newLine).append(metadata.getSongTitle()).toString();
           } else {
             audioActivity.detailsTitle = audioItem.getTitle();
	   }

           // Any non-zero stream status reads as online.
           audioActivity.detailsStreamInfo=new StringBuilder()
		.append(metadata.getStreamStatus()!=0 ? audioActivity.getString(R.string.metadata_status_online):audioActivity.getString(R.string.metadata_status_offline)).append(newLine)
                .append(audioActivity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(newLine)
                .append(audioActivity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(newLine)
                .append(audioActivity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(newLine)
                .append(audioActivity.getString(R.string.metadata_bitrate, metadata.getBitrate())).toString();
	}
	else {
	   audioActivity.detailsTitle=audioItem.getTitle();
           audioActivity.detailsStreamInfo="";
	}

        // Album, artist and year are always blank here; the URL always comes from the item.
        audioActivity.detailsAlbum = "";
        audioActivity.detailsArtist = "";
        audioActivity.detailsYear = "";
        audioActivity.detailsUrl = audioItem.getUrl();

        Audio23800.refreshDetails(audioActivity);
	audioActivity.detailsShown=true;

	Audio23800.prepareDetailsDialog(audioActivity);
        audioActivity.showDialog(2); // display playlist item details
    }
}
