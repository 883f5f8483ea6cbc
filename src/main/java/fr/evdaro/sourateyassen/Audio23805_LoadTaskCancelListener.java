/*
 * On cancel of the attached dialog, cancels the track-info task with cancel(true), drops the task
 * and its item, and removes dialog 3. With no task, nothing happens.
 */
package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

final class Audio23805_LoadTaskCancelListener implements DialogInterface.OnCancelListener {
  final Audio23805 activity;

  Audio23805_LoadTaskCancelListener(final Audio23805 theActivity) {
    activity = theActivity;
  }

  public final void onCancel(final DialogInterface dialog) {
    if (activity.trackInfoTask != null) {
      activity.trackInfoTask.cancel(true);
      activity.trackInfoTask = null;
      activity.trackInfoItem = null;
      activity.removeDialog(3);
    }
  }
}
