/*
 * Clears Audio23806's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

final class Audio23806_TrackInfoCancelListener implements DialogInterface.OnCancelListener {
     final Audio23806 audio;

     Audio23806_TrackInfoCancelListener(Audio23806 audio_) {
          this.audio = audio_;
     }

     @Override
     public final void onCancel(DialogInterface dialog) {
          this.audio.showingTrackInfo = false;
     }
}
