/*
 * Acts only on user drags and ignores programmatic setProgress calls, so progress updates never
 * trigger a seek back into the service. A drag seeks the service only when it plays this
 * activity's playlist, and in either case updates the time text.
 */
package fr.evdaro.sourateyassen;

import android.widget.SeekBar;

/**
 *         SeekBar listener that detects user-initiated seek bar changes and sends
 *         seek commands to the audio service.
 * 
 */
final class Audio23807_SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final Audio23807 activity;

    Audio23807_SeekBarListener(Audio23807 audioactivity) {
        activity = audioactivity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingHere())
                activity.audioService.seekTo(i);
            activity.setCurrentTime(TimeFormatter.format(i));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
    }

}
