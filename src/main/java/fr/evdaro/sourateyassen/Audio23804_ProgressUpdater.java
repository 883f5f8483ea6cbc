/*
 * Copies the service's playback position into the seek bar and the time label. It then reposts
 * itself on the seek bar every second while the service is playing, so polling ends on the first
 * run after playback stops.
 */
package fr.evdaro.sourateyassen;

final class Audio23804_ProgressUpdater implements Runnable {

  final Audio23804 activity;

  Audio23804_ProgressUpdater(final Audio23804 theActivity) {
    activity = theActivity;
  }

  public final void run() {
    if (activity.audioService != null) {
      if (activity.seekBar != null) {
        int progress = activity.audioService.getCurrentPosition();

        // A position of -1 is still passed to the seek bar, but the label shows 0:00.
        if (progress != -1) {
          activity.seekBar.setProgress(progress);
          Audio23804.showCurrentTime(activity, Audio23804.formatTime(progress));
        } else {
          activity.seekBar.setProgress(progress);
          Audio23804.showCurrentTime(activity, "0:00");
        }

        if (activity.audioService.isPlaying()) {
          activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
        }
      }
    }
  }
}
