/*
 * Runs when track info cannot be fetched: it removes the loading dialog 3 and shows a long toast
 * with the error string.
 */
package fr.evdaro.sourateyassen;

import android.widget.Toast;

final class Audio23801_TrackInfoErrorRunnable implements Runnable {
     final Audio23801 audio;

     Audio23801_TrackInfoErrorRunnable(Audio23801 audio_) {
          this.audio = audio_;
     }

     @Override
     public final void run() {
          this.audio.removeDialog(3);
          Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
     }
}
