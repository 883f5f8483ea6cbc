/*
 * Turns broadcasts from the audio service into updates of the player screen. Every broadcast is
 * dropped unless the activity reports that it is playing its playlist. A state change updates the
 * title, play/pause buttons, blinking, seek bar and time for the new state, then refreshes the
 * list adapter. A position change moves the seek bar and the time text. A text change sets the
 * title, and an error message replaces it. Track-changed broadcasts are accepted but change
 * nothing.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio23805_AudioServiceReceiver extends BroadcastReceiver
{
	final Audio23805 activity;
	
	public Audio23805_AudioServiceReceiver(Audio23805 activity)
	{
		super();
		
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		boolean playingPlaylist = activity.isPlayingPlaylist();
		
		// The check runs before the action is compared, so position, text and error broadcasts are
		// also ignored while isPlayingPlaylist() is false.
		if (!playingPlaylist)
		{
			return;
		}
		
		if ("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED".equals(action))
		{
		    String state_name = intent.getStringExtra("fr.evdaro.sourateyassen.extra.STATE");
		    intent.getIntExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
		    // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
		    // constant, and NullPointerException when the state extra is missing.
		    PlaybackState service_state = PlaybackState.valueOf(state_name);

		    switch (service_state)
		    {
		    	case Preparing:
		    	{
		    		if (activity.audioService != null)
		    		{
		    			// The title is taken from the service only when audioService is set;
		    			// otherwise the previous title stays.
		    			activity.setTrackTitle(activity.audioService.getNowPlayingText());
		    		}

				    // true is passed for Preparing and Playing, false for Paused and Stopped.
				    activity.updatePlayPauseButtons(true);
		    		
		            // The time display is shown again and blinking stops only when both the
		            // blinker and the view exist.
		            if (activity.blinker != null && activity.timeCurrent != null) {
		    			activity.blinker.stopBlinking();
		            	
		            	activity.timeCurrent.setVisibility(View.VISIBLE);
		            }

		    		// Preparing resets the seek bar and the clock to 0:00, the same as Stopped
		    		// does.
		    		if (activity.seekBar != null)
		    		{
		    			activity.seekBar.setProgress(0);
		    		}
	                activity.setCurrentTime("0:00");
		    		
		    		break;
		    	}
		    			
		    	case Playing:
		    	{
		            // Playing re-reads the position through updateSeekBar instead of resetting it.
		            activity.updateSeekBar();
		    		
				    activity.updatePlayPauseButtons(true);
				    
		            if (activity.blinker != null && activity.timeCurrent != null) {
		            	activity.blinker.stopBlinking();
		                
		                activity.timeCurrent.setVisibility(View.VISIBLE);
		            }

			    	break;
		    	}
		    			
		    	case Paused:
		    	{
			        activity.updatePlayPauseButtons(false);
			        
			    	// Only Paused starts the blinker; the other handled states stop it when the
			    	// time view exists.
			    	if (activity.blinker != null) {
						// The current time blinks until playback resumes or stops.
						activity.blinker.startBlinking();
			    	}

			    	break;
		    	}
		    			
		    	case Stopped:
		    	{
			        // Only Stopped looks the seek bar up again, by R.id.seekbar, when the field is
			        // null.
			        if (activity.seekBar == null) {
			        	activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}

		    		if (activity.seekBar != null)
		    		{
		    			activity.seekBar.setProgress(0);
		    		}
	                activity.setCurrentTime("0:00");
			        
				    activity.updatePlayPauseButtons(false);
				    
		            if (activity.blinker != null && activity.timeCurrent != null) {
						activity.blinker.stopBlinking();
				    	
				    	activity.timeCurrent.setVisibility(View.VISIBLE);
		            }
		            
			        // If statusText is set and differs from the no_track string, the title is
			        // cleared; if it equals that string, the title is left alone.
			        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
			        {
			        	activity.setTrackTitle("");
			        }

		    		break;
		    	}
		    		
		        // Other states change nothing here, but the adapter below is still notified.
		        default:
		            break;
		    }
		    
	        // The adapter is notified after every state change, so list rows are redrawn with the
	        // new state.
	        BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
	        if (baseAdapter != null)
	        {
	            baseAdapter.notifyDataSetChanged();
	        }
		}
		else if ("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED".equals(action))
		{
            // Without a seek bar the position is ignored, and the time text is not updated either.
            if (activity.seekBar != null)
            {
				// The value is in the same units as the seek bar progress; a missing extra gives
				// 0.
				int currentTime = intent.getIntExtra("fr.evdaro.sourateyassen.extra.SEEK_POSITION", 0);
			    activity.seekBar.setProgress(currentTime);
			    // The same value feeds both the bar and the clock text, so the two stay in step.
			    activity.setCurrentTime(TimeFormatter.format(currentTime));
            }
		}
		else if ("fr.evdaro.sourateyassen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
		    String nowPlayingText = intent.getStringExtra("fr.evdaro.sourateyassen.extra.NOW_PLAYING_TEXT");
		    // Null or empty text is replaced by the no_track string.
		    if (nowPlayingText == null || nowPlayingText.length() == 0) {
				nowPlayingText = activity.getString(R.string.no_track);
		    }
		    else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped)
		    {
		        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
		        {
		        	nowPlayingText = "";
		        }
		    }
		    
		    activity.setTrackTitle(nowPlayingText);
		}
		else if ("fr.evdaro.sourateyassen.broadcast.TRACK_CHANGED".equals(action))
		{
		}
		else if ("fr.evdaro.sourateyassen.broadcast.ERROR".equals(action))
		{
		    // A broadcast without a message leaves the title unchanged.
		    String error_message = intent.getStringExtra("fr.evdaro.sourateyassen.extra.ERROR_MESSAGE");
		    if (error_message != null)
		    {
		        activity.setTrackTitle(error_message);
		    }
		}
	}
}
