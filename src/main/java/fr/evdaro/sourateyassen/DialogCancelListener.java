package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when dialog 2 is cancelled.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
     final Audio23806 audio;

     DialogCancelListener(Audio23806 audio_) {
          this.audio = audio_;
     }

     @Override
     public final void onCancel(DialogInterface dialog) {
          this.audio.showingTrackInfo = false;
     }
}
