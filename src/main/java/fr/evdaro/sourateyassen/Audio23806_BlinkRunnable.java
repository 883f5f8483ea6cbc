package fr.evdaro.sourateyassen;

import android.view.View;

/**
 * One run sets only one visibility, so blinking needs it posted again and again. It touches a
 * view, so it must run on the UI thread.
 */
final class Audio23806_BlinkRunnable implements Runnable {

        final Audio23806 audioActivity;

        Audio23806_BlinkRunnable(Audio23806 audioActivity) {
                this.audioActivity = audioActivity;
        }

        /**
         * Each run applies the current flag to timeCurrentView and then flips it, so successive runs
         * alternate. Nothing happens while timeCurrentView is null.
         */
        public final void run() {
                if(audioActivity.timeCurrentView != null) {
                            if (audioActivity.showCurrentTime) {
                                    audioActivity.timeCurrentView.setVisibility(View.VISIBLE);
                            } else {
                                    audioActivity.timeCurrentView.setVisibility(View.INVISIBLE);
                            }

                            audioActivity.showCurrentTime = ! audioActivity.showCurrentTime;
                }
        }
}
