/*
 * Shows one playlist as a list with play, pause, stop, previous and next controls, shuffle and
 * repeat toggles, and a per-track context menu for playing, info, sharing and setting ringtone,
 * notification or alarm sounds. Playback runs in AudioService and cached copies in
 * AudioCacheService. The activity binds to both in onStart and unbinds in onStop, and in the same
 * window registers the three broadcast receivers that feed playback state, seek position, playlist
 * results and ringtone results back into the views. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or expanded by Audio23808_PlaylistManager, which
 * hands the result back through its static current-playlist slot and a broadcast. Shuffle and
 * repeat are kept in the "fr.evdaro.sourateyassen.AudioActivity" preferences and reapplied to
 * every list the activity adopts, while scroll position, current index and state go to the
 * activity's own preferences.
 */
package fr.evdaro.sourateyassen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

public class Audio23808 extends SherlockListActivity implements View.OnClickListener {
	
	static boolean continuePlaying = true;
	/**
	 * One helper shared by every instance; onCreate asks it whether the action bar should use its
	 * background.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * When true, onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists
	 * and survives recreation through the saved bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track arrays need expanding through the playlist manager instead of being
	 * built in memory. onRestart and onStop only reload or save the playlist when this is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can replay it; showRefreshing and hideRefreshing keep it in step.
	 */
	private boolean refreshInProgress;
	/**
	 * The list shown by the adapter. It stays null for an expandable playlist until the manager's
	 * broadcast delivers one, so every use checks it.
	 */
	Playlist playlist;
	/**
	 * Added to adapter positions to turn them into playlist indexes in the click and context-menu
	 * handlers.
	 */
	private int listOffset;
	/**
	 * Refresh action item, held so showRefreshing and hideRefreshing can swap its action view;
	 * null when the menu dropped it or has not been built yet.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Playback service reached through playerConnection. It is null before the connection and
	 * after onDestroy, which is why each use is guarded.
	 */
	AudioService audioService;
	/**
	 * serviceBound and bindRequested together stop onStart and playTrack from binding twice;
	 * onStop unbinds when either is set and then clears both.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Each receiver is non-null only between its registration in onStart and its unregistration in
	 * onStop; the null check in onStart avoids a second registration.
	 */
	private AudioServiceReceiver serviceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it once from
	 * ActionBarHelper.
	 */
	int themeStyle = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * These flags decide which context-menu entries are added and which of their actions run;
	 * shareMenuEnabled decides whether the options menu keeps its share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean showCurrentTime = false;

	/**
	 * A single Toast is reused, so quick shuffle or repeat taps replace the shown text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;
	
	/**
	 * Main-thread handler used to post the track-info runnables from onPrepareDialog.
	 */
	private final Handler handler = new Handler();

    /**
     * List view state taken from the saved bundle, restored once in onResume and then dropped.
     */
    private Parcelable listState;

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;

	private ServiceConnection playerConnection = new Audio23808_AudioServiceConnection(this);
	
    private ServiceConnection cacheConnection = new Audio23808_CacheServiceConnection(this);

    /**
     * Cache service set through cacheConnection; when it is null, downloads and deletes fall back
     * to intents sent to AudioCacheService.
     */
    AudioCacheService audioCacheService;
	boolean cacheBound = false;
	
