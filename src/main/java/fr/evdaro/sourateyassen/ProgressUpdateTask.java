package fr.evdaro.sourateyassen;

/**
 * Moves the seek bar and time label to the player's position and posts itself again every second
 * while playing.
 */
final class ProgressUpdateTask
    implements Runnable
{

    public final void run()
    {
        if(activity.audioService != null)
        {
            if(activity.seekBar != null)
            {
                int i = activity.audioService.getPosition();
                // A position of -1 is shown as "0:00" and not formatted.
                if(i != -1)
                {
                    activity.seekBar.setProgress(i);
                    activity.access$5600(activity, activity.access$3000(i));
                } else
                {
                    activity.seekBar.setProgress(i);
                    activity.access$5600(activity, "0:00");
                }
                // Once playback stops, no further update is posted, so the loop ends by itself.
                if(activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
            } else
            {
                // With no seek bar there is nothing to update here, and no new update is posted.
                activity.access$3900();
            }
        }
    }

    final Audio23809 activity;

    ProgressUpdateTask(Audio23809 audio)
    {
        activity = audio;
    }
}
