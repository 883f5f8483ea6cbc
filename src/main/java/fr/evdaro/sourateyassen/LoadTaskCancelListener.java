package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

/**
 * Cancelling dialog 3 interrupts the running load task and resets the track info.
 */
final class LoadTaskCancelListener implements DialogInterface.OnCancelListener {
     final Audio23800 audio;

     LoadTaskCancelListener(Audio23800 audio_) {
          this.audio = audio_;
     }

     @Override
     public final void onCancel(DialogInterface dialog) {
          // With no task, the dialog is left for the system to dismiss and the state is left as it
          // is.
          if (this.audio.loadTask != null) {
               this.audio.loadTask.cancel(true);
               Audio23800.updateTrackInfoButtons(this.audio);
               Audio23800.resetTrackInfo(this.audio);
               this.audio.removeDialog(3);
          }
     }
}
