/*
 * Removes dialog 3 and shows a long toast saying that track info could not be loaded.
 * trackInfoTask and trackInfoItem are left as they are.
 */
package fr.evdaro.sourateyassen;

import android.widget.Toast;

final class Audio23808_TrackInfoErrorRunnable
    implements Runnable
{

    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio23808 activity;

    Audio23808_TrackInfoErrorRunnable(Audio23808 audio)
    {
        activity = audio;
    }
}
