package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

/**
 * Cancels the running metadata task when the waiting dialog is cancelled.
 */
final class Audio23805_LoadTaskCancelListener implements DialogInterface.OnCancelListener {
  final Audio23805 activity;

  Audio23805_LoadTaskCancelListener(final Audio23805 theActivity) {
    activity = theActivity;
  }

  public final void onCancel(final DialogInterface dialog) {
    // With no task running, cancelling does nothing.
    if (activity.infoTask != null) {
      activity.infoTask.cancel(true);
      activity.infoTask = null;
      activity.pendingInfoItem = null;
      activity.removeDialog(3);
    }
  }
}
