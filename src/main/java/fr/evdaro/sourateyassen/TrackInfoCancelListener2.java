package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

/**
 * Cancelling the info dialog clears the flag, so it is not treated as still showing.
 */
final class TrackInfoCancelListener2
    implements DialogInterface.OnCancelListener
{

    public final void onCancel(DialogInterface dialoginterface)
    {
        activity.showingTrackInfo = false;
    }

    final Audio23809 activity;

    TrackInfoCancelListener2(Audio23809 audio)
    {
        activity = audio;
    }
}
