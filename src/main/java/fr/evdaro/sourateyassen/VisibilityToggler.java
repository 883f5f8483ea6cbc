package fr.evdaro.sourateyassen;

import android.view.View;

final class VisibilityToggler implements Runnable {

        final Audio23800 audioActivity;

        VisibilityToggler(Audio23800 audioActivity) {
                this.audioActivity = audioActivity;
        }

        /**
         * Each run applies the current flag to blinkingView and then flips it, so successive runs
         * alternate. Nothing happens while blinkingView is null.
         */
        public final void run() {
                if(audioActivity.blinkingView != null) {
                            if (audioActivity.blinkVisible) {
                                    audioActivity.blinkingView.setVisibility(View.VISIBLE);
                            } else {
                                    audioActivity.blinkingView.setVisibility(View.INVISIBLE);
                            }

                            audioActivity.blinkVisible = ! audioActivity.blinkVisible;
                }
        }
}
