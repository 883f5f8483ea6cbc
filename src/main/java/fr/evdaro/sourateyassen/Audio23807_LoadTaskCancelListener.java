/*
 * When the dialog is cancelled, stops the running track-info task with interruption allowed,
 * forgets the task and its item, and removes dialog 3. With no task, it does nothing.
 */
package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

/**
 * Listener that cancels the info-loading task when the track-info dialog is
 * cancelled.
 * 
 */
final class Audio23807_LoadTaskCancelListener implements DialogInterface.OnCancelListener {

    final Audio23807 activity;

    Audio23807_LoadTaskCancelListener(Audio23807 audioactivity) {
        activity = audioactivity;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
        }
    }

}
