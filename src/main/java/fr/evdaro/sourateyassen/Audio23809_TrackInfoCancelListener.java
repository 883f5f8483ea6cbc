/*
 * Clears the activity's showingTrackInfo flag when the info dialog is cancelled, as the OK
 * listener does when the dialog is confirmed.
 */
package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

final class Audio23809_TrackInfoCancelListener
    implements DialogInterface.OnCancelListener
{

    public final void onCancel(DialogInterface dialoginterface)
    {
        activity.showingTrackInfo = false;
    }

    final Audio23809 activity;

    Audio23809_TrackInfoCancelListener(Audio23809 audio)
    {
        activity = audio;
    }
}
