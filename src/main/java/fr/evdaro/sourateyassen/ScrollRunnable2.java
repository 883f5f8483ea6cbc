package fr.evdaro.sourateyassen;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll position of the track info view.
 */
final class ScrollRunnable2 implements Runnable {
  final Audio23804 activity;
  
  final ScrollView scrollView;
  
  ScrollRunnable2(final Audio23804 theActivity,
                  final ScrollView theScrollView)
  {
    activity = theActivity;
    scrollView = theScrollView;
  }

  public final void run() {
    scrollView.scrollTo(0, activity.trackInfoScrollY);
  }
}
