/*
 * Seeks the audio service when the user drags the seek bar and updates the elapsed-time label to
 * match. Changes made by code, such as the progress updater's setProgress, arrive with fromUser
 * false and are ignored.
 */
package fr.evdaro.sourateyassen;

import android.widget.SeekBar;

final class Audio23809_SeekBarListener
    implements android.widget.SeekBar.OnSeekBarChangeListener
{

    public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser)
    {
        if(fromUser && activity.audioService != null)
        {
            // The label follows the thumb even when this playlist is not the one playing.
            if(activity.isPlayingPlaylist())
            {
                activity.audioService.seekTo(i);
            }
            activity.setCurrentTime(TimeFormatter.format(i));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }

    final Audio23809 activity;

    Audio23809_SeekBarListener(Audio23809 audio)
    {
        activity = audio;
    }
}
