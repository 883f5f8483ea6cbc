package fr.evdaro.sourateyassen;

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
          boolean z = false;
          if (this.audio.timeCurrentView != null) {
               if (this.audio.pendingStart) {
                    // 0 is VISIBLE and 4 is INVISIBLE, so the text keeps its layout space while
                    // hidden.
                    this.audio.timeCurrentView.setVisibility(0);
               } else {
                    this.audio.timeCurrentView.setVisibility(4);
               }
               if (!this.audio.pendingStart) {
                    z = true;
               }
               this.audio.pendingStart = z;
          }
     }
}
