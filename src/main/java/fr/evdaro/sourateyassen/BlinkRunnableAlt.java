package fr.evdaro.sourateyassen;

import android.view.View;

/**
 * Runnable that toggles the visibility of the timeCurrentView to make it blink.
 * 
 */
final class BlinkRunnableAlt implements Runnable {

    final Audio23808 activity;

    BlinkRunnableAlt(Audio23808 audioactivity) {
        activity = audioactivity;
    }

    @Override
    public final void run() {
        // Skipped until the view exists; each run flips the flag, so posts alternate visibility.
        if (activity.timeCurrentView != null) {
            if (activity.trackInfoEnabled)
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            else
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            activity.trackInfoEnabled = !activity.trackInfoEnabled;
        }
    }
}
