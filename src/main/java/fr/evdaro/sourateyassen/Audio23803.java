/*
 * Runs a playlist screen: a list of tracks with play, pause, previous and next buttons, a seek
 * bar, shuffle and repeat indicators, a per-row context menu and track information dialogs.
 * Playback happens in AudioService and downloads in AudioCacheService; the activity binds both in
 * onStart and unbinds them in onStop, sends commands to them as intents, and reads their state
 * through the bound references. Audio23803_PlaylistManager loads, expands and saves the playlist;
 * it receives the playlist through its static setCurrentPlaylist and reports back by broadcasts to
 * receivers registered in onStart. Shuffle and repeat choices persist in the shared preferences
 * named by ACTIVITY_NAME, list scroll position persists in the activity's own preferences, and
 * dialog state survives recreation through the saved-instance bundle.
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
import android.os.AsyncTask;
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

public class Audio23803 extends SherlockListActivity implements
		View.OnClickListener {

	// Constants
	private static final int INFO_DIALOG = 2;
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each dialog once, and onPrepareDialog
	 * refills it every time it is shown.
	 */
	private static final int DOWNLOAD_INFO_DIALOG = 3;
	private static final int ABOUT_DIALOG = 0;
	/**
	 * Context-menu group ids. onCreateContextMenu stores the row's list position as the item id,
	 * and onContextItemSelected switches on the group id. RINGTONE is Menu.FIRST (1), so
	 * TRACK_INFO is 6 and DELETE_OFFLINE is 19.
	 */
	private static final int RINGTONE = Menu.FIRST;
	private static final int NOTIFICATION = Menu.FIRST + 1;
	private static final int ALARM = Menu.FIRST + 2;
	private static final int SHARE = Menu.FIRST + 3;
	private static final int TRACK_INFO = Menu.FIRST + 5;
	private static final int DOWNLOAD_AUDIO = Menu.FIRST + 10;
	private static final int DOWNLOAD_START = Menu.FIRST + 11;
	private static final int DOWNLOAD_CANCEL = Menu.FIRST + 12;
	private static final int PLAY_OFFLINE = Menu.FIRST + 13;
	private static final int STREAM = Menu.FIRST + 14;
	private static final int PAUSE = Menu.FIRST + 15;
	private static final int STOP = Menu.FIRST + 16;
	private static final int RESET = Menu.FIRST + 17;
	private static final int DELETE_OFFLINE = Menu.FIRST + 18;
	/**
	 * Name of the file that Audio23803_PlaylistManager loads and saves the expanded playlist
	 * under; loadPlaylist, expandPlaylist and savePlaylist all pass it.
	 */
	private static final String PLAYLIST_FILENAME = "Audio23803_playlist.json";
	/**
	 * Folder given to PlaylistBuilder, and the asset folder prefix used to open a track's file
	 * when the playlist reports no folder of its own.
	 */
	private static final String ID = "Audio23803/playlist_233633_62321_23803";
	/**
	 * Keys in the ACTIVITY_NAME preferences. Each key holds an enum constant's name(), which
	 * getShuffleMode and getRepeatMode turn back into the constant with valueOf.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Also serves as the name of the shared preferences file that holds the shuffle and repeat
	 * modes.
	 */
	static final String ACTIVITY_NAME = "fr.evdaro.sourateyassen.AudioActivity";

	/**
	 * -1 means the theme has not been looked up yet; onCreate resolves it once, and the action bar
	 * and app-name lookups reuse it.
	 */
	int themeIndex = -1;

	// Audio player
	private PlayerType playerType = PlayerType.STREAM;

	// State
	private View trackInfoView;
	static boolean continuePlaying = true;
	private Toast toast = null;
	private Parcelable listState;
	/**
	 * True while the track info dialog is up; it is saved across recreation, and while it is true
	 * onCreate loads the playlist without the one-day age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose metadata is being fetched for the dialogs. onPrepareDialog reads it to pick a
	 * loader, onDestroy clears it, and it is saved under "GettingTrackInfo" so a fetch interrupted
	 * by recreation is known to onCreate.
	 */
	AudioItem trackInfoItem;
	/**
	 * Background metadata task started by onPrepareDialog; onDestroy cancels it.
	 */
	InfoTask trackInfoTask;
	private AsyncTask<?, ?, ?> infoTask;
	AudioCache audioCache;
	/**
	 * Vertical scroll of the track info dialog's scroll view. onSaveInstanceState captures it only
	 * while the dialog is showing, and the runnable posted by onPrepareDialog restores it.
	 */
	int trackInfoScrollY;
	/**
	 * Metadata shown in the info dialog. An empty or null value hides that field's heading,
	 * divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Whether the options menu keeps the refresh item; it is set only when the playlist can be
	 * expanded.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showRefreshProgress runs before the options menu exists. onCreateOptionsMenu then
	 * calls showRefreshProgress again once refreshItem is found.
	 */
	private boolean progressPending;
	private MenuItem refreshItem;
	/**
	 * Added to every list position to turn it into a playlist index, both for clicks and for
	 * context-menu item ids.
	 */
	private int listOffset;
	private boolean retainingConfig;

	// Playlist
	private boolean playlistExpandable;
	/**
	 * The activity's copy of the track list. The service keeps its own reference, and
	 * isServicePlayingPlaylist compares the two.
	 */
	Playlist playlist;

	// Services
	AudioService audioService;
	AudioCacheService cacheService;
	// Receivers
	private Audio23803_AudioServiceReceiver audioServiceReceiver;
	private Audio23803_PlaylistManagerReceiver playlistReceiver;
	private Audio23803_SetRingtoneReceiver ringtoneReceiver;

	/**
	 * serviceBound is true once the audio service connection is established; bindRequested is set
	 * before bindService so a repeated onStart does not bind twice. onStop unbinds when either
	 * flag is set and clears both.
	 */
	boolean serviceBound = false;
	/**
	 * When set, the next refreshList restarts playback from track 0 if the service is stopped or
	 * is active on a different playlist, then clears the flag.
	 */
	boolean needsPlaylistSync;
	private boolean bindRequested = false;
	boolean cacheBound;
	/**
	 * Last text shown as the track title; it is saved across recreation and put back by onCreate.
	 */
	String statusText;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = true;
	boolean showCurrentTime = false;

	// Handler
	private final Handler handler = new Handler();

	// Play/pause buttons
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Seek bar and associated controls
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	// Background image
	private ImageView backgroundImage;

	// Service connections
	private ServiceConnection audioConnection = new Audio23803_AudioServiceConnection(
			this);
	private ServiceConnection cacheConnection = new Audio23803_CacheServiceConnection(
			this);

	// Progress updates
	Blinker blinker = new Blinker(new Audio23803_BlinkRunnable(this));
	/**
	 * Runnable that the seek bar posts one second ahead in updateSeekBar while the service is
	 * playing.
	 */
	Runnable progressUpdater = new Audio23803_ProgressUpdater(this);

	@Override
	public void onBackPressed() {
		// The helper sees the back press before the superclass finishes the activity.
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			// Play hands the activity's playlist to the service first, so the TRACK_INDEX extra
			// (the current index, or 0 when there is no playlist) refers to the same list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra(
							"fr.evdaro.sourateyassen.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"fr.evdaro.sourateyassen.extra.PLAYER_TYPE",
							0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, the service moves to the previous
				// track. Otherwise only the local selection moves and the adapter redraws so the
				// highlight follows.
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL counts as on, so a click always switches between
				// SEQUENTIAL and SHUFFLE.
				PlaylistMode currentMode = getShuffleMode();
				if (currentMode == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode currentMode = getRepeatMode();
				// Each click advances the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// saving the mode and showing the matching message.
				switch (currentMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int id = item.getItemId();
		boolean result = false;
		// The item id is the list position stored by onCreateContextMenu; -1 marks an item that is
		// not one of these rows, so it goes straight to the superclass.
		if (id != -1) {
			id += listOffset;
			switch (item.getGroupId()) {
			// The three sound choices differ only in the RingtoneManager type passed on. The
			// handler returns true even when the option is disabled, which swallows the selection.
			case RINGTONE: {
				if (ringtoneEnabled) {
					setRingtone(id, RingtoneManager.TYPE_RINGTONE);
				}
				result = true;
				break;
			}
			case NOTIFICATION: {
				if (notificationEnabled) {
					setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
				}
				result = true;
				break;
			}
			case ALARM: {
				if (alarmEnabled) {
					setRingtone(id, RingtoneManager.TYPE_ALARM);
				}
				result = true;
				break;
			}
			// Shares a text description of the chosen row rather than of the track that is
			// playing; the intent starts only when both a playlist and the item exist.
			case SHARE: {
				Intent intent = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null) {
							String shareText = describeItem(selectedItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										ActionBarHelper.getAppName(this,
												themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				result = true;
				break;
			}
			case STREAM: {
				playTrack(id);
				result = true;
				break;
			}
			// Both branches do the same thing. Choosing live versus file metadata loading is put
			// off until onPrepareDialog reads trackInfoItem.
			case TRACK_INFO: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						boolean isLive = selectedItem.getType().isLiveStream();
						if (isLive) {
							trackInfoItem = selectedItem;
							showDialog(DOWNLOAD_INFO_DIALOG);
						} else {
							trackInfoItem = selectedItem;
							showDialog(DOWNLOAD_INFO_DIALOG);
						}
					}
				}
				result = true;
				break;
			}
			// Downloads are offered only for cacheable items that are not live streams. The third
			// startDownload argument, like the AUTOPLAY extra, is true here, so the download
			// starts playback when it finishes; DOWNLOAD_START passes false.
			case DOWNLOAD_AUDIO: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						if (selectedItem.isCacheable()) {
							boolean isLive = selectedItem.getType().isLiveStream();
							if (!isLive) {
								if (cacheService != null) {
									cacheService.startDownload(
											selectedItem.getUri(), false, true);
								} else {
									// Before the cache service is bound, the same request goes as
									// a DOWNLOAD intent through the application context; FROM_URI
									// and AUTOPLAY carry the arguments startDownload would take.
									Intent intent = new Intent(
											"fr.evdaro.sourateyassen.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI",
											selectedItem.getUri());
									intent.putExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
				}
				result = true;
				break;
			}
			case DOWNLOAD_START: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						if (selectedItem.isCacheable()) {
							boolean isLive = selectedItem.getType().isLiveStream();
							if (!isLive) {
								if (cacheService != null) {
									cacheService.startDownload(
											selectedItem.getUri(), false, false);
								} else {
									Intent intent = new Intent(
											"fr.evdaro.sourateyassen.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI",
											selectedItem.getUri());
									intent.putExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				result = true;
				break;
			}
			// Cancelling needs the bound cache service, since no intent form of the request is
			// sent.
			case DOWNLOAD_CANCEL: {
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.getUri());
						}
					}
				}
				result = true;
				break;
			}
			case PLAY_OFFLINE: {
				playTrack(id);
				result = true;
				break;
			}
			// Pause acts only when the chosen row is the current track of the playlist the service
			// is playing. setContinuePlaying(false) is set before the pause intent is sent.
			case PAUSE: {
				if (audioService != null && playlist != null) {
					boolean playing = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id);
					if (playing) {
						audioService.updatePlaylist();
						audioService.setContinuePlaying(false);
						Intent intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				result = true;
				break;
			}
			case STOP: {
				if (audioService != null && playlist != null) {
					boolean playing = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id);
					if (playing) {
						audioService.updatePlaylist();
						audioService.setContinuePlaying(false);
						Intent intent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				result = true;
				break;
			}
			// Resetting the current track seeks the player to 0 and also zeroes the cache's saved
			// position. For any other row only the saved position is zeroed, which needs the cache
			// service. The list redraws only when something changed.
			case RESET: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean playing = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id);
					if (playing) {
						audioService.updatePlaylist();
						audioService.setContinuePlaying(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(id), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(id), 0);
						changed = true;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				result = true;
				break;
			}
			// Deleting goes to the bound cache service when there is one, and otherwise goes as a
			// DELETE intent to AudioCacheService.
			case DELETE_OFFLINE: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteAudio(selectedItem.getUri());
						} else {
							Intent intent = new Intent(
									"fr.evdaro.sourateyassen.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI",
									selectedItem.getUri());
							startService(intent);
						}
					}
				}
				result = true;
				break;
			}
			default: {
				result = super.onContextItemSelected(item);
			}
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean refresh = false;
		// The music controls are a ViewStub filled at runtime. setInflatedId(-1) leaves the
		// inflated view without a replacement id, and a failed inflate hides the stub.
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView track = (TextView) view
						.findViewById(R.id.track_title);
				if (track != null) {
					try {
						track.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException iae) {
						// ignore
					}
				}
			}
		}
		// The buttons are looked up lazily; updatePlayPauseButtons looks them up again if they are
		// still null.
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
		// Get the buttons
		ImageButton cmd = (ImageButton) findViewById(R.id.prev);
		if (cmd != null) {
			cmd.setOnClickListener(this);
		}

		cmd = (ImageButton) findViewById(R.id.next);
		if (cmd != null) {
			cmd.setOnClickListener(this);
		}
		View shuffle = findViewById(R.id.indicator_shuffle_box);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		View repeat = findViewById(R.id.indicator_repeat_box);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeId(this);
		}

		// Action bar configuration
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false,
					homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeIndex);
		}
		// Registering the list gives every row a long-press context menu built by
		// onCreateContextMenu.
		ListView view = getListView();
		registerForContextMenu(view);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.audio23803_background_image);
		}

		// Restores the dialog and status state written by onSaveInstanceState. refresh is true if
		// a metadata fetch or the info dialog was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			refresh = trackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		needsPlaylistSync = false;
		// If the playlist manager is already loading or expanding, no new load starts here.
		// Otherwise an expandable playlist is loaded through the manager, limited to one day old
		// unless track info was in progress, and a fixed playlist is built from the resource
		// arrays and shown at once.
		if (!Audio23803_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio23803_track_types,
					R.array.Audio23803_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long age = 0L;
				if (!showingTrackInfo && !refresh) {
					// One day
					age = 86400000L;
				}
				loadPlaylist(age);
			} else {
				PlaylistBuilder playlistBuilder = new PlaylistBuilder(this)
						.setFolder(ID).setTracks(this,
								R.array.Audio23803_track_files,
								R.array.Audio23803_track_titles,
								R.array.Audio23803_track_descriptions,
								R.array.Audio23803_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClassName(getClass().getName());
				playlist = playlistBuilder.build();
				refreshList(view);
			}
		} else {
			// A fresh start during a manager run still works out whether the list can expand;
			// after recreation the restored flags are kept. The spinner shows only while
			// expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio23803_track_types,
						R.array.Audio23803_track_files);
				needRefreshAction = playlistExpandable;
			}
			boolean expanding = Audio23803_PlaylistManager.isExpanding(this);
			if (expanding) {
				showRefreshProgress();
			}
		}
		// The hardware volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleHelper.onCreate(this);
		ActivityHelper.init(this);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.position is the list row; listOffset turns it into a playlist index. Menu items
		// store the unadjusted row, and onContextItemSelected adds the offset back.
		int position = info.position + listOffset;
		AudioItem selectedItem = null;
		if (playlist != null && playlist.isValidIndex(position)) {
			selectedItem = playlist.getItem(position);

			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.getTitle());
				menu.add(TRACK_INFO, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone option needs a device with telephony; notification, alarm and share
			// options depend only on their flags.
			if (ringtoneEnabled && isPhone()) {
				menu.add(RINGTONE, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case ABOUT_DIALOG: {
			result = AboutDialogFactory.createAboutDialog(this);
			break;
		}

		case INFO_DIALOG: {
			// The info view is kept in trackInfoView so onPrepareDialog can fill its fields each
			// time the dialog opens.
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			AlertDialog alert = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new Audio23803_TrackInfoOkListener(this))
					.setOnCancelListener(new Audio23803_TrackInfoCancelListener(this)).create();
			result = alert;
			break;
		}

		// This indeterminate dialog stays up while onPrepareDialog loads the trackInfoItem metadata
		// in the background.
		case DOWNLOAD_INFO_DIALOG: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			result = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new Audio23803_LoadTaskCancelListener(this));
			break;
		}

		default: {
			result = super.onCreateDialog(id);
		}
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share provider is given an intent built now, from the service's or playlist's state
		// at menu creation time.
		if (shareProviderEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider sp = (ShareActionProvider) item
						.getActionProvider();
				sp.setShareHistoryFileName("share_history.xml");
				Intent intent = createShareIntent();
				sp.setShareIntent(intent);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// refreshItem is kept only when refreshing is possible; showRefreshProgress and
		// hideRefreshProgress do nothing to the menu while it is null.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(menu);
		return result;
	}

	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		// The service reference is cleared so no callback after destruction reaches the service
		// through this activity; the task is cancelled for the same reason.
		AudioService audioService = this.audioService;
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		this.audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int track = position + listOffset;
		// playTrack receives the playlist index; a negative index is ignored.
		if (track >= 0) {
			playTrack(track);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
		}
		case R.id.refresh: {
			savePosition();
			expandPlaylist();
			result = true;
			break;
		}
		case R.id.share: {
			Intent intent = createShareIntent();
			startActivity(intent);
			result = true;
			break;
		}
		// The shuffle entries leave result false, so the selection is also passed to
		// ActionBarHelper and the superclass.
		case R.id.shuffle_mode_on: {
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		}
		case R.id.goto_current_track: {
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			result = true;
			break;
		}
		}
		// Items not handled here fall through first to the default options (about, home/up) and
		// then to the superclass.
		return result || ActionBarHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		// The list's scroll position and the playlist's state and current track are written on
		// every pause, so refreshList can restore them later.
		savePosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == INFO_DIALOG) {
			// Each metadata field shows its heading, divider and text when the value is non-empty,
			// and hides all three otherwise. A missing title shows the no-title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView txt = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (txt != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						txt.setText(trackInfoTitle);
					} else {
						txt.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (txt != null) {
						txt.setText(trackInfoArtist);
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (txt != null) {
						txt.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				txt = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (txt != null) {
						txt.setText(trackInfoAlbum);
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (txt != null) {
						txt.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				txt = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (txt != null) {
						txt.setText(trackInfoYear);
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (txt != null) {
						txt.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (txt != null) {
						txt.setText(trackInfoShoutcast);
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (txt != null) {
						txt.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				txt = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (txt != null) {
						txt.setText(trackInfoDescription);
						txt.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the description's
						// height is known, and it returns to the saved trackInfoScrollY.
						final ScrollView scroll = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Audio23803_ScrollToPositionRunnable(this, scroll));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (txt != null) {
						txt.setVisibility(View.GONE);
					}
				}
			}
		} else {
			// While the progress dialog is up, a background task fetches metadata; the callbacks
			// receive the item. Live streams are read by StreamMetadataTask from the URI, packaged
			// assets through a file descriptor, and other files by FileInfoTask.
			if (id == DOWNLOAD_INFO_DIALOG) {
				final AudioItem item = trackInfoItem;
				if (item != null) {
					boolean live = item.getType().isLiveStream();
					if (live) {
						trackInfoItem = item;
						Audio23803_StreamMetadataCallback metadataHandler = new Audio23803_StreamMetadataCallback(
								this, item);
						StreamMetadataTask task = new StreamMetadataTask(
								metadataHandler);
						trackInfoTask = task;
						task.execute(new String[] { item.getUri() });
					} else {
						trackInfoItem = item;
						Audio23803_TrackInfoCallback callback = new Audio23803_TrackInfoCallback(this, item);
						if (item.isAsset()) {
							MetadataLoader loader = new MetadataLoader(callback);
							trackInfoTask = loader;
							try {
								String filename = item.getUri();
								// Asset path example: folder "F" with file "x.mp3" gives
								// "F/x.mp3"; a null or empty folder leaves "x.mp3".
								String folder = (playlist != null) ? playlist.getFolder() : ID;
								String fullName = filename;
								if (folder != null && !"".equals(folder)) {
									fullName = folder + "/" + filename;
								}
								AssetFileDescriptor fd = getAssets()
										.openFd(fullName);
								loader.execute(new AssetFileDescriptor[] { fd });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio23803_ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							FileInfoTask task = new FileInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { item.getUri() });
						}
					}
				} else {
					// With no item to describe, the error runnable is posted rather than run here,
					// for the same reason.
					if (handler != null) {
						handler.post(new Audio23803_TrackInfoErrorRunnable(this));
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		PlaylistMode currentShuffleMode = null;
		// Ticks the submenu entry matching the saved mode; any mode other than SEQUENTIAL ticks
		// shuffle on.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				currentShuffleMode = getShuffleMode();
				int currentOption;
				if (currentShuffleMode == PlaylistMode.SEQUENTIAL) {
					currentOption = R.id.shuffle_mode_off;
				} else {
					currentOption = R.id.shuffle_mode_on;
				}
				MenuItem currentItem = shuffleMenu
						.findItem(currentOption);
				if (currentItem != null) {
					currentItem.setChecked(true);
				}
			}
		}
		RepeatMode currentRepeatMode = null;
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				currentRepeatMode = getRepeatMode();
				int currentOption;
				switch (currentRepeatMode) {
				case OFF: {
					currentOption = R.id.repeat_mode_off;
					break;
				}
				case ONE_TRACK: {
					currentOption = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					currentOption = R.id.repeat_mode_all;
					break;
				}
				default: {
					currentOption = R.id.repeat_mode_off;
					break;
				}
				}
				MenuItem currentItem = repeatMenu.findItem(currentOption);
				if (currentItem != null) {
					currentItem.setChecked(true);
				}
			}
		}
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the activity, an expanded playlist is expanded again, and a saved one is
		// reloaded if it is no more than a day old. Other statuses leave the list as it is.
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Audio23803_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// One day
				long age = 86400000L;
				loadPlaylist(age);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list's scroll state is applied in onResume, after the adapter is in place.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			ListView lv = getListView();
			// Cleared after use so a later resume without a restore does not jump back to the old
			// position.
			lv.onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		ListView lv = getListView();
		listState = lv.onSaveInstanceState();
		// Besides the list state, every key that onCreate reads back is written here.
		state.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.applyActionBarTheme(actionBar, themeIndex);
		// The player type is read again on each start, since preferences may have changed while
		// the activity was stopped.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START action and player type travel with the bind intent; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("fr.evdaro.sourateyassen.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE",
					0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so each start registers it exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED");
			filter.addAction("fr.evdaro.sourateyassen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED");
			filter.addAction("fr.evdaro.sourateyassen.broadcast.TRACK_CHANGED");
			filter.addAction("fr.evdaro.sourateyassen.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio23803_AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.evdaro.sourateyassen.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio23803_SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.evdaro.sourateyassen.Audio23803.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.evdaro.sourateyassen.Audio23803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.evdaro.sourateyassen.Audio23803.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.evdaro.sourateyassen.Audio23803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.evdaro.sourateyassen.Audio23803.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio23803_PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved when the screen leaves view, unless the manager is already saving
		// or expanding.
		if (playlistExpandable && !Audio23803_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped; the next setTrackTitle and updateSeekBar look them up
		// again. With trackTitleView null, updateSeekBar refreshes the title from the service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts; for example title "A", artist
	 * "B" and year "Y" give "A (B, Y)". With no title the URI is used instead, Shoutcast items add
	 * their URI after the title, and the result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String name = item.getTitle();
			if (name != null && name.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					description = name + " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasAlbum) {
						description += album;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}

					description += ")";
				} else {
					description = name;
				}
				if (item.isShoutcast()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.getUri();
				}
			} else {
				name = item.getUri();
				if (name != null && name.length() > 0) {
					description = item.getUri();
				}
			}
		}
		String msg = getString(R.string.listening_to, description);
		return msg;
	}

	/**
	 * Requires mounted external storage. Live streams are refused, and on a device without
	 * telephony only TYPE_RINGTONE is refused. Otherwise SetRingtoneService gets the item, folder
	 * and type, and its result comes back as a RINGTONE_SET or ERROR broadcast.
	 */
	private void setRingtone(int id, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Intent intent;
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(id) ? playlist
						.getItem(id) : null;
				if (selectedItem != null) {
					boolean isLive = selectedItem.getType().isLiveStream();
					if (isLive) {
						String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else {
						boolean ok = true;
						if (!isPhone()) {
							if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
								String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
								Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
								ok = false;
							}
						}
						if (ok) {
							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(
									"fr.evdaro.sourateyassen.SetRingtoneService.AUDIO_ITEM",
									selectedItem);
							intent.putExtra(
									"fr.evdaro.sourateyassen.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The load result arrives by broadcast to playlistReceiver. The MAX_AGE_MILLISECS extra
	 * carries the age limit given by the caller.
	 */
	private void loadPlaylist(long age) {
		Intent intent = new Intent("fr.evdaro.sourateyassen.Audio23803.PlaylistManager.action.LOAD",
				null, this, Audio23803_PlaylistManager.class);
		intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(intent);
	}

	void refreshList(ListView list) {
		if (list != null) {
			// The adapter is created on the first call; later calls only swap in the new playlist,
			// so the list keeps its adapter.
			if (getListAdapter() == null) {
				Context context = this;
				setListAdapter(new PlaylistAdapter(context, playlist,
						R.layout.audio_list_row_audio23803));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Restores the position written by savePosition; for example index 12 with top -30
				// shows row 12 with 30 pixels scrolled above the list's top edge.
				int trackIndex = prefs.getInt("listIndex", 0);
				int y = prefs.getInt("listTop", 0);
				ListView listView = getListView();
				listView.setSelectionFromTop(trackIndex, y);
			}
			if (needsPlaylistSync && playlist != null && audioService != null) {
				boolean match = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isActive() && !match)) {
					playTrack(0);
				}
				needsPlaylistSync = false;
			}
		}
	}

	// Hands the freshly loaded playlist to the service, keeping its current track and state
	void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist is the activity's playlist, only its state is copied. If it is
		// a different list, the new one must satisfy isSamePlaylist or the service is left as it
		// is. The current index is kept if the item there is the track the service is playing;
		// otherwise that track is searched for in the new playlist by item and then by URI. For
		// example, index 3 whose item matches the playing track keeps index 3.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureInitialized();
				if (!currentPlaylist.equals(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int selectedTrack = -1;
					int currentTrack = currentPlaylist.getCurrentIndex();
					if (currentTrack != -1
							&& AudioItem.isSameTrack(
									currentPlaylist.getItem(currentTrack),
									audioService.getCurrentItem())) {
						selectedTrack = currentTrack;
					} else {
						AudioItem selectedItem = audioService.getCurrentItem();
						if (selectedItem != null) {
							selectedTrack = newPlaylist.indexOf(selectedItem);
							// -1 means the item was not found; if the URI search also fails,
							// isValidIndex rejects -1 and the new playlist keeps its own index.
							if (selectedTrack == -1) {
								selectedTrack = newPlaylist.indexOfUri(selectedItem
										.getUri());
							}
						}
					}
					if (newPlaylist.isValidIndex(selectedTrack)) {
						newPlaylist.setCurrentIndex(selectedTrack);
					}
				}
				newPlaylist.setState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	// True when the cache holds a downloaded file for the given url
	final boolean isCached(String url) {
		// Returns false when the cache service is not bound or the URL is null or empty, without
		// touching the file system.
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getPath(url)).exists();
	}

	void updateShuffleIndicator(PlaylistMode mode) {
		ImageView selectedView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (selectedView != null) {
			switch (mode) {
			case SEQUENTIAL: {
				selectedView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
			case SHUFFLE: {
				selectedView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			}
			default: {
				selectedView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
			}
		}
	}

	/**
	 * The activity's playlist is reshuffled whenever shuffle is chosen. The service's playlist
	 * gets the mode too, but is shuffled only when it is not the same playlist as the activity's,
	 * or when the activity has no playlist. The mode is then saved for getShuffleMode.
	 */
	private void setShuffleMode(PlaylistMode mode, String message) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				boolean canShuffle = playlist != null ? !servicePlaylist
						.isSamePlaylist(playlist) : true;
				if (canShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PLAYLIST_MODE, mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	void updateRepeatIndicator(RepeatMode mode) {
		ImageView selectedView = (ImageView) findViewById(R.id.indicator_repeat);
		if (selectedView != null) {
			switch (mode) {
			case OFF: {
				selectedView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
			case ONE_TRACK: {
				selectedView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			}
			case ALL_TRACKS: {
				selectedView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			}
			default: {
				selectedView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
			}
		}
	}

	/**
	 * The mode goes to the service and the local playlist, and then to the indicator and
	 * preferences, so the next getRepeatMode call returns it.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(REPEAT_MODE, mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace the text on screen instead of
	 * queueing a toast each.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	void updatePlayPauseButtons(boolean playing) {
		// Exactly one button is visible: pause only while playing and the service holds this
		// playlist, play otherwise.
		boolean running = playing && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (running) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (running) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * selection is used both as the playlist index and as the adapter position. Nothing is sent
	 * until the service is bound. Clearing trackTitleView lets updateSeekBar refresh the title
	 * from the service. If the connection is not up yet, the play intent itself is used for the
	 * bind.
	 */
	void playTrack(int selection) {
		if (playlist != null) {
			playlist.setCurrentIndex(selection);
		}
		AudioItem selectedItem = (AudioItem) getListAdapter()
				.getItem(selection);
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.updatePlaylist();
				audioService.setContinuePlaying(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX",
						selection);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * Only the three RingtoneManager types used by the context menu have names; any other value
	 * throws.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String result = null;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: {
			result = getString(R.string.ringtone);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			result = getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			result = getString(R.string.alarm_sound);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		}
		return result;
	}

	void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	final void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Builds an empty playlist that carries only the folder, modes and owner, hands it to the
	 * manager through the static setter before starting it, and passes the resource array ids for
	 * the manager to fill it. The manager saves it after expanding, and the spinner shows until
	 * hideRefreshProgress runs.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("fr.evdaro.sourateyassen.Audio23803.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio23803_PlaylistManager.class);
		Playlist newPlaylist = null;
		PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
		PlaylistMode mode = getShuffleMode();
		RepeatMode repeat = getRepeatMode();
		String owner = getClass().getName();
		PlaylistBuilder playlistBuilder = new PlaylistBuilder(this).setFolder(ID)
				.setLoadMode(loadMode).setPlaylistMode(mode).setRepeatMode(repeat)
				.setOwnerClassName(owner);
		newPlaylist = playlistBuilder.build();
		if (newPlaylist != null) {
			Audio23803_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio23803_track_files);
			intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio23803_track_titles);
			intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio23803_track_descriptions);
			intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio23803_track_types);
			intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME",
					PLAYLIST_FILENAME);
			intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * A missing preference gives OFF. valueOf returns a constant or throws, so the fallback chain
	 * runs only when getSharedPreferences returns null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String name = prefs.getString(REPEAT_MODE, RepeatMode.OFF.name());
			result = RepeatMode.valueOf(name);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.getRepeatMode();
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same pattern as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode result = null;
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String name = prefs.getString(PLAYLIST_MODE,
					PlaylistMode.SEQUENTIAL.name());
			result = PlaylistMode.valueOf(name);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.getPlaylistMode();
			} else if (audioService != null) {
				result = audioService.getPlaylistMode();
			} else {
				result = PlaylistMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private void savePosition() {
		// Saves the first visible row and its pixel offset from the list's top (0 when no row is
		// laid out), plus the playlist's state name and current index.
		int trackIndex = getListView().getFirstVisiblePosition();
		int y = 0;
		View v = null;
		v = getListView().getChildAt(0);
		y = v == null ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", trackIndex);
				edit.putInt("listTop", y);
				if (playlist != null) {
					edit.putString("playerState", playlist.getState().name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

	/**
	 * True only when both exist and the service's playlist is the same as the activity's according
	 * to isSamePlaylist; the seek bar, prev/next and button state all depend on this.
	 */
	final boolean isServicePlayingPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Without a TelephonyManager the device is treated as a phone.
	 */
	private boolean isPhone() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	private Intent createShareIntent() {
		String shareText = "";
		// Once the service has started, its now-playing text is shared unless it equals the
		// no-track string, and a Shoutcast item adds its URI. Before that, the playlist's current
		// item is described. Empty text falls back to the app name.
		if (audioService != null && audioService.hasStarted()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.isShoutcast()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += item.getUri();
				}
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item = playlist.getCurrentItem();
				shareText = describeItem(item);
			}
		}
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, ActionBarHelper.getAppName(
					this, themeIndex));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Without a menu item yet, the request is remembered in progressPending so onCreateOptionsMenu
	 * can show the spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * The bar is enabled only for a compatible playlist. Progress and times come from the service,
	 * with -1 meaning unknown and shown as 0:00. progressUpdater is rescheduled every second
	 * while the service is running.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasStarted()) {
					int duration = audioService.getDuration();
					// The bar's range is the track duration, so seek bar progress and service
					// position use the same unit.
					seekBar.setMax(duration);
					if (trackTitleView == null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String formatted = TimeFormatter.format(position);
						setCurrentTime(formatted);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						String formatted = TimeFormatter.format(duration);
						setTotalTime(formatted);
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new Audio23803_SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	final void savePlaylist() {
		// The playlist is placed in the manager's static slot before the service starts, so the
		// SAVE action finds it there.
		Intent intent = new Intent("fr.evdaro.sourateyassen.Audio23803.PlaylistManager.action.SAVE", null,
				this, Audio23803_PlaylistManager.class);
		intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio23803_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Display rotation read in onCreate; -1 until it is read.
	 */
	private int displayRotation = -1;

	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
