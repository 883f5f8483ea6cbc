/*
 * Copies the service's current position into the seek bar and the time text. While the service is
 * playing, it reposts itself on the seek bar one second later, so the display advances every
 * second until playback stops. Nothing runs, and nothing is reposted, without a service or a seek
 * bar.
 */
package fr.evdaro.sourateyassen;

final class Audio23805_ProgressUpdater implements Runnable {

  final Audio23805 activity;

  Audio23805_ProgressUpdater(final Audio23805 theActivity) {
    activity = theActivity;
  }

  public final void run() {
    if (activity.audioService != null) {
      if (activity.seekBar != null) {
        int progress = activity.audioService.getCurrentPosition();

        // A position of -1 shows 0:00, while the bar still receives -1.
        if (progress != -1) {
          activity.seekBar.setProgress(progress);
          activity.setCurrentTime(TimeFormatter.format(progress));
        } else {
          activity.seekBar.setProgress(progress);
          activity.setCurrentTime("0:00");
        }

        if (activity.audioService.isPlaying()) {
          activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
        }
      }
    }
  }
}
