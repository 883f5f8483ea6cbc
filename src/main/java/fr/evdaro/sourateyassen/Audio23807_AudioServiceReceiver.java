/*
 * Updates the Audio23807 screen from playback-service broadcasts, but only while isPlayingHere()
 * is true; otherwise every intent is ignored. A state change is parsed into a PlaybackState,
 * drives the seek bar, current-time text, play/pause buttons, blinking and track title, and then
 * refreshes the list adapter. Position broadcasts move the seek bar and time. Now-playing text
 * sets the title, and error broadcasts show their message as the title.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio23807_AudioServiceReceiver
		extends BroadcastReceiver {
	final Audio23807 activity;

	public Audio23807_AudioServiceReceiver(
			Audio23807 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		boolean playing = activity.isPlayingHere();
		if (playing) {
			if ("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("fr.evdaro.sourateyassen.extra.STATE");
				intent.getIntExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
				PlaybackState playerState = null;
				if (state != null) {
					try {
						// valueOf throws for a name that is not a PlaybackState constant; that
						// case and a missing extra both end in null and return early, so the
						// adapter is not refreshed.
						playerState = PlaybackState.valueOf(state);
					} catch (IllegalArgumentException e) {
						playerState = null;
					}
				}
				if (playerState == null) {
					return;
				}
				switch (playerState) {
				case Stopped:
					// The seek bar is looked up here if it is not yet cached, so a stop can still
					// reset it to 0.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");

					activity.updatePlayPauseButtons(false);
					// Stopping the blinker can leave the time hidden mid-blink, so it is forced
					// visible afterwards.
					if ((activity.blinker != null)
							&& (activity.timeCurrentView != null)) {
						activity.blinker.stopBlinking();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The title is cleared only when it does not already show the no-track
					// placeholder, which is kept as is.
					if ((activity.statusText != null)
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					if ((activity.blinker != null)
							&& (activity.timeCurrentView != null)) {
						activity.blinker.stopBlinking();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;
				case Playing:
					activity.updatePlaybackProgress();
					activity.updatePlayPauseButtons(true);
					if ((activity.blinker != null)
							&& (activity.timeCurrentView != null)) {
						activity.blinker.stopBlinking();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					// Paused only starts blinking; the blink continues until a Stopped, Preparing
					// or Playing state stops it.
					if (activity.blinker != null) {
						activity.blinker.startBlinking();
					}
					break;
				default:
					break;
				}
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped when no seek bar is cached; unlike Stopped, no
				// lookup is attempted here.
				if (activity.seekBar != null) {
					int newPos = intent.getIntExtra("fr.evdaro.sourateyassen.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(newPos);
					activity.setCurrentTime(TimeFormatter.format(newPos));
				}
			} else {
				if ("fr.evdaro.sourateyassen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("fr.evdaro.sourateyassen.extra.NOW_PLAYING_TEXT");
					// Missing or empty text falls back to no-track. Non-empty text is blanked
					// while the service is stopped, unless the title already shows no-track. For
					// example, with the service Stopped and the title showing a track name,
					// incoming text "X" becomes "".
					if ((text == null)
							|| (text.length() == 0)) {
						text = activity.getString(R.string.no_track);
					} else {
						if (activity.audioService != null) {
							if ((activity.audioService.getState() == PlaybackState.Stopped)) {
								if (activity.statusText != null) {
									if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
										text = "";
									}
								}
							}
						}
					}
					activity.setTrackTitle(text);
				} else if ("fr.evdaro.sourateyassen.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("fr.evdaro.sourateyassen.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("fr.evdaro.sourateyassen.extra.ERROR_MESSAGE");
					if (message != null) {
						activity.setTrackTitle(message);
					}
				}
			}
		}
	}
}