	/**
	 * Builds the share text for one track. The title comes first, then the album, artist and year
	 * that are present, joined in parentheses; a shoutcast item also gets its URI appended. For
	 * title T, no album, artist A and year Y the text is "T (A, Y)", which is then wrapped in the
	 * listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			description = item.getTitle();
			if ((description != null) && (description.length() > 0)) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				// The parenthesis is only opened when at least one of album, artist or year is
				// present, so a bare title stays bare.
				if (haveAlbum || haveArtist || haveYear) {
					description += " (";
					if (haveAlbum) {
						description += album;
						if (haveArtist) {
							description += ", " + artist;
						}
						if (haveYear) {
							description += ", " + year;
						}
					} else {
						if (haveArtist) {
							description += artist;
							if (haveYear) {
								description += ", " + year;
							}
						} else {
							if (haveYear) {
								description += year;
							}
						}
					}
					description += ")";
				}
				// The URI is appended after any parenthesis and separated from it by a space.
				if (item.isShoutcast()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.getUri();
				}
			} else {
				// With no title the URI alone is used. A null or empty URI turns into "", so the
				// length check in the return cannot be reached with null.
				description = item.getUri();
				if ((description != null) && (description.length() > 0)) {
					description = item.getUri();
				} else {
					description = "";
				}
			}
		}
		// An empty description stays empty, without the listening_to wrapper, so callers can
		// detect it and substitute the app name.
		return (description.length() > 0) ? getString(R.string.listening_to, description) : description;
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent info) {
		super.onActivityResult(requestCode, resultCode, info);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
		}
		
	}

	/**
	 * Applies playback broadcasts to this activity's controls. Every action is ignored unless the
	 * service is playing this activity's own playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		final Audio23808 activity;
		
		public AudioServiceReceiver(Audio23808 theActivity) {
			activity = theActivity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playingThis = activity.isPlayingThisPlaylist();
			if (playingThis) {
				if ("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("fr.evdaro.sourateyassen.extra.STATE");
					intent.getIntExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
					// The state extra must name a PlaybackState constant; valueOf throws on any
					// other text or on null.
					PlaybackState state = PlaybackState.valueOf(stateString);
					switch (state) {
					// A new track is starting: the title is taken from the service, the pause
					// button is shown, the time display stops blinking, and the position resets to
					// 0:00.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						if ((activity.blinker != null) && (activity.timeCurrentView != null)) {
							activity.blinker.stopBlinking();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;
					// refreshSeekBar reads the duration and position from the service and
					// schedules the periodic progress update.
					case Playing:
		        		activity.refreshSeekBar();
		        		activity.updatePlayPauseButtons(true);
		        		if ((activity.blinker != null) && (activity.timeCurrentView != null)) {
							activity.blinker.stopBlinking();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
		        		break;
					// Paused: the play button comes back and the blinker starts flashing the
					// current time.
					case Paused:
		                activity.updatePlayPauseButtons(false);
						if ((activity.blinker != null)) {
		                    activity.blinker.startBlinking();
		                }
		                break;
					case Stopped:
						// seekBar is cleared in onStop, so the view is looked up again before it
						// is reset to zero.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
		                activity.updatePlayPauseButtons(false);
						if ((activity.blinker != null) && (activity.timeCurrentView != null)) {
							activity.blinker.stopBlinking();
		                    activity.timeCurrentView.setVisibility(View.VISIBLE);
		                }
						// The title is blanked on stop unless it already shows the no-track text,
						// which is left in place.
						if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Rows are redrawn so the list follows the new playback state.
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						int pos = intent.getIntExtra("fr.evdaro.sourateyassen.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(pos);
			        	activity.setCurrentTime(TimeFormatter.format(pos));
					}
				} else if ("fr.evdaro.sourateyassen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("fr.evdaro.sourateyassen.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string. While the service is stopped, real
					// text is blanked instead, unless the title currently reads no-track, in which
					// case the new text is shown.
					if ((text == null) || (text.length() == 0)) {
						text = activity.getString(R.string.no_track);
					} else {
						if ((activity.audioService != null) && (activity.audioService.getState() == PlaybackState.Stopped)) {
							if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					activity.setTrackTitle(text);
				} else if ("fr.evdaro.sourateyassen.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("fr.evdaro.sourateyassen.broadcast.ERROR".equals(action)) {
		            // A playback error message replaces the title text; a missing message leaves
		            // the title unchanged.
		            String errorMessage = intent.getStringExtra("fr.evdaro.sourateyassen.extra.ERROR_MESSAGE");
		            if (errorMessage != null) {
		            	activity.setTrackTitle(errorMessage);
		            }
				}
			}
		}
		
	}
	
	/**
	 * Adopts playlists that the manager delivers. LOADED and EXPANDED both take the manager's
	 * current playlist, apply the saved repeat and shuffle modes and push it to the service. Only
	 * LOADED also saves it back and restores blinking. NOT_LOADED falls back to expanding, and
	 * EXPANDED or an ERROR_EXPANDING status hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		final Audio23808 activity;
		
		public PlaylistManagerReceiver(Audio23808 theActivity) {
			activity = theActivity;
		}

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			boolean needSync;
			String action = arg1.getAction();
			if ("fr.evdaro.sourateyassen.Audio23808.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// needSync must be computed before activity.playlist is replaced. It compares
				// the service's list with the old list, and after the swap the comparison would
				// use the new one. A service holding no list also counts as present.
				needSync = ((activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
				// The saved modes override whatever modes the delivered list was built or loaded
				// with.
				RepeatMode repeat = activity.getRepeatMode();
				PlaylistMode shuffle = activity.getShuffleMode();
				Playlist newList = Audio23808_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					activity.playlist = newList;
					activity.playlist.setRepeatMode(repeat);
					activity.playlist.setPlaylistMode(shuffle);
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					activity.savePlaylist();
					// needSync was taken before the swap, so the service is only switched when it
					// held no list or one equivalent to the old list.
					if (needSync) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.updatePlaylist();
					}
					activity.refreshSeekBar();
					// After a reload while the service is paused on this list, the time display is
					// set blinking again, matching the Paused broadcast handling.
					if ((activity.audioService != null) && activity.isPlayingThisPlaylist() && (activity.audioService.getState() == PlaybackState.Paused)) {
						if (activity.blinker != null) {
							activity.blinker.startBlinking();
						}
					}
				}
			} else if ("fr.evdaro.sourateyassen.Audio23808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so the track arrays are expanded into a new one.
				activity.expandPlaylist();
			} else if ("fr.evdaro.sourateyassen.Audio23808.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("fr.evdaro.sourateyassen.Audio23808.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				needSync = ((activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
				RepeatMode repeat = activity.getRepeatMode();
				PlaylistMode shuffle = activity.getShuffleMode();
				Playlist newList = Audio23808_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					activity.playlist = newList;
					activity.playlist.setRepeatMode(repeat);
					activity.playlist.setPlaylistMode(shuffle);
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					if (needSync) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.updatePlaylist();
					}
				}
				// The spinner is hidden even when the manager had no playlist to hand over.
				activity.hideRefreshing();
			} else if ("fr.evdaro.sourateyassen.Audio23808.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = arg1.getStringExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The status extra must name a PlaylistStatus constant, otherwise valueOf
					// throws; only ERROR_EXPANDING has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshing();
						break;
					default:
						break;
					}
				}
			}
		}
		
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		final Audio23808 activity;
		
		public SetRingtoneReceiver(Audio23808 theActivity) {
			activity = theActivity;
		}

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String action = arg1.getAction();
			if ("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("fr.evdaro.sourateyassen.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}

	/**
	 * Hands the given playlist to the audio service. When the service already plays an
	 * equivalent list, its current track and state carry over; when it plays another list,
	 * nothing is changed.
	 */
	void syncServicePlaylist(Playlist newList) {
		// A null new list or an unbound service leaves everything untouched.
		if ((audioService != null) && (newList != null)) {
			Playlist theirList = audioService.getPlaylist();
			if (theirList != null) {
				// Playlist's shared setup must be in place before the list comparisons below.
				Playlist.ensureInitialized();
				// When the service already holds this activity's current list, the index is kept
				// as it is and only the playback state is copied.
				if (!theirList.equals(playlist)) {
					// The service is on a different playlist, so it keeps its own list and nothing
					// is sent.
					if (!theirList.isSamePlaylist(newList)) {
						return;
					}
					// The service list's index is kept only if it still points at the item the
					// service is playing. Otherwise that item is searched in the new list, first
					// with indexOf and then by URI. Example: the service is on index 3 but its
					// current item now sits at 5 in the new list, so the new list's index becomes
					// 5.
					int currentTrack = theirList.getCurrentIndex();
					if ((currentTrack == -1) || !AudioItem.isSameTrack(theirList.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem ourItem = audioService.getCurrentItem();
						if (ourItem != null) {
							currentTrack = newList.indexOf(ourItem);
							if (currentTrack == -1) {
								currentTrack = newList.indexOfUri(ourItem.getUri());
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index of -1, or any index out of range, leaves the new list's own current
					// index alone.
					if (newList.isValidIndex(currentTrack)) {
						newList.setCurrentIndex(currentTrack);
					}
				}
				newList.setState(audioService.getState());
			}
			// A service that held no list at all gets the new list as it is, without an index or
			// state carried over.
			audioService.setPlaylist(newList);
			audioService.updatePlaylist();
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty, and the file at the cache
	 * path for that URI exists. A null or empty URI returns false without calling the service.
	 */
	boolean isCached(String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	@Override
	public void onBackPressed() {
		// The lifecycle helper sees the back press before the default handling finishes the
		// activity.
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Routes the control buttons and the shuffle and repeat boxes. Play, pause and stop do nothing
	 * until the service is bound.
	 */
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play always hands this list to the service first and sends its current
					// index, or 0 when there is no list, so the service starts here even if it was
					// on another list.
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// Previous and next go through the service only when it plays this list. Otherwise
				// just the local current index moves and rows are redrawn, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				PlaylistMode shuffle = getShuffleMode();
				// Any mode other than SEQUENTIAL counts as on, so a tap switches it to sequential.
				if (shuffle == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				RepeatMode repeat = getRepeatMode();
				// Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
				// ALL_TRACKS, and ALL_TRACKS back to OFF.
				switch (repeat) {
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					break;
				}
			}
		}
	}
	/**
	 * Any mode other than SHUFFLE shows the shuffle-off icon.
	 */
	void updateShuffleIndicator(PlaylistMode shuffle) {
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffle) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	/**
	 * Applies the mode to the local list and to the service's list, reshuffling on SHUFFLE, then
	 * updates the icon, persists the mode and shows msg if it is non-empty.
	 */
	private void setShuffleMode(PlaylistMode shuffle, String msg) {
		if (playlist != null) {
			playlist.setPlaylistMode(shuffle);
			if (shuffle == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist theirList = null;
		if (audioService != null) {
			theirList = audioService.getPlaylist();
		}
		if (theirList != null) {
			theirList.setPlaylistMode(shuffle);
			if (shuffle == PlaylistMode.SHUFFLE) {
				// The service's list is reshuffled only when there is no local list or its tracks
				// differ from the local list's.
				if ((playlist == null) || !theirList.hasSameTracks(playlist)) {
					theirList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffle);
		SharedPreferences prefs = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// getShuffleMode reads this key back, so the choice outlives the activity and is
				// reapplied to lists loaded later.
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}
	void updateRepeatIndicator(RepeatMode repeat) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeat) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	/**
	 * The service takes the mode through its own setter and the local list directly. The mode is
	 * then persisted under REPEAT_MODE for getRepeatMode, and msg is shown only if non-empty, so
	 * menu choices stay silent.
	 */
	private void setRepeatMode(RepeatMode repeat, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeat);
		}
		updateRepeatIndicator(repeat);
		SharedPreferences prefs = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}
	/**
	 * Creates the shared Toast on first use; later calls reuse it with new text.
	 */
	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			if (toast == null) {
		    	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * The menu item id holds the list position, which listOffset turns into a playlist index, and
	 * the group id picks the action. Ids of -1 and unknown groups go to the default handling.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean retval;
		int index = item.getItemId();
		if (index != -1) {
			index += listOffset;
			int groupId = item.getGroupId();
			switch (groupId) {
            // Groups 15 and 14 both play the chosen track.
            case 15:
				playTrack(index);
				break;
            case 14:
				playTrack(index);
				break;
            case 17:
            	// Stop and pause only act when the chosen row is the current track of the list the
            	// service is playing. The service's continue-playing flag is cleared before the
            	// intent is sent.
            	if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(index))) {
            		audioService.updatePlaylist();
    				audioService.setContinuePlaying(false);
            		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            	}
				break;
            case 16:
            	if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(index))) {
            		audioService.updatePlaylist();
    				audioService.setContinuePlaying(false);
    				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			// Keeps the item for onPrepareDialog and opens the progress dialog 3, whose
			// preparation starts the metadata task.
			case 6:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						item2.getType().isLiveStream();
						trackInfoItem = item2;
						showDialog(3);
					}
				}
				break;
            case 19:
            	if (playlist != null) {
	            	AudioItem item2 = playlist.getItem(index);
	            	if (item2 != null) {
	            		// Deletes the cached copy through the bound cache service, or by a DELETE
	            		// intent to AudioCacheService when it is not bound.
	            		if (audioCacheService != null) {
	        				audioCacheService.deleteAudio(item2.getUri());
	        			} else {
	        				Intent deleteIntent = new Intent("fr.evdaro.sourateyassen.AudioCache.action.DELETE", null,
	        						getApplicationContext(), AudioCacheService.class);
	        				deleteIntent.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", item2.getUri());
	        				startService(deleteIntent);
	        			}
	            	}
            	}
            	break;
            case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean ok = false;
					// Rewind: if the row is the service's current track, playback seeks to 0 and
					// the saved cache progress is reset too. For any other row only the cache
					// progress can be reset, which needs the bound cache service. Rows are redrawn
					// only if something was reset.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(index))) {
						audioService.updatePlaylist();
						audioService.setContinuePlaying(false);
		            	audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						}
						ok = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
							ok = true;
						}
					}
					if (ok) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
            	break;
            case 13:
            	// Cancelling a download needs the bound cache service; without it nothing happens.
            	if ((playlist != null) && (audioCacheService != null)) {
            		AudioItem item2 = playlist.getItem(index);
            		if (item2 != null) {
            			audioCacheService.cancelDownload(item2.getUri());
            		}
            	}
            	break;
            case 12:
            	if (playlist != null) {
	            	AudioItem item2 = playlist.getItem(index);
	            	// Groups 12 and 11 differ only in the autoplay flag, false and true. Live
	            	// streams and items that are not cacheable are never downloaded.
	            	if ((item2 != null) && item2.isCacheable()) {
	            		if (!item2.getType().isLiveStream()) {
	            			if (audioCacheService != null) {
		            			audioCacheService.startDownload(item2.getUri(), false, false);
		            		} else {
				    			Intent downloadIntent = new Intent("fr.evdaro.sourateyassen.AudioCache.action.DOWNLOAD", null,
				    					getApplicationContext(), AudioCacheService.class);
				    			downloadIntent.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", item2.getUri());
				    			downloadIntent.putExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", false);
				    			startService(downloadIntent);
				    		}
	            		}
	            	}
            	}
            	break;
            case 11:
            	if (playlist != null) {
	            	AudioItem item2 = playlist.getItem(index);
	            	if ((item2 != null) && item2.isCacheable()) {
	            		if (!item2.getType().isLiveStream()) {
	            			if (audioCacheService != null) {
		            			audioCacheService.startDownload(item2.getUri(), false, true);
		            		} else {
				    			Intent downloadIntent = new Intent("fr.evdaro.sourateyassen.AudioCache.action.DOWNLOAD", null,
				    					getApplicationContext(), AudioCacheService.class);
				    			downloadIntent.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", item2.getUri());
				    			downloadIntent.putExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", true);
				    			startService(downloadIntent);
				    		}
	            		}
	            	}
            	}
				break;
			case 4:
				if (shareEnabled) {
		    		boolean success = true;
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							String description = describeTrack(item2);
							// describeTrack gives an empty text for a track with neither title nor
							// URI; the app name is shared instead.
							if (description.length() == 0) {
								// Fallback text is the app name wrapped in listening_to.
								description = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeStyle));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							String mimeType = "text/plain";
							shareIntent.setType(mimeType);
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							success = false;
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					// Nothing is started when there is no playlist or the item could not be read;
					// a toast has already explained why.
					if (success) {
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					// Groups 3, 2 and 1 set the track as alarm, notification or ringtone, each
					// only while its feature flag is on.
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 1:
				if (ringtoneEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			default:
				// Returns the default result at once and skips the retval of true set below.
				return super.onContextItemSelected(item);
			}
			retval = true;
		} else {
			retval = super.onContextItemSelected(item);
		}
		return retval;
	}
	/**
	 * Needs mounted external storage. Live streams are refused, and so are phone ringtones on a
	 * device without phone service. Otherwise the item, the playlist folder and the type go to
	 * SetRingtoneService. An out-of-range index leaves item null and shows the could-not-get-item
	 * toast.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		String extstate =Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extstate)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            return;
			}
			if (item != null) {
				if (item.getType().isLiveStream()) {
					Resources r = getResources();
					Toast.makeText(this, r.getString(R.string.unable_to_set_live_stream, 
							ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		    	} else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
		    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		        } else {
		            Intent intent = new Intent(this, SetRingtoneService.class);
		            intent.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.AUDIO_ITEM", item);
		            intent.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
		            intent.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		            startService(intent);
					return;
		        }
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Resources r = getResources();
			Toast.makeText(this, 
					r.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), 
					Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Only the alarm, notification and ringtone types have a name; any other value throws, and the
	 * callers here pass only these three.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String name = "";
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Marks the index as current locally, and if the adapter has an item there and the service is
	 * bound, hands the list to the service and sends a play intent for that index.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		if (((AudioItem)getListAdapter().getItem(index) != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			audioService.setContinuePlaying(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the cached title view makes refreshSeekBar look the view up again and write
			// the service's now-playing text.
			trackTitleView = null;
			// When no binding exists yet, the play intent is reused to bind; otherwise the seek
			// bar is refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshSeekBar();
			}
		}
	}

	/**
	 * Both time setters look up their view lazily and keep it, so the calls are harmless before
	 * the controls exist.
	 */
	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}
	void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView)controls.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// A colour that cannot be parsed leaves the title with its default colour.
						int titleColor = ColorParser.parseColor("#bebebe");
						trackTitle.setTextColor(titleColor);
					} catch (IllegalArgumentException e) {
						// keep the default title color
					}
				}
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}
		// themeStyle is resolved only once per instance, here.
		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getThemeId(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			String actionBarBackground = "classic";
			boolean background = homeAsUpHelper.shouldUseHomeAsUp(this, actionBarBackground);
			ActionBarHelper.setupActionBar(actionBar, false, background);
			ActionBarHelper.applyTheme(this, actionBar, themeStyle);
		}
		ListView trackList = getListView();
		registerForContextMenu(trackList);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio23808_background_image);
		}
		// A track-info item in the bundle means a metadata fetch was in progress before
		// recreation.
		boolean restoredState = false;
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoredState = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		// No pending sync is carried across recreation.
		needsSync = false;
		// When the manager is not already busy, the source is chosen here: an expandable playlist
		// is loaded from its saved file, while any other playlist is built in memory from the
		// resource arrays with the saved modes.
		if (!Audio23808_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
				R.array.Audio23808_track_types, 
				R.array.Audio23808_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is one day (86400 × 1000 = 86,400,000 ms), or zero when the
				// track-info dialog was up or its item was being fetched.
				long maxAge = ((showingTrackInfo || restoredState) ? 0 : 86400 * 1000);
				loadPlaylist(maxAge);
			} else {
				String id = "Audio23808/playlist_233633_62321_23808";
				playlist = new PlaylistBuilder(this).setFolder(id).setTracks(this,
						R.array.Audio23808_track_files,
						R.array.Audio23808_track_titles,
						R.array.Audio23808_track_descriptions,
						R.array.Audio23808_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode())
						.setOwnerClassName(getClass().getName()).build();
				refreshList(trackList);
			}
		} else {
			// The manager is already loading or expanding, so the playlist will arrive by
			// broadcast. Only a fresh start, with no bundle, recomputes the expandable flag, and
			// the spinner is shown if an expansion is running.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio23808_track_types, 
						R.array.Audio23808_track_files);
					needRefreshAction = playlistExpandable;
			}
			if (Audio23808_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleHelper.onCreate(this);
		ActivityHelper.init(this);
		
       	// Current display rotation, read once at creation.
       	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
       	if (display != null) {
       		rotation = display.getRotation();
       	}
   	}
    
    /**
     * Asks the manager to load the saved JSON playlist, no older than the given age. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
    	Intent intent = new Intent("fr.evdaro.sourateyassen.Audio23808.PlaylistManager.action.LOAD", null,
      			this, Audio23808_PlaylistManager.class);
    	intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", "Audio23808_playlist.json");
    	intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
    	startService(intent);
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It then restores
	 * the scroll position saved by saveListPosition, defaulting to the top.
	 */
	private void refreshList(ListView trackList) {
    	if (trackList != null) {
    		if (getListAdapter() == null) {
    			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio23808));
    		} else {
    			PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
    			if (adapter != null) {
    				adapter.setPlaylist(playlist);
    			}
    		}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
	        // The pending sync plays track 0 only if the service is stopped, or if it is
	        // active with a different list.
	        if (needsSync) {
		    	// The pending sync is kept until both the list and the service are there.
		    	if ((playlist != null) && (audioService != null)) {
			    	boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
	        		if (audioService.isStopped() || (audioService.isActive() && !playingThis)) {
	        			playTrack(0);
	        		} 
	    	    	needsSync = false;
	        	}
			}
    	}
    }
    
    /**
     * Pending request to start track 0 once the list and the service are both ready; refreshList
     * clears it after it has been acted on.
     */
    boolean needsSync;
    /**
     * Running metadata task for the track-info dialog; onDestroy cancels it.
     */
    InfoTask trackInfoTask;
	AudioCache audioCache;
    /**
     * Content view of track-info dialog 2, filled in by onPrepareDialog and read in
     * onSaveInstanceState for the scroll position.
     */
    private View trackInfoView;
    private Audio23808_CacheSyncTask cacheSyncTask;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
		// Entries use the list position as item id, which onContextItemSelected converts back with
		// listOffset. No menu is built for a position outside the playlist.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = info.position + listOffset;
		Playlist list = playlist;
		if ((list != null) && list.isValidIndex(index)) {
			AudioItem item = list.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        	} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				// The ringtone entry appears only on devices with phone service.
				if (hasPhoneService()) {
					menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
		        }
	        }
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
	        }
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
	        }
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
	        }
        }
    }

    private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means none.
		boolean hasPhone = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasPhone;
	}
    
    /**
     * The share text comes from the first source available: the service's now-playing text once it
     * has started, plus a shoutcast URI; otherwise the local current track through describeTrack;
     * and finally the app name.
     */
    private Intent buildShareIntent() {
    	String description = "";
    	if ((audioService != null) && audioService.hasStarted()) {
    		String source = audioService.getNowPlayingText();
    		// The no-track placeholder is never shared as a title.
    		if ((source != null) && (source.length() > 0) && !source.equals(getString(R.string.no_track))) {
    			description = getString(R.string.listening_to, source);
    		}
    		AudioItem item = audioService.getCurrentItem();
    		if (item != null) {
    			boolean isShoutcast = item.isShoutcast();
    			if (isShoutcast) {
    				if (description.length() > 0) {
    					description += " ";
    				}
    				description += item.getUri();
    			}
    		}
    	} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
    		AudioItem item = playlist.getCurrentItem();
    		description = describeTrack(item);
		}
    	if (description.length() == 0) {
    		description = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeStyle));
		}
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	String mimeType = "text/plain";
		shareIntent.setType(mimeType);
		shareIntent.putExtra(Intent.EXTRA_TEXT, description);
		return shareIntent;
	}

    /**
     * Dialog 0 is the about box, 3 the indeterminate progress shown while track info is fetched,
     * and 2 the track-info view whose content onPrepareDialog fills.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
		switch (id) {
		case 0:
        	dialog = AboutDialogFactory.createAboutDialog(this);
        	break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
	    	dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new Audio23808_LoadTaskCancelListener(this));
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// trackInfoView is kept because onPrepareDialog and onSaveInstanceState both read
			// views inside it.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new Audio23808_TrackInfoOkListener(this))
				.setOnCancelListener(new Audio23808_TrackInfoCancelListener(this))
				.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	if (shareMenuEnabled) {
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
				// The share intent is built when the menu is created, so it shows the playback
				// state at that moment.
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				Intent shareIntent = buildShareIntent();
				shareProvider.setShareIntent(shareIntent);
    		}
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item stays only when a refresh action is needed; a spinner request made
		// earlier is replayed now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
    	return super.onCreateOptionsMenu(menu);
   	}

    @Override
    protected void onDestroy() {
    	ActivityLifecycleHelper.onDestroy(this);
    	super.onDestroy();
		// A running metadata task is cancelled so it does not report back to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		// Drawables are dropped from the background image so the destroyed activity no longer
		// keeps them.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
    }

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = listOffset + position;
		// Negative indexes are ignored.
		if (index >= 0) {
			playTrack(index);
		}
        super.onListItemClick(l, v, position, id);
    }

	/**
	 * Item whose info is being fetched or shown; it is saved in the bundle and restored in
	 * onCreate.
	 */
	AudioItem trackInfoItem;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		int resourceId = item.getItemId();
		switch (resourceId) {
		case R.id.refresh:
			// The scroll position is saved first so that refreshList can restore it after the
			// expanded list arrives.
			saveListPosition();
			expandPlaylist();
			retval = true;
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			retval = true;
			break;
		case R.id.repeat_mode_all:
			// The repeat entries only count as handled when a playlist exists; otherwise the id
			// goes on to the helper and the default handling.
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				retval = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				retval = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				retval = true;
			}
			break;
		case R.id.shuffle_mode_off:
			// The shuffle entries leave retval false, so after applying the mode the id is still
			// passed to the helper and the default handling.
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.share:
			Intent shareIntent = buildShareIntent();
			startActivity(shareIntent);
			retval = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			retval = true;
			break;
		}
		// Ids not handled here are tried on ActionBarHelper and then on the default handling.
		if (!retval && !ActionBarHelper.handleOptionsItem(this, item)&& !super.onOptionsItemSelected(item)) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		// Scroll position, playback state and current index are saved on every pause, so
		// refreshList can restore them.
		saveListPosition();
		retainedInstance = false;
	}
	
	private void saveListPosition() {
		// Stores the first visible row and its pixel offset from the top (0 when the list has no
		// children), and, when a list exists, its state name and current index.
		int listIndex = getListView().getFirstVisiblePosition();
		View top = getListView().getChildAt(0);
		int listTop = (top == null) ? 0 : top.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					PlaybackState state = playlist.getState();
					editor.putString("playerState", state.name());
					int currentTrack = playlist.getCurrentIndex();
					editor.putInt("currentTrack", currentTrack);
				}
				editor.commit();
			}
		}
    }

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 shows the collected fields, hiding the heading, separator line and text of each
		// empty one; an empty title shows the no-title string instead.
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll position is applied in a runnable posted to the
							// scroll view, after the description text has been laid out.
							scrollView.post(new Audio23808_ScrollToPositionRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					Audio23808_StreamMetadataCallback handler = new Audio23808_StreamMetadataCallback(this, item);
					trackInfoTask = new StreamMetadataTask(handler);
					((StreamMetadataTask)trackInfoTask).execute(item.getUri());
				} else {
					trackInfoItem = item;
					Audio23808_TrackInfoCallback trackInfo = new Audio23808_TrackInfoCallback(this, item);
					if (item.isAsset()) {
						trackInfoTask = new MetadataLoader(trackInfo);
						try {
							String source = item.getUri();
							// An asset is opened at playlist folder + "/" + URI, with the fixed
							// folder id when there is no playlist and the bare URI when the folder
							// is empty.
							final String parent = (playlist != null) ? playlist.getFolder() : "Audio23808/playlist_233633_62321_23808";
							String fullname;
							if ((parent != null) && !"".equals(parent)) {
								fullname = parent + "/" + source;
							} else {
								fullname = source;
							}
							((MetadataLoader)trackInfoTask).execute(getAssets().openFd(fullname));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							// Here handler is the activity's field, since the local variable of
							// that name only exists in the live-stream branch. A failed asset open
							// clears the task and item and posts the runnable that shows the info
							// anyway.
							if(handler != null) {
								handler.post(new Audio23808_ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						trackInfoTask = new FileInfoTask(trackInfo);
						((FileInfoTask)trackInfoTask).execute(item.getUri());
					}
				}
			} else {
				// With no item to look up, the error runnable is posted instead.
				if(handler != null) {
					handler.post(new Audio23808_TrackInfoErrorRunnable(this));
				}
			}
		}
    }

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens; an unknown repeat mode checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu shuffleMenu = menuItem.getSubMenu();
			if (shuffleMenu != null) {
				PlaylistMode mode = getShuffleMode();
				int resource;
				if (mode == PlaylistMode.SEQUENTIAL) {
					resource = R.id.shuffle_mode_off;
				} else {
					resource = R.id.shuffle_mode_on;
				}
				menuItem = shuffleMenu.findItem(resource);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu repeatMenu = menuItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode mode = getRepeatMode();
				int resource;
				switch (mode) {
				case ALL_TRACKS:
					resource = R.id.repeat_mode_all;
					break;
				case OFF:
					resource = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resource = R.id.repeat_mode_single;
					break;
				default:
					resource = R.id.repeat_mode_off;
					break;
				}
				menuItem = repeatMenu.findItem(resource);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing and only when the
	 * service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = (playing && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist the manager's saved status decides the action: EXPANDED
		// expands again, SAVED reloads with a one-day maximum age, and any other status does
		// nothing.
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Audio23808_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The stored list state is applied once and then dropped, so later resumes keep the user's
		// current scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}

	/**
	 * Flashes the current time while playback is paused; the receivers start and stop it.
	 */
	Blinker blinker = new Blinker(new Audio23808_BlinkRunnable(this));
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Set when the activity is being recreated for a configuration change; onPause clears it.
		retainedInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		// Kept until onResume, when the list can apply it.
		listState = bundle.getParcelable("listState");
	}


	/**
	 * Posted with a 1000 ms delay by refreshSeekBar while the service is playing.
	 */
	Runnable progressUpdater = new Audio23808_ProgressUpdater(this);
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing and restored from the
	 * bundle in onCreate.
	 */
	String statusText;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	SeekBar seekBar;
	private boolean retainedInstance;
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The list state is kept both in the field and in the bundle.
		listState = getListView().onSaveInstanceState();
		bundle.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is only captured while track info is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.applyActionBarTheme(actionBar, themeStyle);
		playerType = PodcastPreferences.getPlayerType(this);
		// The player is bound only once per start cycle, whereas the cache service is bound on
		// every start and unbound in onStop.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent playIntent = new Intent("fr.evdaro.sourateyassen.audio.action.START", null, this, AudioService.class);
				playIntent.putExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED");
			filter.addAction("fr.evdaro.sourateyassen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED");
			filter.addAction("fr.evdaro.sourateyassen.broadcast.TRACK_CHANGED");
			filter.addAction("fr.evdaro.sourateyassen.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver(this);
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.evdaro.sourateyassen.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.evdaro.sourateyassen.Audio23808.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.evdaro.sourateyassen.Audio23808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.evdaro.sourateyassen.Audio23808.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.evdaro.sourateyassen.Audio23808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.evdaro.sourateyassen.Audio23808.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// The seek bar and controls are brought in line with the service as soon as the activity
		// starts.
		refreshSeekBar();
    }

	/**
	 * Looks the seek bar up on every call because onStop clears it. It is enabled only while the
	 * service plays this list. Then the maximum, position and total time are copied, with -1 shown
	 * as 0:00, and the progress updater is scheduled while playing.
	 */
	final void refreshSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
	    	if ((audioService != null) && isPlayingThisPlaylist()) {
	    		seekBar.setEnabled(true);
	        	if (audioService.hasStarted()) {
	        		seekBar.setMax(audioService.getDuration());
	        		if (trackTitleView == null) {
	        			setTrackTitle(audioService.getNowPlayingText());
	        		}
	        		int pos = audioService.getCurrentPosition();
					if (pos != -1) {
	    				seekBar.setProgress(pos);
	    	        	setCurrentTime(TimeFormatter.format(pos));
	                } else {
	                	seekBar.setProgress(0);
			        	setCurrentTime("0:00");
	                }
	    			int duration = audioService.getDuration();
	    			if (duration != -1) {
	    				setTotalTime(TimeFormatter.format(duration));
	        		} else {
	                	setTotalTime("0:00");
			        }
	        		if (audioService.isPlaying()) {
	        			seekBar.postDelayed(progressUpdater, 1000);
	        		}
	        	} else {
	        		seekBar.setProgress(0);
	        	}
	    		seekBar.setOnSeekBarChangeListener(new Audio23808_SeekBarListener(this));
	    		// The play and pause buttons follow the service's real playing state.
	    		updatePlayPauseButtons(audioService.isPlaying());
	    	} else {
	    		seekBar.setEnabled(false);
	    	}
		}
    }
	
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView== null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * True only when the service is bound, this activity has a list, and the service's list is the
	 * same playlist.
	 */
	final boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && 
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable) {
			if (!Audio23808_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds and clears both flags, so the next onStart binds afresh.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so that later lookups find the views again; any pending spinner
		// is hidden.
		trackTitleView = null;
		seekBar = null;
		hideRefreshing();
		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent is started.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("fr.evdaro.sourateyassen.Audio23808.PlaylistManager.action.SAVE", null, this, Audio23808_PlaylistManager.class);
		intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", "Audio23808_playlist.json");
		Audio23808_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The saved preference wins; the playlist, then the service, then OFF are used only when no
	 * preferences object is returned. A saved name that is not a RepeatMode constant makes valueOf
	 * throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeat = null;
		SharedPreferences prefs = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeat = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = RepeatMode.OFF;
			}
		}
		return repeat;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the final default.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode shuffle = null;
		SharedPreferences prefs = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffle = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.getPlaylistMode();
			} else if (audioService != null) {
				shuffle = audioService.getPlaylistMode();
			} else {
				shuffle = PlaylistMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/**
	 * Shows the spinner in the refresh item if the item exists. Otherwise it records the request
	 * in refreshInProgress for onCreateOptionsMenu.
	 */
	private void showRefreshing() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}
	
	final void hideRefreshing() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Publishes an empty playlist with the folder, saved modes and owner in the manager's slot,
	 * then sends the resource array ids and file name with save-after-expanding on. The result
	 * returns as PLAYLIST_EXPANDED or an ERROR status.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("fr.evdaro.sourateyassen.Audio23808.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio23808_PlaylistManager.class);
		String id = "Audio23808/playlist_233633_62321_23808";
		Playlist newList = new PlaylistBuilder(this).setFolder(id).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode())
				.setOwnerClassName(getClass().getName()).build();
		if (newList != null) {
			Audio23808_PlaylistManager.setCurrentPlaylist(newList);
			intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio23808_track_files);
			intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio23808_track_titles);
			intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio23808_track_descriptions);
			intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio23808_track_types);
			intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", "Audio23808_playlist.json");
			intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshing();
		} else {
			// If the playlist cannot be built, the user is told and the list is redrawn from the
			// current playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
}
