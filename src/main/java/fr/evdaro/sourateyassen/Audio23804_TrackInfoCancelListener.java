/*
 * Clears the activity's showingTrackInfo flag when the attached dialog is cancelled.
 */
package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

final class Audio23804_TrackInfoCancelListener implements DialogInterface.OnCancelListener {
  final Audio23804 activity;

  Audio23804_TrackInfoCancelListener(final Audio23804 theActivity) {
    activity = theActivity;
  }

  public final void onCancel(final DialogInterface dialog) {
    activity.showingTrackInfo = false;
  }
}
