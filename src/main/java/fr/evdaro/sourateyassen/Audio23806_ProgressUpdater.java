/*
 * Copies the service's current position into the seek bar and time label. While the service is
 * playing, it reposts activity.progressUpdater on the seek bar one second later, so updates keep
 * coming each second until playback stops or the service or seek bar is gone.
 */
package fr.evdaro.sourateyassen;

final class Audio23806_ProgressUpdater implements Runnable {

        final Audio23806 audioActivity;

        Audio23806_ProgressUpdater(Audio23806 audioActivity) {
                super();
                this.audioActivity = audioActivity;
        }

        public final void run() {
                if (audioActivity.audioService == null) {
                        return;
                }
                
                if (audioActivity.seekBar != null) {
                        int pos = audioActivity.audioService.getCurrentPosition();
                        // A position of -1 is still passed to the seek bar, but the label shows
                        // 0:00 instead of a formatted time.
                        if (pos != -1) {
                        	audioActivity.seekBar.setProgress(pos);
                        	audioActivity.setCurrentTime(TimeFormatter.format(pos));
                        } else {
                        	audioActivity.seekBar.setProgress(pos);
                        	audioActivity.setCurrentTime("0:00");
                        }
                        // Reschedule every second while playing
                        if (audioActivity.audioService.isPlaying()) {
                                audioActivity.seekBar.postDelayed(audioActivity.progressUpdater, 1000L);
                        }
                }
        }
}
