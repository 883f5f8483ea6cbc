package fr.evdaro.sourateyassen;

final class ProgressUpdater implements Runnable {

        final Audio23800 audioActivity;

        ProgressUpdater(Audio23800 audioActivity) {
                super();
                this.audioActivity = audioActivity;
        }

        public final void run() {
                // Without a service there is no position to read, and no further update is posted.
                if (audioActivity.audioService == null) {
                        return;
                }
                
                if (audioActivity.progressBar != null) {
                        int pos = audioActivity.audioService.getCurrentPosition();
                        // A position of -1 shows "0:00" instead of a formatted time.
                        if (pos != -1) {
                        	audioActivity.progressBar.setProgress(pos);
                        	Audio23800.setTimeText(audioActivity, Audio23800.formatTime(pos));
                        } else {
                        	audioActivity.progressBar.setProgress(pos);
                        	Audio23800.setTimeText(audioActivity, "0:00");
                        }
                        // Reschedule every second while playing
                        if (audioActivity.audioService.isPlaying()) {
                                audioActivity.progressBar.postDelayed(audioActivity.progressUpdater, 1000L);
                        }
                } else {
                        // Without a progress bar, the state is refreshed instead, and no further
                        // update is posted.
                        Audio23800.refreshState();
                }
        }
}
