/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string when a
 * track-info load fails.
 */
package fr.evdaro.sourateyassen;

import android.widget.Toast;

final class Audio23805_TrackInfoErrorRunnable implements Runnable {
  final Audio23805 activity;

  Audio23805_TrackInfoErrorRunnable(final Audio23805 theActivity) {
    activity = theActivity;
  }

  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity,
                   R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG).show();
  }
}
