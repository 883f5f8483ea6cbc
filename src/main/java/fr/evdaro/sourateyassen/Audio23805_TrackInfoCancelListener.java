/*
 * Clears the activity's showingTrackInfo flag when the attached dialog is cancelled.
 */
package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

final class Audio23805_TrackInfoCancelListener implements DialogInterface.OnCancelListener {
  final Audio23805 activity;

  Audio23805_TrackInfoCancelListener(final Audio23805 theActivity) {
    activity = theActivity;
  }

  public final void onCancel(final DialogInterface dialog) {
    activity.showingTrackInfo = false;
  }
}
