/*
 * Clears the activity's showingTrackInfo flag when a button of its dialog is clicked; the button
 * index j is ignored, so every button resets it.
 */
package fr.evdaro.sourateyassen;

import android.content.DialogInterface;

/**
 * Listener that clears the showingTrackInfo variable on click.
 * 
 */
final class Audio23807_TrackInfoOkListener implements DialogInterface.OnClickListener {

    final Audio23807 activity;

    Audio23807_TrackInfoOkListener(Audio23807 audioactivity) {
        activity = audioactivity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int j) {
        activity.showingTrackInfo = false;
    }
}
