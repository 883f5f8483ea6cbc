/*
 * Replaces loading dialog 3 with track-info dialog 2. It clears the pending task and item first,
 * so a later cancel of the loading dialog finds nothing to stop.
 */
package fr.evdaro.sourateyassen;

/**
 * Opens dialog 2 with only the item's title and description, leaving artist, album, year and
 * stream text empty.
 */
final class Audio23801_ShowTrackInfoRunnable implements Runnable {
     final Audio23801 audio;
     final AudioItem item;

     Audio23801_ShowTrackInfoRunnable(Audio23801 audio_, AudioItem item_) {
          this.audio = audio_;
          this.item = item_;
     }

     @Override
     public final void run() {
          this.audio.removeDialog(3);
          this.audio.trackInfoItem = null;
          this.audio.trackInfoTask = null;
          this.audio.trackInfoTitle = this.item.getTitle();
          this.audio.trackInfoArtist = "";
          this.audio.trackInfoAlbum = "";
          this.audio.trackInfoYear = "";
          this.audio.trackInfoShoutcast = "";
          this.audio.trackInfoDescription = this.item.getDescription();
          // The saved scroll offset is reset so that the dialog opens at the top rather than where
          // the last track's info was left.
          this.audio.trackInfoScrollY = 0;
          this.audio.showingTrackInfo = true;
          this.audio.showDialog(2);
     }
}
