/*
 * Shows a playlist of audio tracks in a list with play, pause, skip, shuffle and repeat controls,
 * and drives a bound AudioService by starting it with action intents. The playlist is either built
 * at once from resource arrays or requested from Audio23801_PlaylistManager, whose results arrive
 * as broadcasts. onStart binds the audio and cache services and registers three broadcast
 * receivers, and onStop undoes all of these. Shuffle and repeat settings live in one shared
 * preferences file and are copied into both the viewed playlist and the service's playlist.
 * Context menu entries and the track info dialogs act on the track at the clicked row plus
 * listOffset.
 */
package fr.evdaro.sourateyassen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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

/**
 * Acts as the click listener for the player control views wired up in onCreate, so every control
 * click goes through onClick.
 */
public class Audio23801 extends SherlockListActivity implements View.OnClickListener {
	static boolean continuePlaying = true;

	/**
	 * Static, so one helper serves every instance; onCreate asks it whether the action bar should
	 * use home-as-up.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * Created with the activity on its main thread; onPrepareDialog posts the track info result
	 * and error runnables through it.
	 */
	private final Handler handler = new Handler();
	Blinker blinker = new Blinker(new Audio23801_BlinkRunnable(this));
	/**
	 * Posted by updateSeekBar with a one second delay while the service is playing.
	 */
	Runnable progressUpdater = new Audio23801_ProgressUpdater(this);
	
	// Current track info dialog
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are read by onPrepareDialog for dialog 2 and written to the instance
	 * state bundle, so the dialog can be refilled after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata is being loaded or shown; set by context menu group 6, saved as
	 * "GettingTrackInfo" and cleared in onDestroy or when opening an asset fails.
	 */
	AudioItem trackInfoItem;
	/**
	 * Inflated once in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to
	 * find the dialog's fields and its scroll view.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;

	/**
	 * The running metadata loader, kept so onDestroy can cancel it.
	 */
	InfoTask trackInfoTask;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private Audio23801_CacheSyncTask cacheSyncTask;

	/**
	 * True when the track arrays need expanding through the playlist manager; it decides whether
	 * onRestart reloads and onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until the options menu is inflated, and null whenever the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Reset to false in onCreate; while true, updateList compares the viewed playlist with the
	 * service's and may start playback, then clears it so the check runs once.
	 */
	boolean needsSync;
	/**
	 * Records a refresh spinner that was requested before the menu item existed;
	 * onCreateOptionsMenu shows it once the item is found.
	 */
	private boolean progressPending;

	private boolean retainingConfig;
	private Parcelable listState;

	// Services
	AudioService audioService;
	/**
	 * The service fields may be null; each use checks for null directly or through
	 * isServicePlayingPlaylist.
	 */
	AudioCacheService cacheService;

	// Broadcast receiver
	private Audio23801_AudioServiceReceiver audioServiceReceiver;
	/**
	 * The receivers are registered in onStart and unregistered and nulled in onStop; the null
	 * checks in onStart keep a receiver from being registered twice.
	 */
	private Audio23801_PlaylistManagerReceiver playlistManagerReceiver;
	private Audio23801_SetRingtoneReceiver ringtoneReceiver;

	// Configuration management
	private int rotation = -1;

	// Player type
	private PlayerType playerType = PlayerType.STREAM;
	boolean showCurrentTime = false;

	// Offset of list positions in the playlist
	private int listOffset;

	// Menu items
	private boolean ringtoneEnabled = true;
	/**
	 * The menu flags are set only here; they decide which context menu entries onCreateContextMenu
	 * adds and whether onContextItemSelected acts on them.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Theme
	int themeIndex = -1;

	// Toast for user feedback
	private Toast toast = null;
	
	AudioCache audioCache;
	/**
	 * The playlist shown in the list; it can differ from the playlist the audio service is
	 * playing.
	 */
	Playlist playlist;

	private ImageView backgroundImage;
	/**
	 * The view fields are looked up lazily by the setters that use them; onStop clears
	 * trackTitleView and seekBar so they are found again after the next start.
	 */
	SeekBar seekBar;
	private ImageButton pauseButton;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists so it can be saved and
	 * restored.
	 */
	String statusText;
	
	/**
	 * bound is true once connected, bindRequested once bindService has been called; onStop unbinds
	 * when either is set and resets both.
	 */
	boolean bound = false;
	private boolean bindRequested = false;
	boolean cacheServiceBound;

	private ServiceConnection serviceConnection = new Audio23801_AudioServiceConnection(this);

	private ServiceConnection cacheConnection = new Audio23801_CacheServiceConnection(this);

