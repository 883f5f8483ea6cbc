/*
 * Mirrors the audio service's playback broadcasts onto the activity's seek bar, time label, track
 * title, play/pause buttons and list. Nothing is done unless activity.isPlayingPlaylist() is true.
 * STATE_CHANGED is dispatched on the state name and then refreshes the list adapter.
 * POSITION_CHANGED moves the seek bar and the time label. NOW_PLAYING_TEXT_CHANGED and ERROR set
 * the title. The handlers read and write activity fields directly (seekBar, blinker,
 * timeCurrentView, statusText, audioService), and other helpers of the activity share these
 * fields.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio23806_AudioServiceReceiver extends BroadcastReceiver {
    final Audio23806 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Never reassigned, so the Stopped branch always passes false to updatePlayPauseButtons.
        boolean showPlaying = false;
        String action = intent.getAction();
        if (activity.isPlayingPlaylist()) {
            if ("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("fr.evdaro.sourateyassen.extra.STATE");
                int playerType = intent.getIntExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the STATE extra is
                // missing.
                switch (PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        // The blink runnable toggles timeCurrentView between VISIBLE and
                        // INVISIBLE. Forcing VISIBLE after stopping keeps the label from staying
                        // hidden if the last toggle left it invisible.
                        if ((activity.blinker != null) && (activity.timeCurrentView != null)) {
                            activity.blinker.stopBlinking();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // This is the only branch that looks the seek bar up again from the layout
                        // when the field is still null.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        activity.updatePlayPauseButtons(showPlaying);
                        if ((activity.blinker != null) && (activity.timeCurrentView != null)) {
                            activity.blinker.stopBlinking();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless statusText already equals the no_track
                        // string. A missing statusText leaves the title alone.
                        if ((activity.statusText != null) &&
                                (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        if ((activity.blinker != null) && (activity.timeCurrentView != null)) {
                            activity.blinker.stopBlinking();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The seek bar and time label keep their values while paused; only the buttons
                    // change and the time starts blinking.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        if (activity.blinker != null) {
                            activity.blinker.startBlinking();
                        }
                        break;
                    default:
                        break;
                }
                // Runs after every recognised state, so the list rows are redrawn with the new
                // state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // A missing position extra counts as 0, which resets the seek bar and shows
                    // the time formatted from 0.
                    int seekPosition = intent.getIntExtra("fr.evdaro.sourateyassen.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("fr.evdaro.sourateyassen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("fr.evdaro.sourateyassen.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. A non-empty text is
                // replaced by "" only when the service exists and is Stopped and statusText is
                // non-null and differs from no_track. For example, a stopped service with an old
                // title still showing gives an empty title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else {
                    if ((activity.audioService == null) ||
                            (activity.audioService.getState() != PlaybackState.Stopped)) {
                        ;
                    } else if (activity.statusText == null) {
                        ;
                    } else if (activity.statusText.equals(activity.getString(R.string.no_track))) {
                        ;
                    } else {
                        nowPlayingText = "";
                    }
                }
                activity.setTrackTitle(nowPlayingText);
            } else if ("fr.evdaro.sourateyassen.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here
            } else if ("fr.evdaro.sourateyassen.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String message = intent.getStringExtra("fr.evdaro.sourateyassen.extra.ERROR_MESSAGE");
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }

    public Audio23806_AudioServiceReceiver(final Audio23806 activity) {
        this.activity = activity;
    }
}
