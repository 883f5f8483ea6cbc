package fr.evdaro.sourateyassen;

/**
 *         Runnable that is used to periodically update the playback progress.
 * 
 */
final class ProgressUpdateRunnable3 implements Runnable {
    final Audio23807 activity;

    ProgressUpdateRunnable3(Audio23807 audioactivity) {
        activity = audioactivity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            // With no seek bar, the other branch runs instead of rescheduling.
            if (activity.seekBar != null) {
                int i = activity.audioService.getPosition();
                // Position -1 means unknown. The bar still receives -1, but the label shows
                // "0:00".
                if (i != -1) {
                    activity.seekBar.setProgress(i);
                    Audio23807.setTimeCurrentText(activity, Audio23807
                            .access$3000(i));
                } else {
                    activity.seekBar.setProgress(i);
                    Audio23807.setTimeCurrentText(activity, "0:00");
                }
                // Reschedules itself once a second only while playing, so the loop stops on pause
                // or stop.
                if (activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
            } else {
                Audio23807.access$3900();
            }
        }
    }
}
