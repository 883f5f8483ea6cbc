package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when a dialog button is pressed.
 */
final class DialogClickListener implements DialogInterface.OnClickListener {
     final Audio23806 audio;

     DialogClickListener(Audio23806 audio_) {
          this.audio = audio_;
     }

     @Override
     public final void onClick(DialogInterface dialog, int which) {
          this.audio.showingTrackInfo = false;
     }
}
