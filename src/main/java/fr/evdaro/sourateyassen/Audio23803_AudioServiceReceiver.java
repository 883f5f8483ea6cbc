/*
 * Updates the Audio23803 screen from AudioService broadcasts: state changes drive the play/pause
 * buttons, time blinking, seek bar and title, position updates move the seek bar and time text,
 * now-playing text sets the title, and errors show their message as the title.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio23803_AudioServiceReceiver extends BroadcastReceiver {
	final Audio23803 activity;

	public Audio23803_AudioServiceReceiver(Audio23803 theActivity) {
		activity = theActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Every broadcast is ignored unless isServicePlayingPlaylist() reports true.
		if (activity.isServicePlayingPlaylist()) {
			if ("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED".equals(action)) {
				String strState = intent
						.getStringExtra("fr.evdaro.sourateyassen.extra.STATE");
				int type = intent.getIntExtra(
						"fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
				// valueOf throws NullPointerException if the STATE extra is missing and
				// IllegalArgumentException if it is not a PlaybackState name.
				PlaybackState state = PlaybackState.valueOf(strState);
				switch (state) {
				case Playing: {
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					if (activity.blinker != null
							&& activity.currentTimeView != null) {
						activity.blinker.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				}
				case Paused: {
					activity.updatePlayPauseButtons(false);
					if (activity.blinker != null) {
						activity.blinker.startBlinking();
					}
					break;
				}
				// Preparing shows the service's now-playing text as the title and resets the
				// position display to 0 and 0:00.
				case Preparing: {
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					if (activity.blinker != null
							&& activity.currentTimeView != null) {
						activity.blinker.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;
				}
				case Stopped: {
					// The seek bar is looked up here if not yet cached, so the reset still works
					// when no other code has set it.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity
								.findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					activity.updatePlayPauseButtons(false);
					// The blinking is also stopped on Stopped, as on Playing and Preparing.
					if (activity.blinker != null
							&& activity.currentTimeView != null) {
						activity.blinker.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is cleared only when it is not the no-track placeholder, so that
					// placeholder stays on screen.
					if (activity.statusText != null
							&& !activity.statusText.equals(activity
									.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				}
				default:
					break;
				}
				// After any state change the list adapter is told its data changed, so the rows
				// are redrawn.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while the seek bar is null; a SEEK_POSITION of
				// 75000 sets progress 75000 and the time text to TimeFormatter.format(75000).
				if (activity.seekBar != null) {
					int pos = intent
							.getIntExtra(
									"fr.evdaro.sourateyassen.extra.SEEK_POSITION",
									0);
					activity.seekBar.setProgress(pos);
					String formatted = TimeFormatter.format(pos);
					activity.setCurrentTime(formatted);
				}
			} else if ("fr.evdaro.sourateyassen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("fr.evdaro.sourateyassen.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows the no-track placeholder; non-empty text is blanked
				// when the service is stopped and the title is not already the placeholder,
				// matching the Stopped case.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				} else {
					AudioService audioService = activity.audioService;
					if (audioService != null
							&& audioService.getState() == PlaybackState.Stopped
							&& activity.statusText != null
							&& !activity.statusText.equals(activity
									.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				activity.setTrackTitle(nowPlayingText);
			} else if (!"fr.evdaro.sourateyassen.broadcast.TRACK_CHANGED".equals(action)
					&& "fr.evdaro.sourateyassen.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches this branch; a missing ERROR_MESSAGE extra leaves the title
				// unchanged.
				String errorMessage = intent
						.getStringExtra("fr.evdaro.sourateyassen.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
