/*
 * Updates the playlist screen from audio service broadcasts, but only while the activity's
 * playlist is the one the service is playing. State changes drive the play indicator, the time
 * blink, the seek bar and the title, and then the list is refreshed so the playing row is marked.
 * Position, text and error broadcasts update the seek bar with the time label, or the title.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio23804_AudioServiceReceiver extends BroadcastReceiver {
	
	final Audio23804 activity;
			
	public Audio23804_AudioServiceReceiver(Audio23804 act) {
		activity = act;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final Audio23804 audio23804 = activity;

		String action = intent.getAction();
		// Broadcasts about another playlist are dropped before the action is even examined.
		if(!audio23804.isPlaylistActive()) {
			return;
		}
		if("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED".equals(action)) {
			String p = intent.getStringExtra("fr.evdaro.sourateyassen.extra.STATE");
			int type = intent.getIntExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);

			// Enum valueOf throws if the state extra is missing or is not a PlaybackState name.
			switch(PlaybackState.valueOf(p)) {
			// Preparing resets the thumb to 0 and the label to 0:00 until the new track's
			// positions arrive.
			case Preparing:
				if(audio23804.audioService != null) {
					audio23804.setTrackTitle(audio23804.audioService.getNowPlayingText());
				}
				Audio23804.showPlaying(audio23804, true);
				Audio23804.stopTimeBlink(audio23804);
				if(audio23804.seekBar != null) {
					audio23804.seekBar.setProgress(0);
				}
				Audio23804.showCurrentTime(audio23804, "0:00");
				break;
			case Stopped:
				Audio23804.resetSeekBar(audio23804);
				Audio23804.showPlaying(audio23804, false);
				Audio23804.stopTimeBlink(audio23804);
				// The title is blanked only when it is not already the no-track text.
				if(audio23804.statusText != null && !audio23804.statusText.equals(audio23804.getString(R.string.no_track))) {
					audio23804.setTrackTitle("");
				}
				break;
			case Playing:
				audio23804.updateSeekBar();
				Audio23804.showPlaying(audio23804, true);
				Audio23804.stopTimeBlink(audio23804);
				break;
			// Paused leaves the seek bar where it is and starts the time blinking.
			case Paused:
				Audio23804.showPlaying(audio23804, false);
				Audio23804.startTimeBlink(audio23804);
				break;
			default:
				break;
			}
			// Show "Playing" indicators for playing track
			BaseAdapter adapter = (BaseAdapter)audio23804.getListAdapter();
	    	if(adapter != null) {
				adapter.notifyDataSetChanged();
	    	}
		} else if("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED".equals(action)) {
			if(audio23804.seekBar != null) {
				// A missing position extra defaults to 0, which moves the thumb to the start.
				int position = intent.getIntExtra("fr.evdaro.sourateyassen.extra.SEEK_POSITION", 0);
				audio23804.seekBar.setProgress(position);
				Audio23804.showCurrentTime(audio23804, Audio23804.formatTime(position));
			}
		} else if("fr.evdaro.sourateyassen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String title = intent.getStringExtra("fr.evdaro.sourateyassen.extra.NOW_PLAYING_TEXT");
			// A missing or empty text falls back to the no-track string. A real text is still
			// blanked when the service is stopped and the status is something other than the
			// no-track text.
			if(title == null || title.length() == 0) {
				title = audio23804.getString(R.string.no_track);
			} else if(audio23804.audioService != null) {
				if(audio23804.audioService.getState() == PlaybackState.Stopped
						&& audio23804.statusText != null && !audio23804.statusText.equals(audio23804.getString(R.string.no_track))) {
					title = "";
				}
			}
			audio23804.setTrackTitle(title);
		} else if("fr.evdaro.sourateyassen.broadcast.TRACK_CHANGED".equals(action)) {
		} else if("fr.evdaro.sourateyassen.broadcast.ERROR".equals(action)) {
			String msg = intent.getStringExtra("fr.evdaro.sourateyassen.extra.ERROR_MESSAGE");
			if(msg != null) {
				audio23804.setTrackTitle(msg);
			}
		}
	}
}
