/*
 * Refreshes the seek bar and the current-time label from the player position. It reposts itself
 * every second while the service is playing, so the loop ends once playback stops and must be
 * posted again to restart.
 */
package fr.evdaro.sourateyassen;

/**
 * Runnable that is used to periodically update the playback progress.
 * 
 */
final class Audio23808_ProgressUpdater implements Runnable {

    final Audio23808 activity;

    Audio23808_ProgressUpdater(Audio23808 audioactivity) {
        activity = audioactivity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int i = activity.audioService.getCurrentPosition();
                // A position of -1 is shown as 0:00 instead of a formatted time.
                if (i != -1) {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime(TimeFormatter.format(i));
                } else {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime("0:00");
                }
                if (activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.progressUpdater,
                            1000L);
            }
        }
    }
}
