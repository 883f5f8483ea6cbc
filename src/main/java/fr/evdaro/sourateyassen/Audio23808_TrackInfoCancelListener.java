/*
 * Clears showingTrackInfo when its dialog is cancelled, matching what the OK listener does on a
 * click.
 */
package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

final class Audio23808_TrackInfoCancelListener
    implements DialogInterface.OnCancelListener
{

    public final void onCancel(DialogInterface dialoginterface)
    {
        activity.showingTrackInfo = false;
    }

    final Audio23808 activity;

    Audio23808_TrackInfoCancelListener(Audio23808 audio)
    {
        activity = audio;
    }
}
