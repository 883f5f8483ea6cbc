/*
 * Clears showingTrackInfo on any button click of its dialog; the button index is ignored.
 */
package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

final class Audio23808_TrackInfoOkListener
    implements DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.showingTrackInfo = false;
    }

    final Audio23808 activity;

    Audio23808_TrackInfoOkListener(Audio23808 audio)
    {
        activity = audio;
    }
}
