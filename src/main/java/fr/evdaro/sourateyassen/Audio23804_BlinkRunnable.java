/*
 * Toggles the current-time view between visible and invisible each time it runs, one blink step
 * per run, and showCurrentTime holds the phase for the next run.
 */
package fr.evdaro.sourateyassen;

import android.view.View;

final class Audio23804_BlinkRunnable implements Runnable {
  final Audio23804 activity;

  Audio23804_BlinkRunnable(final Audio23804 theActivity) {
    activity = theActivity;
  }

  public final void run()
  {
    if (activity.currentTimeView != null) {
      if (activity.showCurrentTime)
        activity.currentTimeView.setVisibility(View.VISIBLE);
      else
        activity.currentTimeView.setVisibility(View.INVISIBLE);

      activity.showCurrentTime = (!activity.showCurrentTime);
    }
  }      
}
