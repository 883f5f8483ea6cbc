/*
 * Cancels the pending track-info load when its progress dialog is cancelled: the task is
 * interrupted, the task and item references are cleared and dialog 3 is removed. Nothing happens
 * if no task is pending.
 */
package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

final class Audio23809_LoadTaskCancelListener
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

    final Audio23809 activity;

    Audio23809_LoadTaskCancelListener(Audio23809 audio)
    {
        activity = audio;
    }
}
