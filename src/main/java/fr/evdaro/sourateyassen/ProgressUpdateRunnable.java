package fr.evdaro.sourateyassen;

/**
 * Updates the seek bar and time label, and posts itself again every 1000 ms while playing.
 */
final class ProgressUpdateRunnable implements Runnable {
     final Audio23801 audio;

     ProgressUpdateRunnable(Audio23801 audio_) {
          this.audio = audio_;
     }

     @Override
     public final void run() {
          if (this.audio.audioService != null) {
               if (this.audio.seekBar != null) {
                    int position = this.audio.audioService.getPosition();
                    // A position of -1 shows "0:00" rather than formatting a negative time.
                    if (position != -1) {
                         this.audio.seekBar.setProgress(position);
                         Audio23801.setCurrentTimeText(this.audio, Audio23801.formatTime(position));
                    } else {
                         this.audio.seekBar.setProgress(position);
                         Audio23801.setCurrentTimeText(this.audio, "0:00");
                    }
                    if (this.audio.audioService.isPlaying()) {
                         this.audio.seekBar.postDelayed(this.audio.seekUpdater, 1000);
                    }
               } else {
                    // Without a seek bar it refreshes the UI and does not post again.
                    Audio23801.refreshPlaybackUi();
               }
          }
     }
}
