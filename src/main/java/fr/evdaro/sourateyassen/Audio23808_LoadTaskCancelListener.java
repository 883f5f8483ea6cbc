/*
 * Cancels the activity's pending track-info task when its dialog is cancelled. It interrupts the
 * task, forgets the task and item, and removes dialog 3. When no task is set, nothing happens, and
 * dialog 3 is left as it is.
 */
package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

final class Audio23808_LoadTaskCancelListener
    implements DialogInterface.OnCancelListener
{

    public final void onCancel(DialogInterface dialoginterface)
    {
        if(activity.trackInfoTask != null)
        {
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
        }
    }

    final Audio23808 activity;

    Audio23808_LoadTaskCancelListener(Audio23808 audio)
    {
        activity = audio;
    }
}
