package fr.evdaro.sourateyassen;

/**
 * Each run flips the time view between visible (0) and invisible (4), making it blink when posted
 * over and over.
 */
final class Audio23809_BlinkRunnable
    implements Runnable
{

    public final void run()
    {
        if(activity.currentTimeView != null)
        {
            // The finishing field holds the blink phase and is inverted on each run.
            if(activity.finishing)
                activity.currentTimeView.setVisibility(0);
            else
                activity.currentTimeView.setVisibility(4);
            boolean flag;
            if(!activity.finishing)
                flag = true;
            else
                flag = false;
            activity.finishing = flag;
        }
    }

    final Audio23809 activity;

    Audio23809_BlinkRunnable(Audio23809 audio)
    {
        activity = audio;
    }
}
