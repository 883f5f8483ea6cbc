/*
 * When the loading dialog is cancelled, this stops the pending track-info task, forgets its item
 * and removes dialog 3. If no task is pending, nothing happens.
 */
package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

final class Audio23801_LoadTaskCancelListener implements DialogInterface.OnCancelListener {
     final Audio23801 audio;

     Audio23801_LoadTaskCancelListener(Audio23801 audio_) {
          this.audio = audio_;
     }

     @Override
     public final void onCancel(DialogInterface dialog) {
          if (this.audio.trackInfoTask != null) {
               // Passing true allows the task's thread to be interrupted if the task is already
               // running.
               this.audio.trackInfoTask.cancel(true);
               this.audio.trackInfoTask = null;
               this.audio.trackInfoItem = null;
               this.audio.removeDialog(3);
          }
     }
}
