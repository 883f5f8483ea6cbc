/*
 * Scrolls the given ScrollView to x 0 and the activity's trackInfoScrollY, reading the offset when
 * it runs rather than when it is constructed.
 */
package fr.evdaro.sourateyassen;

import android.widget.ScrollView;

final class Audio23804_ScrollToPositionRunnable implements Runnable {
  final Audio23804 activity;
  
  final ScrollView scrollView;
  
  Audio23804_ScrollToPositionRunnable(final Audio23804 theActivity,
                  final ScrollView theScrollView)
  {
    activity = theActivity;
    scrollView = theScrollView;
  }

  public final void run() {
    scrollView.scrollTo(0, activity.trackInfoScrollY);
  }
}
