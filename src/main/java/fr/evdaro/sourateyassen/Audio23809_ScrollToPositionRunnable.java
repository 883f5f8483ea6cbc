package fr.evdaro.sourateyassen;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll offset of the info dialog; horizontal is always 0.
 */
final class Audio23809_ScrollToPositionRunnable
    implements Runnable
{

    public final void run()
    {
        // trackInfoScrollY is read when the runnable runs, not when it is created.
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }

    final Audio23809 audio;
    final ScrollView scrollView;

    Audio23809_ScrollToPositionRunnable(Audio23809 audio1, ScrollView scrollview)
    {
        audio = audio1;
        scrollView = scrollview;
    }
}
