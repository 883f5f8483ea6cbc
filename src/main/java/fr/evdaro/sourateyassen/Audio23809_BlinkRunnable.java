package fr.evdaro.sourateyassen;

import android.view.View;

/**
 * Each run flips the time view between visible (0) and invisible (4), making it blink when posted
 * over and over.
 */
final class Audio23809_BlinkRunnable
    implements Runnable
{

    public final void run()
    {
        // With no time view the phase is not flipped either, so blinking resumes from the same
        // phase once the view is set.
        if(activity.currentTimeView != null)
        {
            // The showCurrentTime field holds the blink phase and is inverted on each run.
            if(activity.showCurrentTime)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            activity.showCurrentTime = !activity.showCurrentTime;
        }
    }

    final Audio23809 activity;

    Audio23809_BlinkRunnable(Audio23809 audio)
    {
        activity = audio;
    }
}
