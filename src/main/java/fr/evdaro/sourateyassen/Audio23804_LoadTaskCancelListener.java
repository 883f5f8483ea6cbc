/*
 * When the loading dialog is cancelled, interrupts the running track-info task, clears the task
 * and the pending track, and closes dialog 3. Nothing happens if no task is set.
 */
package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

final class Audio23804_LoadTaskCancelListener implements DialogInterface.OnCancelListener {
  final Audio23804 activity;

  Audio23804_LoadTaskCancelListener(final Audio23804 theActivity) {
    activity = theActivity;
  }

  public final void onCancel(final DialogInterface dialog) {
    if (activity.trackInfoTask != null) {
      activity.trackInfoTask.cancel(true);       
      Audio23804.clearMetadataTask(activity);
      Audio23804.clearPendingTrack(activity);
      activity.removeDialog(3);
    }
  }
}
