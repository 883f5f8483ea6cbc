/*
 * Handles the finished track-info lookup for one AudioItem: it closes the loading dialog, fills
 * the activity's trackInfo fields from the item and the lookup result, and opens the info dialog.
 */
package fr.evdaro.sourateyassen;

final class Audio23801_TrackInfoCallback implements TrackInfoCallback {
     final Audio23801 audio;
     final AudioItem item;

     Audio23801_TrackInfoCallback(Audio23801 audio_, AudioItem item_) {
          this.audio = audio_;
          this.item = item_;
     }

     @Override
     public final void onTrackInfoLoaded(TrackInfo info) {
          this.audio.removeDialog(3);
          this.audio.trackInfoItem = null;
          this.audio.trackInfoTitle = this.item.getTitle();
          // A null result still opens the dialog, with empty artist, album and year; the title and
          // description always come from the item.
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
          this.audio.trackInfoDescription = this.item.getDescription();
          this.audio.trackInfoScrollY = 0;
          this.audio.showingTrackInfo = true;
          // Clearing trackInfoTask marks the lookup as done before dialog 2 is shown.
          this.audio.trackInfoTask = null;
          this.audio.showDialog(2);
     }
}
