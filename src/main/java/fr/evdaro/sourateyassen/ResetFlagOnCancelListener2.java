package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

/**
 * Clears the showing flag when the track info dialog is cancelled.
 */
final class ResetFlagOnCancelListener2 implements DialogInterface.OnCancelListener {
  final Audio23804 activity;

  ResetFlagOnCancelListener2(final Audio23804 theActivity) {
    activity = theActivity;
  }

  public final void onCancel(final DialogInterface dialog) {
    activity.showingTrackInfo = false;
  }
}
