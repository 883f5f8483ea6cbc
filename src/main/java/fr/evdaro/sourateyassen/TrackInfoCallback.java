package fr.evdaro.sourateyassen;

/**
 * Fills the track-info fields from a loaded result and opens dialog 2. Dialog 3 is removed first
 * so the two never show together.
 */
final class TrackInfoCallback implements TrackInfoCallback4 {
     final Audio23800 audio;
     final AudioItem item;

     TrackInfoCallback(Audio23800 audio_, AudioItem item_) {
          this.audio = audio_;
          this.item = item_;
     }

     @Override
     public final void onTrackInfoLoaded(TrackInfo info) {
          this.audio.removeDialog(3);
          Audio23800.resetTrackInfo(this.audio);
          this.audio.trackInfoTitle = this.item.getTitle();
          if (info != null) {
               this.audio.trackInfoArtist = info.getArtist();
               this.audio.trackInfoAlbum = info.getAlbum();
               this.audio.trackInfoYear = info.getYear();
          } else {
               this.audio.trackInfoArtist = "";
               this.audio.trackInfoAlbum = "";
               this.audio.trackInfoYear = "";
          }
          this.audio.trackInfoShoutcast = "";
          this.audio.trackInfoLink = this.item.getUrl();
          Audio23800.refreshTrackInfoViews(this.audio);
          // Set before the buttons are updated so they see the dialog as showing.
          this.audio.showingTrackInfo = true;
          Audio23800.updateTrackInfoButtons(this.audio);
          this.audio.showDialog(2);
     }
}
