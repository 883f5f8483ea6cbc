/*
 * Turns the user's seek bar drags into seeks on the audio service and updates the time text to
 * match.
 */
package fr.evdaro.sourateyassen;

import android.widget.SeekBar;

final class Audio23801_SeekBarListener implements SeekBar.OnSeekBarChangeListener {
     final Audio23801 audio;

     Audio23801_SeekBarListener(Audio23801 audio_) {
          this.audio = audio_;
     }

     @Override
     public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Changes made by setProgress carry fromUser false, so progress updates from the service
          // never trigger a seek back.
          if (fromUser && this.audio.audioService != null) {
               // If the service plays another playlist, the time text still follows the drag but
               // no seek is sent.
               if (this.audio.isServicePlayingPlaylist()) {
                    this.audio.audioService.seekTo(progress);
               }
               this.audio.setCurrentTimeText(TimeFormatter.format(progress));
          }
     }

     @Override
     public final void onStartTrackingTouch(SeekBar seekBar) {
     }

     @Override
     public final void onStopTrackingTouch(SeekBar seekBar) {
     }
}
