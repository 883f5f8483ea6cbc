/*
 * Clears the activity's showingTrackInfo flag when any button of the attached dialog is clicked;
 * the button index is ignored.
 */
package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

final class Audio23804_TrackInfoOkListener implements DialogInterface.OnClickListener {
  final Audio23804 activity;

  Audio23804_TrackInfoOkListener(final Audio23804 theActivity) {
    activity = theActivity;
  }

  public final void onClick(final DialogInterface dialog,
                            final int which)
  {
    activity.showingTrackInfo = false;
  }
}
