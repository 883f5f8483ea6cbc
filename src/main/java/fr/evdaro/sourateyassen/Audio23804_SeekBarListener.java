/*
 * Handles user drags on the seek bar. While a service is bound, the time label follows the thumb,
 * but the service only seeks when it is playing this activity's playlist.
 */
package fr.evdaro.sourateyassen;

import android.widget.SeekBar;

final class Audio23804_SeekBarListener implements SeekBar.OnSeekBarChangeListener {
  final Audio23804 activity;
  
  Audio23804_SeekBarListener(final Audio23804 theActivity) {
    activity = theActivity;
  }

  public final void onProgressChanged(final SeekBar seekBar,
                                      final int progress,
                                      final boolean fromUser)
  {
    // setProgress calls from playback updates arrive with fromUser false and are ignored.
    if (fromUser) {
      if (activity.audioService != null) {
        if (activity.isPlaylistActive()) activity.audioService.seekTo(progress);
        Audio23804.showCurrentTime(activity, Audio23804.formatTime(progress));
      }
    }
  }

  public final void onStartTrackingTouch(final SeekBar seekBar) {
  }

  public final void onStopTrackingTouch(final SeekBar seekBar) {
  }
}
