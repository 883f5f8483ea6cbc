/*
 * Refreshes the seek bar and the elapsed-time label from the audio service's position. It reposts
 * itself every second while the service is playing, so the loop stops on its own once playback
 * ends.
 */
package fr.evdaro.sourateyassen;

final class Audio23809_ProgressUpdater
    implements Runnable
{

    public final void run()
    {
        if(activity.audioService != null)
        {
            if(activity.seekBar != null)
            {
                int i = activity.audioService.getCurrentPosition();
                // A position of -1 is still passed to the bar, but the label shows 0:00.
                if(i != -1)
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime(TimeFormatter.format(i));
                } else
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime("0:00");
                }
                if(activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
            }
        }
    }

    final Audio23809 activity;

    Audio23809_ProgressUpdater(Audio23809 audio)
    {
        activity = audio;
    }
}
