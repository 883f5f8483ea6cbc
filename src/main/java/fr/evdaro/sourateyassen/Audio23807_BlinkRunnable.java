/*
 * Each run applies showCurrentTime to timeCurrentView and then inverts the flag, so the next run
 * shows the opposite state.
 */
package fr.evdaro.sourateyassen;

import android.view.View;

/**
 * Runnable that toggles the visibility of the timeCurrentView to make it blink.
 * 
 */
final class Audio23807_BlinkRunnable implements Runnable {

    final Audio23807 activity;

    Audio23807_BlinkRunnable(Audio23807 audioactivity) {
        activity = audioactivity;
    }

    @Override
    public final void run() {
        if (activity.timeCurrentView != null) {
            if (activity.showCurrentTime)
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            else
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            // The flag flips only when the view exists, so a missing view leaves the blink phase
            // unchanged.
            activity.showCurrentTime = !activity.showCurrentTime;
        }
    }

}
