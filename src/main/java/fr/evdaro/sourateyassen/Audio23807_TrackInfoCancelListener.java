/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled, so a
 * cancel resets the flag just as a button click does.
 */
package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

/**
 * Listener that clears the showingTrackInfo variable on cancel.
 * 
 */
final class Audio23807_TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    final Audio23807 activity;

    Audio23807_TrackInfoCancelListener(Audio23807 audioactivity) {
        activity = audioactivity;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        activity.showingTrackInfo = false;
    }

}
