/*
 * Takes a stream's loaded metadata for an item and shows it in track-info dialog 2 after closing
 * loading dialog 3. Without metadata the dialog shows only the item title and an empty stream
 * block. Otherwise the stream title is added under the item title and a block of status lines is
 * built. The pending task and item are cleared so the cancel listener has nothing left to stop.
 */
package fr.evdaro.sourateyassen;

final class Audio23801_StreamMetadataCallback implements StreamMetadataCallback {
     final Audio23801 audio;
     final AudioItem item;

     Audio23801_StreamMetadataCallback(Audio23801 audio_, AudioItem item_) {
          this.audio = audio_;
          this.item = item_;
     }

     @Override
     public final void onMetadataLoaded(StreamMetadata metadata) {
          this.audio.removeDialog(3);
          this.audio.trackInfoItem = null;
          // Null and the shared empty instance both count as no metadata; the empty case is
          // matched by reference, not by its contents.
          if (metadata == null || metadata == StreamMetadata.empty()) {
               this.audio.trackInfoTitle = this.item.getTitle();
               this.audio.trackInfoShoutcast = "";
          } else {
               String newline = System.getProperty("line.separator");
               // For example, item "Radio" with stream title "Song" gives "Radio", a blank line,
               // then "Song"; an empty stream title leaves just "Radio".
               if (metadata.getStreamTitle().length() > 0) {
                    this.audio.trackInfoTitle = String.valueOf(this.item.getTitle()) + newline + newline + metadata.getStreamTitle();
               } else {
                    this.audio.trackInfoTitle = this.item.getTitle();
               }
               // A non-zero status reads as online and zero as offline. The lines are status,
               // current and unique listeners, peak, maximum and bitrate, joined by the system
               // line separator, with none after the bitrate.
               StringBuilder text = new StringBuilder(String.valueOf(metadata.getStatus() != 0 ? this.audio.getString(R.string.metadata_status_online) : this.audio.getString(R.string.metadata_status_offline))).append(newline).append(this.audio.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())})).append(newline);
               Object[] args = new Object[1];
               args[0] = Integer.valueOf(metadata.getPeakListeners());
               text = text.append(this.audio.getString(R.string.metadata_peak_listeners, args)).append(newline);
               args = new Object[1];
               args[0] = Integer.valueOf(metadata.getMaxListeners());
               text = text.append(this.audio.getString(R.string.metadata_max_listeners, args)).append(newline);
               args = new Object[1];
               args[0] = Integer.valueOf(metadata.getBitrate());
               this.audio.trackInfoShoutcast = text.append(this.audio.getString(R.string.metadata_bitrate, args)).toString();
          }
          this.audio.trackInfoArtist = "";
          this.audio.trackInfoAlbum = "";
          this.audio.trackInfoYear = "";
          this.audio.trackInfoDescription = this.item.getDescription();
          this.audio.trackInfoScrollY = 0;
          this.audio.showingTrackInfo = true;
          this.audio.trackInfoTask = null;
          this.audio.showDialog(2);
     }
}
