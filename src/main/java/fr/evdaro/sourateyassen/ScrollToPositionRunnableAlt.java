package fr.evdaro.sourateyassen;

import android.widget.ScrollView;

final class ScrollToPositionRunnableAlt implements Runnable {
     final Audio23801 audio;
     final ScrollView view;

     ScrollToPositionRunnableAlt(Audio23801 audio_, ScrollView view_) {
          this.audio = audio_;
          this.view = view_;
     }

     @Override
     public final void run() {
          // Restores the saved vertical scroll; the horizontal offset is always 0.
          this.view.scrollTo(0, this.audio.trackInfoScrollY);
     }
}
