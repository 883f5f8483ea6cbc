/*
 * Makes the current-time view blink. Each run applies showCurrentTime and then inverts it, so
 * successive runs alternate visible and invisible. With no view, nothing changes, not even the
 * flag.
 */
package fr.evdaro.sourateyassen;

import android.view.View;

/**
 * Runnable that toggles the visibility of the timeCurrentView to make it blink.
 * 
 */
final class Audio23808_BlinkRunnable implements Runnable {

    final Audio23808 activity;

    Audio23808_BlinkRunnable(Audio23808 audioactivity) {
        activity = audioactivity;
    }

    @Override
    public final void run() {
        if (activity.timeCurrentView != null) {
            if (activity.showCurrentTime)
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            else
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            activity.showCurrentTime = !activity.showCurrentTime;
        }
    }
}
