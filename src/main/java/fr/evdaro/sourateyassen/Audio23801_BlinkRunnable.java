package fr.evdaro.sourateyassen;

import android.view.View;

/**
 * Each run flips the current time text between visible and invisible; it does nothing while the
 * text view is null.
 */
final class Audio23801_BlinkRunnable implements Runnable {
     final Audio23801 audio;

     Audio23801_BlinkRunnable(Audio23801 audio_) {
          this.audio = audio_;
     }

     @Override
     public final void run() {
          // A null view leaves showCurrentTime unchanged, so blinking resumes in the same phase.
          if (this.audio.timeCurrentView != null) {
               if (this.audio.showCurrentTime) {
                    // Hidden as INVISIBLE, so the text keeps its layout space.
                    this.audio.timeCurrentView.setVisibility(View.VISIBLE);
               } else {
                    this.audio.timeCurrentView.setVisibility(View.INVISIBLE);
               }
               // Flipped on each run, so two runs bring the text back to where it started.
               this.audio.showCurrentTime = !this.audio.showCurrentTime;
          }
     }
}
