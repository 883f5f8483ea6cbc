/*
 * Updates the player screen from the audio service's broadcasts: play and pause buttons, seek bar,
 * time text, blinking and title. Every action is ignored unless the service is playing this
 * screen's playlist. A state change sets the widgets for the new playback state and then redraws
 * the list. Position, now-playing text and error broadcasts each update a single widget.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Handle intents sent by audio service.
 */
public class Audio23801_AudioServiceReceiver extends BroadcastReceiver {
	
	final Audio23801 activity;

	public Audio23801_AudioServiceReceiver(Audio23801 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		// This keeps broadcasts about a playlist from another screen off this screen's widgets.
		if (activity.isServicePlayingPlaylist()) {
			if ("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("fr.evdaro.sourateyassen.extra.STATE");
				intent.getIntExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for an unknown state name and
				// NullPointerException when the STATE extra is missing.
				switch (PlaybackState.valueOf(state)) {
				// A new track is being prepared, so the title, the buttons and the zeroed time are
				// shown before any progress arrives.
				case Preparing: {
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						// Blinking may have left the time text invisible, so it is forced visible
						// once blinking stops.
						if ((activity.blinker != null) && (activity.timeCurrentView != null)) {
							activity.blinker.stopBlinking();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						// The seek bar is looked up here if it has not been found yet, so that it
						// can still be reset to zero.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						activity.updatePlayPauseButtons(false);
						if ((activity.blinker != null) && (activity.timeCurrentView != null)) {
							activity.blinker.stopBlinking();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked only when it is not already the no-track text. For
						// example, a track name becomes "", while the no-track text stays as it
						// is.
						if ((activity.statusText != null) && (!(activity.statusText.equals(activity.getString(R.string.no_track))))) {
							activity.setTrackTitle("");
						}
						break;
					}
					case Playing: {
						// updateSeekBar starts repeated calls to the progressUpdater,
						// but it also updates the UI only when music is not stopped
						activity.updateSeekBar();

						activity.updatePlayPauseButtons(true);
						if ((activity.blinker != null) && (activity.timeCurrentView != null)) {
							activity.blinker.stopBlinking();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// The time text's visibility is left to the blinker from here on.
					case Paused: {
						activity.updatePlayPauseButtons(false);
						if ((activity.blinker != null)) {
							activity.blinker.startBlinking();
						}
						break;
					}
					default:					break;
				}

				// The list is redrawn after any state change so its rows reflect the new state.
				BaseAdapter playlistAdapter = (BaseAdapter) activity.getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			} else if ("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// If the extra is missing, the bar and the text fall back to position 0.
					int currentPosition = intent.getIntExtra("fr.evdaro.sourateyassen.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(currentPosition);
					activity.setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			} else if ("fr.evdaro.sourateyassen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("fr.evdaro.sourateyassen.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows the no-track string. Real text is blanked while the
				// service is stopped, unless the title already reads no-track.
				if ((trackTitle == null) || (trackTitle.length() == 0)) {
					trackTitle = activity.getString(R.string.no_track);
				} else if ((activity.audioService != null) && (activity.audioService.getState() == PlaybackState.Stopped) &&
							(activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
					// Do not show the text while the service is stopped
					trackTitle = "";
				}
				activity.setTrackTitle(trackTitle);
			} else if ("fr.evdaro.sourateyassen.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes
			} else if ("fr.evdaro.sourateyassen.broadcast.ERROR".equals(action)) {
				String statusMessage = intent.getStringExtra("fr.evdaro.sourateyassen.extra.ERROR_MESSAGE");
				// Without a message, the current title is kept.
				if (statusMessage != null) {
					activity.setTrackTitle(statusMessage);
				}
			}
		}
	}
}
