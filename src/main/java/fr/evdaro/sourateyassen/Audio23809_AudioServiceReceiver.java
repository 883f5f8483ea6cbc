/*
 * Updates the player screen from the player service's broadcasts, but only while the activity is
 * showing the playlist being played. State changes drive the seek bar, current time, play/pause
 * buttons, blinker and title, then redraw the list. Position changes move the seek bar and the
 * time label. Now-playing text and error messages set the title. Track-change broadcasts are
 * accepted and ignored.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/** Listens for updates from the AudioService. */
public class Audio23809_AudioServiceReceiver extends BroadcastReceiver {
	final Audio23809 activity;
	
    public Audio23809_AudioServiceReceiver(Audio23809 audio23809) {
    	activity = audio23809;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // we only get updates for track changes, state changes and position changes if we are talking  
        // about the music we're listening to, not for some other music.
        if (activity.isPlayingPlaylist()) {
	        if ("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED".equals(action)) {
	        	String stateText = intent.getStringExtra("fr.evdaro.sourateyassen.extra.STATE");
	        	intent.getIntExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
	        	// Enum.valueOf throws when the extra is missing or is not a PlaybackState constant
	        	// name, so the sender must send the state's exact name.
	        	PlaybackState state = PlaybackState.valueOf(stateText);
	        	switch (state) {
	        		case Stopped:
	        			// The seek bar may not have been looked up yet, so it is fetched by id
	        			// here before being reset.
	        			if (activity.seekBar == null) {
	        				activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
	        			}
	        			if (activity.seekBar != null) {
	        				activity.seekBar.setProgress(0);
	        			}
	                	activity.setCurrentTime("0:00");
	        			activity.updatePlayPauseButtons(false);
	        			// Stopping the blinker alone could leave the view invisible, so visibility
	        			// is restored explicitly.
	        			if ((activity.blinker != null) && (activity.currentTimeView != null)) {
	        				activity.blinker.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
	        			}
	        			// The title is cleared unless the status already shows the no-track text,
	        			// which is kept.
	        			if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
							activity.setTrackTitle("");
		        		}
	        			break;
	        		case Preparing:
	        			if (activity.audioService != null) {
	        				// Shows the service's now-playing text at once and puts the buttons in
	        				// the playing state before playback starts.
	        				activity.setTrackTitle(activity.audioService.getNowPlayingText());
	        			}
	        			activity.updatePlayPauseButtons(true);
	        			if ((activity.blinker != null) && (activity.currentTimeView != null)) {
	        				activity.blinker.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
	        			}
	        			if (activity.seekBar != null) {
	        				activity.seekBar.setProgress(0);
	        			}
	                	activity.setCurrentTime("0:00");
	        			break;
	        		case Playing:
	        			activity.updateSeekBar();
	        			activity.updatePlayPauseButtons(true);
	        			if ((activity.blinker != null) && (activity.currentTimeView != null)) {
	        				activity.blinker.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
	        			}
	        			break;
	        		case Paused:
	        			activity.updatePlayPauseButtons(false);
	        			// Paused starts the blinker, while every other state stops it and makes the
	        			// time visible again.
	        			if (activity.blinker != null) {
	        				activity.blinker.startBlinking();
	        			}
	        			break;
	        		default:
	        			break;
	        	}

	    		// Runs after every state, including unlisted ones, so the list rows are redrawn
	    		// for each state change.
	    		BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
	        } else if ("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED".equals(action)) {
	        	if (activity.seekBar != null) {
		        	// A missing extra reads as position 0. The broadcast is dropped when no seek
		        	// bar has been found yet.
		        	int position = intent.getIntExtra("fr.evdaro.sourateyassen.extra.SEEK_POSITION", 0);
	            	activity.seekBar.setProgress(position);
	            	activity.setCurrentTime(TimeFormatter.format(position));
	        	}
	        } else if ("fr.evdaro.sourateyassen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String nowPlayingText = intent.getStringExtra("fr.evdaro.sourateyassen.extra.NOW_PLAYING_TEXT");
	        	// Empty or null text shows the no-track string. While the player is stopped, other
	        	// text becomes an empty title unless the status already reads no-track. Example:
	        	// stopped, status "Track A" and text "Track B" give an empty title.
	        	if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
	        	    nowPlayingText = activity.getString(R.string.no_track);
	        	} else if ((activity.audioService != null) && (activity.audioService.getState() == PlaybackState.Stopped)) {
	        		if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
	        			// clear the status while stopped
						nowPlayingText = "";
	        		}
	        	}

	        	activity.setTrackTitle(nowPlayingText);
	        } else if ("fr.evdaro.sourateyassen.broadcast.TRACK_CHANGED".equals(action)) {
	        } else if ("fr.evdaro.sourateyassen.broadcast.ERROR".equals(action)) {
            	// A null message leaves the title unchanged.
            	String message = intent.getStringExtra("fr.evdaro.sourateyassen.extra.ERROR_MESSAGE");
            	if (message != null) {
            		activity.setTrackTitle(message);
            	}
	        }
        }
	}
	
}
