/*
 * Toggles the current-time view once per run, using showCurrentTime as the visibility to apply and
 * then flipping it, so repeated runs make the view blink. With no view, nothing changes, including
 * the flag.
 */
package fr.evdaro.sourateyassen;

import android.view.View;

final class Audio23805_BlinkRunnable implements Runnable {
  final Audio23805 activity;

  Audio23805_BlinkRunnable(final Audio23805 theActivity) {
    activity = theActivity;
  }

  public final void run()
  {
    if (activity.timeCurrent != null) {
      if (activity.showCurrentTime)
        activity.timeCurrent.setVisibility(View.VISIBLE);
      else
        activity.timeCurrent.setVisibility(View.INVISIBLE);

      activity.showCurrentTime = (!activity.showCurrentTime);
    }
  }      
}
