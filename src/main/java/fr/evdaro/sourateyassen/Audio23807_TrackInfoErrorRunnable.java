package fr.evdaro.sourateyassen;

import android.widget.Toast;

/**
 *         Runnable that reports that the track info could not be loaded.
 * 
 */
final class Audio23807_TrackInfoErrorRunnable implements Runnable {

    final Audio23807 activity;

    Audio23807_TrackInfoErrorRunnable(Audio23807 audioactivity) {
        activity = audioactivity;
    }

    /**
     * Removes a dialog and shows a toast, so it must run on a thread with a Looper, such as the UI
     * thread.
     */
    @Override
    public final void run() {
        // Closes the loading dialog before showing the long-duration toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
