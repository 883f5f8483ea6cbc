package fr.evdaro.sourateyassen;

import android.widget.Toast;

/**
 * Closes the waiting dialog and tells the user the track info could not be loaded.
 */
final class TrackInfoErrorRunnable2 implements Runnable {
  final Audio23804 activity;

  TrackInfoErrorRunnable2(final Audio23804 theActivity) {
    activity = theActivity;
  }

  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity,
                   R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG).show();
  }
}
