package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

/**
 * Clears the showing flag when the track info dialog is cancelled.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
  final Audio23805 activity;

  TrackInfoCancelListener(final Audio23805 theActivity) {
    activity = theActivity;
  }

  public final void onCancel(final DialogInterface dialog) {
    activity.showingTrackInfo = false;
  }
}
