/*
 * Button click listener that clears Audio23806's showingTrackInfo flag whichever button was
 * pressed, since the which argument is ignored.
 */
package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

final class Audio23806_TrackInfoOkListener implements DialogInterface.OnClickListener {
     final Audio23806 audio;

     Audio23806_TrackInfoOkListener(Audio23806 audio_) {
          this.audio = audio_;
     }

     @Override
     public final void onClick(DialogInterface dialog, int which) {
          this.audio.showingTrackInfo = false;
     }
}
