/*
 * Handles seek-bar changes. Only changes made by the user act, and only while a player service is
 * present. The service seeks only when it is playing this activity's playlist, but the time label
 * follows the thumb either way. Touch start and stop do nothing.
 */
package fr.evdaro.sourateyassen;

import android.widget.SeekBar;

final class Audio23808_SeekBarListener
    implements android.widget.SeekBar.OnSeekBarChangeListener
{

    public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser)
    {
        if(fromUser && activity.audioService != null)
        {
            if(activity.isPlayingThisPlaylist())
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

    final Audio23808 activity;

    Audio23808_SeekBarListener(Audio23808 audio)
    {
        activity = audio;
    }
}
