/*
 * Clears the activity's showingTrackInfo flag when the info dialog's button is pressed; the button
 * index is ignored.
 */
package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

final class Audio23809_TrackInfoOkListener
    implements DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.showingTrackInfo = false;
    }

    final Audio23809 activity;

    Audio23809_TrackInfoOkListener(Audio23809 audio)
    {
        activity = audio;
    }
}
