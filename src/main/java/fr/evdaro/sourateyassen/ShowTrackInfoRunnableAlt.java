package fr.evdaro.sourateyassen;

/**
 * Opens dialog 2 with only the item's title and link, leaving artist, album, year and stream text
 * empty.
 */
final class ShowTrackInfoRunnableAlt implements Runnable {
     final Audio23801 audio;
     final AudioItem item;

     ShowTrackInfoRunnableAlt(Audio23801 audio_, AudioItem item_) {
          this.audio = audio_;
          this.item = item_;
     }

     @Override
     public final void run() {
          this.audio.removeDialog(3);
          Audio23801.resetTrackInfo(this.audio);
          // Here the buttons are updated before showingTrackInfo is set, unlike the loaded-info
          // callback.
          Audio23801.updateTrackInfoButtons(this.audio);
          this.audio.trackInfoTitle = this.item.getTitle();
          this.audio.trackInfoArtist = "";
          this.audio.trackInfoAlbum = "";
          this.audio.trackInfoYear = "";
          this.audio.trackInfoShoutcast = "";
          this.audio.trackInfoLink = this.item.getUrl();
          Audio23801.refreshTrackInfoViews(this.audio);
          this.audio.showingTrackInfo = true;
          this.audio.showDialog(2);
     }
}
