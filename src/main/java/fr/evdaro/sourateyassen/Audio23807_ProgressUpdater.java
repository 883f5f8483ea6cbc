/*
 * Refreshes the seek bar and current-time text from the service position. It reposts itself every
 * second through the seek bar while the service is playing, so the loop ends on its own once
 * playback stops or pauses.
 */
package fr.evdaro.sourateyassen;

/**
 *         Runnable that is used to periodically update the playback progress.
 * 
 */
final class Audio23807_ProgressUpdater implements Runnable {
    final Audio23807 activity;

    Audio23807_ProgressUpdater(Audio23807 audioactivity) {
        activity = audioactivity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            // With no seek bar, nothing is updated or rescheduled.
            if (activity.seekBar != null) {
                int i = activity.audioService.getCurrentPosition();
                // A position of -1 is still passed to the seek bar, but the text shows 0:00 rather
                // than a formatted -1.
                if (i != -1) {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime(TimeFormatter.format(i));
                } else {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime("0:00");
                }
                if (activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
            }
        }
    }
}
