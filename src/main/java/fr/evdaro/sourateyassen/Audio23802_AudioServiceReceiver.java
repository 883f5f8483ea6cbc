/*
 * Updates the Audio23802 screen from the audio service's broadcasts about state, seek position,
 * now-playing text and errors. A broadcast is dropped unless the activity reports that it is
 * playing its own playlist, so events from another playlist never reach the seek bar or the title.
 * A state change sets the play/pause buttons, the seek bar and the time blinking, then refreshes
 * the list adapter so the rows redraw. Each view and the service reference is read straight from
 * the activity and checked for null where it may be missing.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio23802_AudioServiceReceiver extends BroadcastReceiver {
	   final Audio23802 activity;
	   
	   public Audio23802_AudioServiceReceiver(
	         Audio23802 activity) {
	      super();
	      this.activity = activity;
	   }
	   
	   @Override
	   public void onReceive(Context context, Intent intent) {
	      final Audio23802 activity = this.activity;
	      String action = intent.getAction();
	      boolean isPlayingPlaylist = activity.isPlayingPlaylist(); 
	      if (isPlayingPlaylist) {
            if ("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("fr.evdaro.sourateyassen.extra.STATE");
               intent.getIntExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
               // valueOf throws IllegalArgumentException when the extra names no PlaybackState
               // constant, and NullPointerException when the extra is missing.
               PlaybackState playbackState = PlaybackState.valueOf(state); 
               switch (playbackState) {
               // Preparing shows the new title and resets the seek bar and time to 0:00 before
               // playback starts, with the buttons already in the playing state.
               case Preparing:
                  if (activity.audioService != null) {
                     activity.setTrackTitle(activity.audioService.getNowPlayingText());
                  }
                  activity.updatePlayPauseButtons(true);
                  activity.stopTimeBlinking();
                  if (activity.seekBar != null) {
                     activity.seekBar.setProgress(0);
                  }
                  activity.setCurrentTime("0:00"); 
                  break;
               case Stopped:
                  activity.resetSeekBar();
                  activity.updatePlayPauseButtons(false);
                  activity.stopTimeBlinking();
                  // The title is blanked unless statusText already equals the no-track string, so
                  // a no-track message stays on screen.
                  if (activity.statusText != null
                        && !activity.statusText.equals(
                              activity.getString(R.string.no_track))) {
                     activity.setTrackTitle("");
                  }
                  break;
               case Playing:
                  activity.updateSeekBar();
                  activity.updatePlayPauseButtons(true);
                  activity.stopTimeBlinking();
                  break;
               // A pause is shown by blinking the current time, because the seek bar does not
               // move.
               case Paused:
                  activity.updatePlayPauseButtons(false);
                  activity.startTimeBlinking();
                  break;
               default:
                  break;
               }
               // This refresh runs after every state, including the default case.
               BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
               if (listAdapter != null) {
                  listAdapter.notifyDataSetChanged();
               }
            } else if ("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED".equals(action)) {
               if (activity.seekBar != null) {
                  // The position, 0 when absent, sets both the seek bar and the formatted time
                  // text; without a seek bar this broadcast changes nothing.
                  int seekPosition = intent.getIntExtra("fr.evdaro.sourateyassen.extra.SEEK_POSITION", 0);
                  activity.seekBar.setProgress(seekPosition);
                  String currentTime = TimeFormatter.format(seekPosition);
                  activity.setCurrentTime(currentTime);
               }
            } else if ("fr.evdaro.sourateyassen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlayingText = intent.getStringExtra("fr.evdaro.sourateyassen.extra.NOW_PLAYING_TEXT");
               // Missing or empty text becomes the no-track string. Otherwise, when the service is
               // stopped and statusText is not the no-track string, the title is cleared rather
               // than showing the text.
               if (nowPlayingText == null || nowPlayingText.length() == 0) {
                  nowPlayingText = activity.getString(R.string.no_track);
               } else {
                  if (activity.audioService != null) {
                     PlaybackState playbackState = activity.audioService.getState();
                     if (playbackState == PlaybackState.Stopped) {
                        if (activity.statusText != null
                              && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                           nowPlayingText = "";
                        }
                     }
                  }
               }
               activity.setTrackTitle(nowPlayingText);
            } else if (!"fr.evdaro.sourateyassen.broadcast.TRACK_CHANGED".equals(action)
                  && "fr.evdaro.sourateyassen.broadcast.ERROR".equals(action)) { 
               // A missing error message leaves the title as it was.
               String error = intent.getStringExtra("fr.evdaro.sourateyassen.extra.ERROR_MESSAGE");
               if (error != null) {
                  activity.setTrackTitle(error);
               }
            }
	      }
	   }
	   
	}
