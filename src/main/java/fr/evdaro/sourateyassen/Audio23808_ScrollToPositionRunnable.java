package fr.evdaro.sourateyassen;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll offset; horizontal is always reset to 0.
 */
final class Audio23808_ScrollToPositionRunnable
    implements Runnable
{

    public final void run()
    {
        // trackInfoScrollY is read when the task runs, not when it is created.
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }

    /**
     * Both fields are fixed at construction; scrollView is used unchecked, so it must be non-null
     * when run.
     */
    final Audio23808 audio;
    final ScrollView scrollView;

    Audio23808_ScrollToPositionRunnable(Audio23808 audio1, ScrollView scrollview)
    {
        audio = audio1;
        scrollView = scrollview;
    }
}
