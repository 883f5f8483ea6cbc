/*
 * Polls the audio service for the playback position and shows it on the seek bar and time text.
 * While the service is playing it reposts itself every second, so updates stop once playback
 * stops. It does nothing when either the service or the seek bar is null.
 */
package fr.evdaro.sourateyassen;

final class Audio23801_ProgressUpdater implements Runnable {
     final Audio23801 audio;

     Audio23801_ProgressUpdater(Audio23801 audio_) {
          this.audio = audio_;
     }

     @Override
     public final void run() {
          if (this.audio.audioService != null) {
               if (this.audio.seekBar != null) {
                    int position = this.audio.audioService.getCurrentPosition();
                    // A position of -1 means none is known: the bar is given -1 as it is and the
                    // text shows 0:00.
                    if (position != -1) {
                         this.audio.seekBar.setProgress(position);
                         this.audio.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                         this.audio.seekBar.setProgress(position);
                         this.audio.setCurrentTimeText("0:00");
                    }
                    if (this.audio.audioService.isPlaying()) {
                         // Posting through the seek bar runs the next update on the UI thread 1000
                         // ms later.
                         this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000);
                    }
               }
          }
     }
}
