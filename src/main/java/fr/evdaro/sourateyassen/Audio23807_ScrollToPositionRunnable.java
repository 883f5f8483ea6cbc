package fr.evdaro.sourateyassen;

import android.widget.ScrollView;

/**
 * Runnable that scrolls the specified ScrollView to the Y position saved by the
 * activity.
 * 
 */
final class Audio23807_ScrollToPositionRunnable implements Runnable {

    final Audio23807 activity;
    final ScrollView scrollView;

    Audio23807_ScrollToPositionRunnable(Audio23807 audioactivity, ScrollView scrollview) {
        activity = audioactivity;
        scrollView = scrollview;
    }

    /**
     * trackInfoScrollY is read when the runnable runs, not when it is posted, so the latest saved
     * value applies.
     */
    @Override
    public final void run() {
        // Only the vertical offset is restored; x is always 0. Posting this waits for layout, so
        // the scroll range exists.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