	/**
	 * Formats as title (artist, album, year), listing only the non-empty parts: title "T", artist
	 * "A" and year "Y" give "T (A, Y)", a title alone gives "T". Shoutcast items get a space and
	 * their URI appended. With no title the URI is used, and a null item or one with neither
	 * yields an empty argument to the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String itemTitle = item.getTitle();
			if (itemTitle != null && (itemTitle.length() > 0)) {
				String nowPlayingTemp;
				nowPlayingTemp = itemTitle;
				String itemArtist = item.getArtist();
				String itemAlbum = item.getAlbum();
				String itemYear = item.getYear();

				boolean hasArtist = ((itemArtist != null) && (itemArtist.length() > 0));
				boolean hasAlbum = ((itemAlbum != null) && (itemAlbum.length() > 0));
				boolean hasYear = ((itemYear != null) && (itemYear.length() > 0));

				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingTemp += " (";

					// Build <track title> (<artist>, <album>, <year>) string
					if (hasArtist) {
						nowPlayingTemp += itemArtist;

						if (hasAlbum) {
							nowPlayingTemp += ", " + itemAlbum;
						}
						if (hasYear) {
							nowPlayingTemp += ", " + itemYear;
						}
					} else if (hasAlbum) {
						nowPlayingTemp += itemAlbum;

						if (hasYear) {
							nowPlayingTemp += ", " + itemYear;
						}
					} else if (hasYear) {
						nowPlayingTemp += itemYear;
					}

					nowPlayingTemp += ")";
				}

				// For shoutcast streams, append the item's URI
				if (item.isShoutcast()) {
					if (nowPlayingTemp.length() > 0) {
						nowPlayingTemp += " ";
					}
					nowPlayingTemp += item.getUri();
				}

				nowPlayingText = nowPlayingTemp;
			} else {
				// Without a title, fall back to the item's URI when it has one.
				String title = item.getUri();
				if ((title != null) && (title.length() > 0)) {
					nowPlayingText = item.getUri();
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that position is
	 * valid and gives an item, and that the item is not a live stream; each failure shows a long
	 * toast. The work itself is handed to SetRingtoneService with the item, folder and type, and
	 * its RINGTONE_SET or ERROR broadcasts reach ringtoneReceiver. ringtoneType must be one of the
	 * three RingtoneManager types, or getRingtoneTypeName throws.
	 */
	private void setRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						// Streams cannot be used as ringtones
						String toastMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(Audio23801.this, toastMessage, Toast.LENGTH_LONG)
							.show();
					} else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						i.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(i);
					} else {
						Toast.makeText(Audio23801.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
					}
				} else {
					Toast.makeText(Audio23801.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				}
			} else {
				Toast.makeText(Audio23801.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		} else {
			String toastMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(Audio23801.this, toastMessage, Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * maxPlaylistAge is in milliseconds; onCreate passes 0 while a track was being inspected and
	 * 24*60*60*1000 = 86,400,000 (one day) otherwise, and onRestart passes one day. The outcome
	 * comes back as a playlist manager broadcast.
	 */
	private void loadPlaylist(long maxPlaylistAge) {
		Intent intent = new Intent("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.action.LOAD", null, this, Audio23801_PlaylistManager.class);
		intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", "Audio23801_playlist.json");
		intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(intent);
	}

	/**
	 * Reuses the existing adapter when there is one so the list view keeps it, and only swaps the
	 * playlist inside it.
	 */
	void updateList(ListView lv) {
		if (lv != null) {
			// Create and assign a new playlist adapter if one does not yet exist. Otherwise,
			// update adapter so that list reflects the change in the playlist from shuffled
			// to sequential or the reverse
			if (getListAdapter() == null) {
				// There is no adapter yet. Create one and assign it to the list view
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio23801);
				setListAdapter(adapter);

			} else {
				// There is already an adapter. Update it.
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the previous position in the list
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// playTrack reads from the list adapter, so this check has to come after the adapter
			// is assigned above.
			if ((needsSync) && (playlist != null) && (audioService != null)) {
				// Are we synched with the audio service?
				boolean uiInSync = playlist.isSamePlaylist(audioService.getPlaylist());

				// Playback restarts at track 0 when the service is stopped, or when it is active
				// on a different playlist; in any other state the service is left alone.
				if ((audioService.isStopped()) ||
						((audioService.isActive()) && (!uiInSync))) {
					// Start playing the playlist from the first track
					playTrack(0);
				} 

				needsSync = false;
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the shuffle-off icon.
	 */
	void updateShuffleIndicator(PlaylistMode playlistMode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playlistMode) {
			case SEQUENTIAL:	shuffleIndicator.setImageDrawable
										 (getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
								break;
			case SHUFFLE:    	shuffleIndicator.setImageDrawable
										 (getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
								break;
			default:			shuffleIndicator.setImageDrawable
										 (getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
								break;
			}
		}
	}

	/**
	 * Applies the mode to the viewed playlist and to the service's playlist, then updates the
	 * indicator, stores the mode as "PLAYLIST_MODE" for getShuffleMode, and shows userFeedback
	 * when it is non-empty. Options menu callers pass null, so their change is silent.
	 */
	private void setShuffleMode(PlaylistMode playlistMode, String userFeedback) {
		// Store new playlist setting
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			// When shuffle mode is activated: create shuffled playlist
			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		// The service is updated even when no playlist is viewed.
		if (audioService != null) {
			// Sync new playlist setting with audio service
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.setPlaylistMode(playlistMode);
			// When shuffle mode is activated: shuffle the service's playlist unless
			// it has the same tracks as the playlist the user is viewing
			if (playlistMode == PlaylistMode.SHUFFLE) {
				if ((playlist == null) || (!audioPlaylist.hasSameTracks(playlist))) {
					audioPlaylist.shuffle();
				}
			}
		}

		// Update UI
		updateShuffleIndicator(playlistMode);
		// Remember the new setting even if player is destroyed
		SharedPreferences settings = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously, so the next getShuffleMode call reads the new
				// value.
				editor.commit();
			}
		}
		// Notify the user that shuffle mode has been updated
		if ((userFeedback != null) && (userFeedback.length() > 0)) {
			showToast(userFeedback);
		}
	}

	/**
	 * Any mode without its own case shows the repeat-off icon.
	 */
	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:			repeatIndicator.setImageDrawable
					  					(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
			                    break;
			case ONE_TRACK:    	repeatIndicator.setImageDrawable
					  					(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
			                    break;
			case ALL_TRACKS:	repeatIndicator.setImageDrawable
					  					(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
			                    break;
			default:			repeatIndicator.setImageDrawable
					  					(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
			                    break;
			}
		}
	}

	/**
	 * Same order as setShuffleMode: service, viewed playlist, indicator, stored "REPEAT_MODE"
	 * preference, then the optional toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String userFeedback) {
		// Sync new setting with audio service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		// Store new playlist setting
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		// Update UI
		updateRepeatIndicator(repeatMode);
		// Remember the new setting even if player is destroyed
		SharedPreferences settings = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// Notify the user that repeat mode has been updated
		if ((userFeedback != null) && (userFeedback.length() > 0)) {
			showToast(userFeedback);
		}
	}

	/**
	 * Keeps a single Toast and updates its text, so a new message replaces the one showing rather
	 * than queuing behind it.
	 */
	private void showToast(String toastText) {
		if ((toastText != null) && (toastText.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Pause is visible only when playing is true and the service is on the viewed playlist;
	 * otherwise play is shown. For example, when the service is playing a different playlist, play
	 * stays visible.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean audioServiceIsPlaying = playing && isServicePlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (audioServiceIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (audioServiceIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	// Whether the cache service holds a cached file for the given URI
	boolean isTrackCached(String uri) {
		// The order of the checks keeps getPath from being called without a bound cache service or
		// with a null or empty URI.
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Makes index the current track, hands the viewed playlist to the service with continuePlaying
	 * off, and starts the service's play action with TRACK_INDEX. It reads the item from the list
	 * adapter, so it needs updateList to have set one.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			// Move to the selected item in the playlist
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			audioService.setContinuePlaying(false);

			// Start playing the selected track
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX", index);

			startService(i);
			// Look up the track title view again when it is needed
			trackTitleView = null;

			// Bind to the audio service if needed
			if (!bound) {
				bindRequested = true;
				bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);

			} else {
				// Already bound, so the seek bar can be refreshed at once.
				updateSeekBar();
			}
		}
	}

	/**
	 * Make the given playlist the audio service's playlist, keeping the current track
	 * and the playback state of the playlist the service was using.
	 */
	void mergePlaylist(Playlist fixedPlaylist) {
		if (audioService != null) {
			if (fixedPlaylist != null) {
				// This local shadows the field: it is the service's playlist, while this.playlist
				// is the viewed one.
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null) {
					Playlist.ensureInitialized();
					// When the service already holds the viewed playlist object, the current index
					// is kept as it is.
					if (!playlist.equals(this.playlist)) {
						if (!playlist.isSamePlaylist(fixedPlaylist)) {
							// The service plays another playlist: leave it as it is
							return;
						}

						// Try to find the position of the current track in the fixed playlist
						int currentTrackIndex = playlist.getCurrentIndex();
						if ((currentTrackIndex == -1) || (!(AudioItem.isSameTrack(playlist.getItem(currentTrackIndex), audioService.getCurrentItem())))) {
							AudioItem currentTrack = audioService.getCurrentItem();
							if (currentTrack != null) {
								currentTrackIndex = fixedPlaylist.indexOf(currentTrack);
								if (currentTrackIndex == -1) {
									// Search for the track by its URI
									currentTrackIndex = fixedPlaylist.indexOfUri(currentTrack.getUri());
								}
							} else {
								currentTrackIndex = -1;
							}
						}

						// An index of -1 leaves fixedPlaylist's current index unchanged.
						if (fixedPlaylist.isValidIndex(currentTrackIndex)) {
							fixedPlaylist.setCurrentIndex(currentTrackIndex);
						}
					}
					// The playback state is copied whenever the service had a playlist, including
					// when it was the viewed one.
					fixedPlaylist.setState(audioService.getState());
				}

				// Make fixed playlist the audio service's playlist
				audioService.setPlaylist(fixedPlaylist);
				audioService.updatePlaylist();
			}
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: 		ringtoneTypeName = this.getString(R.string.ringtone);
														break;
			case RingtoneManager.TYPE_NOTIFICATION: 	ringtoneTypeName = this.getString(R.string.notification_sound);
														break;
			case RingtoneManager.TYPE_ALARM: 			ringtoneTypeName = this.getString(R.string.alarm_sound);
														break;
			default: 								    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return ringtoneTypeName;
	}

	void setCurrentTimeText(String currentTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}

	/**
	 * statusText is stored even when the title view is missing, so it can be saved as "StatusText"
	 * and restored in onCreate.
	 */
	final void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Builds a playlist with the folder, stored modes and owner class but no tracks, publishes it
	 * through setCurrentPlaylist, and sends EXPAND with the resource ids of the four track arrays,
	 * the JSON file name and SAVE_AFTER_EXPANDING. The spinner stays on the refresh item until
	 * hideRefreshProgress runs.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio23801_PlaylistManager.class);

		// Build the playlist
		Playlist newPlaylist = new PlaylistBuilder(this)
									.setFolder("Audio23801/playlist_233633_62321_23801")
									.setLoadMode(PlaylistLoadMode.AUTOMATIC)
									.setPlaylistMode(this.getShuffleMode())
									.setRepeatMode(this.getRepeatMode())
									.setOwnerClassName(this.getClass().getName())
									.build();

		if (newPlaylist != null) {
			// Published before startService, so it is in place when the EXPAND request is sent.
			Audio23801_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio23801_track_files);
			intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio23801_track_titles);
			intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio23801_track_descriptions);
			intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio23801_track_types);
			intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", "Audio23801_playlist.json");
			intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);

			// Show "refresh" progress indicator in action bar
			showRefreshProgress();

		} else {
			// If building fails, the list is still refreshed from the current playlist.
			Toast.makeText(Audio23801.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
				.show();
			updateList(getListView());
		}
	}

	/**
	 * The stored value wins, with OFF as its default. getString always returns a name here and
	 * valueOf throws on unknown names, so the playlist and service fallbacks are reached only when
	 * getSharedPreferences gives null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getPlaylistMode();
			} else {
				shuffleMode = PlaylistMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first visible row and the pixel offset of its top, negative when partly scrolled
	 * off; row 12 with top -30 is restored by setSelectionFromTop(12, -30). These go to the
	 * activity's own preferences, not the shared file the modes use.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View currentItemView = getListView().getChildAt(0);
		int listTop = (currentItemView == null) ? 0 : (currentItemView.getTop());

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Only compares playlists; the playback state is not consulted, so callers such as
	 * updatePlayPauseButtons combine it with their own playing flag.
	 */
	final boolean isServicePlayingPlaylist() {
		boolean audioServiceIsPlaying = false;
		if (audioService != null) {
			if (playlist != null) {
				audioServiceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}
		return audioServiceIsPlaying;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
		// none.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Create the intent to share the title of the track that is playing or
	 * about to play
	 */
	private Intent createShareIntent() {
		String nowPlayingText = "";

		// If the service has started, base the sharing message on what the
		// service is playing instead of on the currently selected audio item
		if ((audioService != null) && (audioService.hasStarted())) {
			// The no_track placeholder text is not shared.
			String trackTitle = audioService.getNowPlayingText();
			if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
				nowPlayingText = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				// For shoutcast streams, append the item's URI
				if (item.isShoutcast()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.getUri();
				}
			}
		} else {
			// Still waiting to start playing service
			int currentTrackIndex = -1;
			if (playlist != null) {
				currentTrackIndex = playlist.getCurrentIndex();
			}

			if (currentTrackIndex != -1) {
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}
		}

		// No leads to go on? Share the application name
		if (nowPlayingText.length() == 0) {
			String appName = ActionBarHelper.getAppName(this, themeIndex);

			nowPlayingText = getString(R.string.listening_to, appName);
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

		return intent;
	}

	/**
	 * When the menu is not inflated yet, the request is remembered in progressPending, which
	 * onCreateOptionsMenu replays and onSaveInstanceState keeps across recreation.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears progressPending too, so a later menu inflation shows no spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Looks the seek bar up again on each call because onStop clears it. The bar is enabled only
	 * while the service plays the viewed playlist, and its maximum is the track duration in the
	 * service's units.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isServicePlayingPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.hasStarted()) {
					seekBar.setMax(audioService.getDuration());

					// Set the track title if it has not been shown yet
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 shows 0 and "0:00"; a duration of -1 likewise shows "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
	
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						// Each call posts one more progressUpdater. It is scheduled only while
						// playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each call and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new Audio23801_SeekBarListener(this));
				
				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * setCurrentPlaylist runs before startService, so the playlist is in place when SAVE is sent.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.action.SAVE", null, this, Audio23801_PlaylistManager.class);
		intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", "Audio23801_playlist.json");
		Audio23801_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/* ###########################
	 * Methods inherited
	 * ###########################
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The helper is notified before super, since super's default handling finishes the
		// activity.
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play hands the viewed playlist to the service and starts its current track, or track 0 with
	 * no playlist. Prev and next go to the service only while it plays the viewed playlist;
	 * otherwise they move the viewed playlist's current index and redraw the list. Shuffle
	 * toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View v) {
		
		if (v != null) {
			Intent intent;

			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Let the service skip when it plays this playlist
				if (isServicePlayingPlaylist())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				// Otherwise move through the viewed playlist
				else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio23801.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						 .show();
				}
			} else if (id == R.id.next) {
				// Let the service skip when it plays this playlist
				if (isServicePlayingPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				// Otherwise move through the viewed playlist
				else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio23801.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				PlaylistMode shuffleMode = this.getShuffleMode();
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (shuffleMode == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
				case OFF:			setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
									break;
				case ONE_TRACK:    	setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
									break;
				case ALL_TRACKS:	setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
									break;
				default:			break;
				}
			}
		}
	}

	/**
	 * The item id holds the list row and the group id picks the action; listOffset turns the row
	 * into a playlist index. An id of -1, or an unknown group, goes to super. Groups 1 to 4 and 6
	 * come from onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean success = true;
		int position = item.getItemId();

		if (position != -1) {
			position += listOffset;

			Intent intent;
			// 1 to 3 set sounds, 4 shares, 6 loads track info, 11 and 12 download, 13 cancels a
			// download, 14 and 15 play, 16 pauses, 17 stops, 18 resets progress, 19 deletes cached
			// audio.
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled) {
					// Share action
					intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);

							// No leads to go on? Share the application name
							if (nowPlayingText.length() == 0) {
								String appName = ActionBarHelper.getAppName(this, themeIndex);

								nowPlayingText = getString(R.string.listening_to, appName);
							}

							// Share intent
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

						} else {
							Toast.makeText(Audio23801.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								 .show();
						}
					} else {
						Toast.makeText(Audio23801.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				// Get metadata for the selected track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();

						// Remember the item for which to show metadata
						trackInfoItem = audioItem;
						// Dialog 3 is the progress dialog; onPrepareDialog starts the metadata
						// loader for trackInfoItem.
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Live streams and items that are not cacheable are not downloaded.
						if (audioItem.isCacheable() && (!audioItem.getType().isLiveStream())) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.getUri(), false, true);
							} else {
                                // Without a bound cache service the request is sent as an intent;
                                // AUTOPLAY true here matches the last argument in the bound call
                                // above.
                                intent = new Intent("fr.evdaro.sourateyassen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}

				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isCacheable() && (!audioItem.getType().isLiveStream())) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.getUri(), false, false);
							} else {
                                intent = new Intent("fr.evdaro.sourateyassen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}

				break;
			case 13:
				// Cancel the download of the selected track
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.getUri());
						}
					}
				}
				break;
			case 14:
				playTrack(position);
				break;
			case 15:
				// Make the track at position in the playlist the current track and
				// start playing it
				playTrack(position);
				break;

			case 16:
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							// Pausing (and stopping in group 17) acts only when the row is the
							// service's current track on the viewed playlist.
							if (playlist.isCurrentIndex(position)) {
								audioService.updatePlaylist();
								audioService.setContinuePlaying(false);

								intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
				}
				break;
			case 17:
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.updatePlaylist();
								audioService.setContinuePlaying(false);

								intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
				}
				break;
			case 18:
				boolean isUnplayed = false;
				if (audioService != null) {
					if (playlist != null) {
						// For the service's current track, playback is also rewound to 0; any
						// other track only has its stored progress reset, which needs the cache
						// service.
						if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
							// The selected track is the current track of the service
							audioService.updatePlaylist();
							audioService.setContinuePlaying(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUri(position), 0);
							}
							
							isUnplayed = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUri(position), 0);
								
								isUnplayed = true;
							}
						}

						// Update the UI
						if (isUnplayed) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteAudio(audioItem.getUri());
						} else {
                            intent = new Intent("fr.evdaro.sourateyassen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}

				break;
			default:
				// Groups without a case go to super.
				success = super.onContextItemSelected(item);
			}
		} else {
			success = super.onContextItemSelected(item);
		}

		return success;
	}

	/**
	 * Inflates the control panel, wires the controls and theme, restores saved state, and then
	 * gets a playlist: by requesting one from the playlist manager, by building one from
	 * resources, or by waiting while the manager is busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// UI
		setContentView(R.layout.audio_list);
		// Inflate the control panel at the bottom of the player
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated layout gives its root view.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			} else {
				// Set the color of the title
				TextView statusTextView = (TextView) view.findViewById(R.id.track_title);
				if (statusTextView != null) {
					try {
						// If parsing throws IllegalArgumentException, the layout's own color
						// stays.
						statusTextView.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Keep the default color
					}
				}
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton playerButton = (ImageButton) findViewById(R.id.prev);
		if (playerButton != null) {
			playerButton.setOnClickListener(this);
		}
		playerButton = (ImageButton) findViewById(R.id.next);
		if (playerButton != null) {
			playerButton.setOnClickListener(this);
		}
		View playerContent = findViewById(R.id.indicator_shuffle_box);
		if (playerContent != null) {
			playerContent.setOnClickListener(this);
		}
		playerContent = findViewById(R.id.indicator_repeat_box);
		if (playerContent != null) {
			playerContent.setOnClickListener(this);
		}

		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeIndex);
		}

		// Create a context menu
		ListView listView = getListView();
		registerForContextMenu(listView);

		// Background image
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio23801_background_image);
		}

		boolean inspectingTrack;
		if (savedInstanceState != null) {
			// Track info dialog
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track was being inspected if an item was saved mid-load or the info dialog was
			// open.
			inspectingTrack = (trackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			inspectingTrack = false;
		}

		// Get/generate a playlist
		needsSync = false;
		// While the manager is busy, no second request is sent; its broadcast will bring the
		// playlist.
		if (!Audio23801_PlaylistManager.isLoadingOrExpanding(this)) {
			// Playlist service is not busy
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio23801_track_types, R.array.Audio23801_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum playlist age depends on whether the user was inspecting a track
				loadPlaylist(((showingTrackInfo) || (inspectingTrack)) ? 0 : 24*60*60*1000);
			} else {
				// Generate the playlist based on the selected audio resources
				playlist = new PlaylistBuilder(this)
									.setFolder("Audio23801/playlist_233633_62321_23801")
									.setTracks(this, R.array.Audio23801_track_files, R.array.Audio23801_track_titles, R.array.Audio23801_track_descriptions, R.array.Audio23801_track_types)
									.setLoadMode(PlaylistLoadMode.AUTOMATIC)
									.setPlaylistMode(this.getShuffleMode())
									.setRepeatMode(this.getRepeatMode())
									.setOwnerClassName(this.getClass().getName())
									.build();

				// Update the list adapter (will update the list view too)
				updateList(listView);
			}
		} else {
			// After recreation these flags were already restored from the bundle, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio23801_track_types, R.array.Audio23801_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio23801_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume buttons control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleHelper.onCreate(this);

		ActivityHelper.init(this);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The display rotation at creation is kept in rotation.
			rotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoBase) {
		super.onCreateContextMenu(menu, v, menuInfoBase);

		// Only items in the playlist will show a context menu
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoBase;
		// The row plus listOffset gives the playlist index; the menu item ids keep the raw row,
		// and onContextItemSelected adds the offset again.
		int position = menuInfo.position + listOffset;

		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				// Menu header
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.getTitle());

					menu.add(6, menuInfo.position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Menu
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, menuInfo.position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, menuInfo.position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, menuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, menuInfo.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Id 0 is the about dialog, 2 the track info dialog and 3 the indeterminate progress shown
	 * while metadata loads. Dialogs shown with showDialog are created once per id, so
	 * trackInfoView is inflated once and refilled by onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 0: {
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		}
		case 2: {
			// Set the layout and title
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			// Build the dialog
			dialog = new AlertDialog.Builder(Audio23801.this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new Audio23801_TrackInfoOkListener(this))
							.setOnCancelListener(new Audio23801_TrackInfoCancelListener(this))
							.create();
			break;
		}
		case 3: {
			ProgressDialog progressDialog;

			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Audio23801_LoadTaskCancelListener(this));
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}

		return dialog;
	}

	/**
	 * The share provider gets its intent when the menu is built, so it describes the track at that
	 * moment. The refresh item is kept only when needRefreshAction is set, and a pending spinner
	 * is shown as soon as the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				shareActionProvider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels the running metadata task and drops the service reference and background drawables
	 * so they are not held after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();

		// Cancel loading track info
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Release all resources
		trackInfoItem = null;

		this.audioService = null;

		// Release background image
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * The row plus listOffset gives the playlist index; negative results do nothing.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Start from the selected audio item, if available
		int index = position + listOffset;

		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;

		switch (item.getItemId()) {
		case R.id.stop: {
			success = true;

			// Stop the audio service
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		// The list position is saved first so updateList can restore it after the expansion.
		case R.id.refresh: {
			success = true;

			// Expand the playlist again
			saveListPosition();
			expandPlaylist();
			break;
		}
		case R.id.share: {
			success = true;

			// Share action
			Intent intent = createShareIntent();
			startActivity(intent);
			break;
		}

		// The shuffle and repeat cases return without setting success. This leaves the item to
		// ActionBarHelper and super as well.
		case R.id.shuffle_mode_on: {
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
		}

		// The repeat entries take effect only when a playlist exists; otherwise they fall through
		// like any other unhandled item.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				success = true;
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;
		}

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				success = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				success = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;
		}
		
		// This entry only shows the no_current_track toast.
		case R.id.goto_current_track: {
			Toast.makeText(Audio23801.this, R.string.no_current_track, Toast.LENGTH_LONG)
			 .show();
			success = true;
			break;
		}
		}

		// ActionBarHelper and super are asked only when no case above handled the item.
		if ((success) || (ActionBarHelper.handleOptionsItem(this, item)) || (super.onOptionsItemSelected(item))) {
			success = true;
		}

		return success;
	}

	/**
	 * Saving on each pause gives updateList a position to restore later; retainingConfig is
	 * cleared here and set again in onRetainNonConfigurationInstance.
	 */
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();

		// Remember the list position
		saveListPosition();

		retainingConfig = false;
	}


	/**
	 * Id 2 fills the info dialog from the trackInfo fields: each of artist, album, year, shoutcast
	 * and description shows its heading, line and text only when non-empty, and a missing title
	 * shows track_has_no_title. Id 3 starts the loader for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Fill the track info dialog only if the user was looking at it
			if ((showingTrackInfo) && (trackInfoView != null)) {
				// Textual information
				TextView view;

				view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						view.setText(trackInfoTitle);
					} else {
						// Oops, a title is missing
						view.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeader, artistLine;
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					// Make header and line visible
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide header, line and field
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				View albumHeader, albumLine;
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				albumHeader = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					// Make field visible
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide field
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				View yearHeader, yearLine;
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				yearHeader = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					// Make field visible
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide field
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				View shoutcastHeader, shoutcastLine;
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					// Make field visible
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide field
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				View descriptionHeader, descriptionLine;
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					// Make field visible
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted rather than run at once, so the saved scroll offset is
							// applied after this method has set the dialog's text.
							scrollView.post(new Audio23801_ScrollToPositionRunnable(this, scrollView));
						}

					}
				} else {
					// Hide field
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// The loader depends on the item kind. Streams use StreamMetadataTask, assets a
			// MetadataLoader on an AssetFileDescriptor, and anything else FileInfoTask. trackInfoTask
			// holds it so onDestroy and the cancel listener can stop it.
			final AudioItem ti = trackInfoItem;
			if (ti != null) {
				if (ti.getType().isLiveStream()) {
					// Keep track of this item
					this.trackInfoItem = ti;

					// Start loading the stream's metadata
					Audio23801_StreamMetadataCallback metadataCallback = new Audio23801_StreamMetadataCallback(Audio23801.this, ti);
					StreamMetadataTask streamMetadataTask = new StreamMetadataTask(metadataCallback);
					trackInfoTask = streamMetadataTask;
					streamMetadataTask.execute(ti.getUri());
				} else if (ti.isAsset()) {
					// Keep track of this item
					this.trackInfoItem = ti;

					// Start loading the asset's metadata
					Audio23801_TrackInfoCallback callback = new Audio23801_TrackInfoCallback(Audio23801.this, ti);
					MetadataLoader dataLoader = new MetadataLoader(callback);
					trackInfoTask = dataLoader;
					try {
						AssetFileDescriptor afd;
						String uri = ti.getUri();
						// The viewed playlist's folder is used when there is one, otherwise the
						// fixed playlist folder; a null or empty folder opens the URI as a path on
						// its own.
						String folder = (this.playlist != null) ? this.playlist.getFolder() : "Audio23801/playlist_233633_62321_23801";

						if ((folder == null) || ("".equals(folder))) {
							afd = getAssets().openFd(uri);
						} else {
							afd = getAssets().openFd(folder + "/" + uri);
						}

						dataLoader.execute(afd);
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;

						// Post an error message
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio23801_ShowTrackInfoRunnable(Audio23801.this, ti));
						}
					}
				} else {
					// Keep track of this item
					this.trackInfoItem = ti;

					// Start loading the file's metadata
					Audio23801_TrackInfoCallback callback = new Audio23801_TrackInfoCallback(Audio23801.this, ti);
					FileInfoTask fileInfoTask = new FileInfoTask(callback);
					trackInfoTask = fileInfoTask;
					fileInfoTask.execute(ti.getUri());
				}
			} else if (handler != null) {
				// With no item to inspect, an error runnable is posted.
				handler.post(new Audio23801_TrackInfoErrorRunnable(Audio23801.this));
			}
		}
	}

	/**
	 * Runs each time the menu is shown, so the checked shuffle and repeat entries follow the
	 * stored preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the menu items that match the stored shuffle and repeat settings
		MenuItem playlistItem = menu.findItem(R.id.shuffle_mode);
		if (playlistItem != null) {
			SubMenu submenu = playlistItem.getSubMenu();
			if (submenu != null) {
				PlaylistMode playlistMode = this.getShuffleMode();
				playlistItem = submenu.findItem((playlistMode == PlaylistMode.SEQUENTIAL) ?
															  R.id.shuffle_mode_off :
															  R.id.shuffle_mode_on);
				if (playlistItem != null) {
					playlistItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = this.getRepeatMode();

				int repeatModeResourceId;
				switch (repeatMode) {
				case OFF:			repeatModeResourceId = R.id.repeat_mode_off;
									break;
				case ONE_TRACK:    	repeatModeResourceId = R.id.repeat_mode_single;
									break;
				case ALL_TRACKS:	repeatModeResourceId = R.id.repeat_mode_all;
									break;
				default:			repeatModeResourceId = R.id.repeat_mode_off;
									break;
				}
				repeatItem = submenu.findItem(repeatModeResourceId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed: EXPANDED expands again, SAVED reloads with a
		// one day age, and any other status does nothing.
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Audio23801_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24*60*60*1000);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Kept until onResume, which applies it to the list once and clears it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityLifecycleHelper.onResume(this);
	}
	/**
	 * Remember that the activity is retained for a configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;

		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate and onRestoreInstanceState read back, including the list
	 * state, the track info fields and the pending menu state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save the list position
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		// Track info dialog
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scrollbar position for track dialog
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Start the progress indicator when action bar has been inflated
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		// Remember what refresh button should be displayed when action bar has been inflated
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		// Remember if user can expand the playlist
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Store the text in the status bar
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the audio service with a START intent unless bound or pending, binds the cache service
	 * on every start to pair with the unbind in onStop, and registers the receivers. updateSeekBar
	 * then runs; until the connection sets audioService it leaves the seek bar disabled.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityLifecycleHelper.onStart(Audio23801.this);
		
		ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);

		// Always update the player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service unless bound or a bind is pending
		if ((!bound) && (!bindRequested)) {
			bindRequested = true;

			Intent i = new Intent("fr.evdaro.sourateyassen.audio.action.START", null, this, AudioService.class);
			i.putExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Start listening to broadcasts from the audio service
		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("fr.evdaro.sourateyassen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("fr.evdaro.sourateyassen.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("fr.evdaro.sourateyassen.broadcast.ERROR");
			// Every filter also requires CATEGORY_DEFAULT.
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio23801_AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}
		// Start listening to broadcasts from ringtone service
		if (ringtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("fr.evdaro.sourateyassen.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio23801_SetRingtoneReceiver(Audio23801.this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, broadcastFilter);
			}
		}
		// Start listening to broadcasts from playlist manager
		if (playlistManagerReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio23801_PlaylistManagerReceiver(Audio23801.this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, broadcastFilter);
			}
		}

		// Update user interface and sync with playback service
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist only while the manager is idle, then cancels the sync task,
	 * unbinds both services, unregisters the receivers and clears cached views. A bind that is
	 * still pending is unbound as well, which is why bindRequested is checked too.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager prevents it
		if (playlistExpandable) {
			if (!Audio23801_PlaylistManager.isLoadingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (bound || bindRequested) {
			// Unbind from the service
			unbindService(serviceConnection);
			bound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);

		// Stop listening to broadcasts from audio service
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Stop listening to broadcasts from ringtone service
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		// Stop listening to broadcasts from playlist manager
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear cached views
		trackTitleView = null;
		seekBar = null;

		// Hide the refresh progress indicator
		hideRefreshProgress();

		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
