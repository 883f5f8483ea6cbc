package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

/**
 * Any button press on the info dialog clears the flag, whichever button it was.
 */
final class DismissClickListener
    implements DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.showingTrackInfo = false;
    }

    final Audio23808 activity;

    DismissClickListener(Audio23808 audio)
    {
        activity = audio;
    }
}
