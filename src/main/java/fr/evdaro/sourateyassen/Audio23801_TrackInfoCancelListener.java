/*
 * Clears the activity's showingTrackInfo flag when the attached dialog is cancelled, so track info
 * no longer counts as shown.
 */
package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

final class Audio23801_TrackInfoCancelListener implements DialogInterface.OnCancelListener {
     final Audio23801 audio;

     Audio23801_TrackInfoCancelListener(Audio23801 audio_) {
          this.audio = audio_;
     }

     @Override
     public final void onCancel(DialogInterface dialog) {
          this.audio.showingTrackInfo = false;
     }
}
