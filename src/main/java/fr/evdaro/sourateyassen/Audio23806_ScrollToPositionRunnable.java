/*
 * When run, scrolls the given ScrollView to x 0 and the activity's saved trackInfoScrollY.
 */
package fr.evdaro.sourateyassen;

import android.widget.ScrollView;

final class Audio23806_ScrollToPositionRunnable implements Runnable {
     final Audio23806 audio;
     final ScrollView view;

     Audio23806_ScrollToPositionRunnable(Audio23806 audio_, ScrollView view_) {
          this.audio = audio_;
          this.view = view_;
     }

     @Override
     public final void run() {
          this.view.scrollTo(0, this.audio.trackInfoScrollY);
     }
}
