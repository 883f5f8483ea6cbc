/*
 * Clears showingTrackInfo when a button on the attached dialog is clicked; which is ignored, so
 * any button has this effect.
 */
package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

final class Audio23801_TrackInfoOkListener implements DialogInterface.OnClickListener {
     final Audio23801 audio;

     Audio23801_TrackInfoOkListener(Audio23801 audio_) {
          this.audio = audio_;
     }

     @Override
     public final void onClick(DialogInterface dialog, int which) {
          this.audio.showingTrackInfo = false;
     }
}
