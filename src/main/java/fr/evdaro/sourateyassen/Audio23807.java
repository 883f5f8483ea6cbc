/*
 * Runs one screen that lists the tracks of a playlist, controls playback of them and offers
 * ringtone, share, cache and track-info actions for each row. The playlist is either built
 * straight from resource arrays or loaded and expanded by Audio23807_PlaylistManager, whose
 * results come back as broadcasts to receivers registered in onStart and unregistered in onStop.
 * Playback is done by a bound AudioService, which holds its own playlist; the activity pushes its
 * local playlist into the service before playing, and isPlayingHere compares the two. Shuffle and
 * repeat modes are kept in one shared preferences file, while list scroll position goes to the
 * activity's private preferences and track-info dialog state goes to the instance state bundle.
 * Track info takes two dialogs: id 3 shows progress while a background task reads metadata, then
 * the callbacks fill the fields that onPrepareDialog for id 2 displays.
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
 * Handles its own play, pause, previous, next, shuffle and repeat controls through onClick. The
 * local playlist field is what the list adapter shows. The service's playlist is what actually
 * plays, and many handlers act differently depending on whether the two match.
 */
public class Audio23807 extends SherlockListActivity
		implements View.OnClickListener
{
	static boolean continuePlaying = true;

	/**
	 * Static, so all instances share it; onCreate only asks it whether the action bar should use
	 * home-as-up.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	/**
	 * The value -1 means not resolved yet; onCreate fills it once from ActionBarHelper, and share
	 * text and action bar theming read it afterwards.
	 */
	int themeStyle = -1;
	/**
	 * Last title passed to setTrackTitle; it is saved as "StatusText" and re-applied in onCreate
	 * so the title survives recreation.
	 */
	String statusText;

	/**
	 * Added to list row positions to turn them into playlist indexes in the click and context menu
	 * handlers; this class never assigns it, so it stays 0 and positions map one to one.
	 */
	private int listOffset;
	/**
	 * Holds the list view state between onRestoreInstanceState and onResume, where it is applied
	 * once and then cleared.
	 */
	private Parcelable listState;

	/**
	 * Local playlist shown by the list; it stays null until onCreate builds it or the playlist
	 * manager delivers it, so most methods check it for null first.
	 */
	Playlist playlist;
	private PlayerType playerState = PlayerType.STREAM;

	/**
	 * Null until the service connection fills it; every use here is guarded, and onDestroy drops
	 * it.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * One Toast is reused by showToast, so quick repeated messages replace each other instead of
	 * queuing.
	 */
	private Toast toast = null;

	/**
	 * True once the audio service connection is up; it decides whether playTrack binds or just
	 * refreshes progress.
	 */
	boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart and playTrack do not bind twice and onStop
	 * still unbinds when the connection has not arrived yet.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * True when the track arrays need the playlist manager to load or expand them; it turns on
	 * saving in onStop and reloading in onRestart, and is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Null when the menu has not been created or has no refresh item; progress shows as an action
	 * view on this item.
	 */
	private MenuItem refreshMenuItem;
	boolean cacheBound;
	/**
	 * Set when progress is asked for before the menu exists, so onCreateOptionsMenu can show it
	 * once the refresh item is there.
	 */
	private boolean progressPending;

	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Both connections are created once per activity, so the same objects are used for bindService
	 * in onStart and playTrack and for unbindService in onStop.
	 */
	private ServiceConnection audioConnection = new Audio23807_AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new Audio23807_CacheServiceConnection(this);
	private Audio23807_AudioServiceReceiver audioServiceReceiver;
	private Audio23807_PlaylistManagerReceiver playlistReceiver;
	private Audio23807_SetRingtoneReceiver ringtoneReceiver;
	/**
	 * These flags gate the matching context menu entries and their handlers, and the share action
	 * in the options menu; all start as true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * When true, the next bindListView with a bound service may start track 0; it is checked once
	 * and then cleared, and onCreate resets it.
	 */
	boolean pendingPlaylistSync;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	TextView timeCurrentView;
	private TextView timeTotalView;
	SeekBar seekBar;

	/**
	 * Whether the track info dialog (id 2) is showing; it is saved across recreation and, when
	 * true, stops onCreate from asking for a fresh expansion.
	 */
	boolean showingTrackInfo;
	boolean showCurrentTime = false;
	/**
	 * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState while the
	 * dialog shows.
	 */
	int trackInfoScrollY;
	/**
	 * These fields are filled by the info callbacks and read by onPrepareDialog for id 2, where a
	 * null or empty value hides that row.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; while it is non-null it is saved as "GettingTrackInfo" so
	 * a fetch in progress is known after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task, canceled with interruption in onDestroy.
	 */
	InfoTask trackInfoTask;
	/**
	 * Canceled and dropped in onStop.
	 */
	private Audio23807_CacheSyncTask cacheSyncTask;
	AudioCache audioCache;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and reused by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Created with the activity, on the main thread, so runnables posted from the track info paths
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded at the end of onCreate.
	 */
	private int displayRotation = -1;

	Blinker blinker = new Blinker(new Audio23807_BlinkRunnable(this));

	/**
	 * Posted again after 1000 ms by updatePlaybackProgress while the service is playing.
	 */
	Runnable progressUpdater = new Audio23807_ProgressUpdater(this);

	/**
	 * Builds share text for an item in the form "title (artist, album, year)", joining only the
	 * parts that are present with ", ". For example, a title of "A", no artist, album "B" and year
	 * "2000" gives "A (B, 2000)", which is then wrapped in the listening_to string. A null item or
	 * one with neither a title nor a URI yields an empty string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";

		if (item != null) {
			description = item.getTitle();
			if ((description != null)
					&& (description.length() > 0)) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean displayArtist = (artist != null)
						&& (artist.length() > 0);
				boolean displayAlbum = (album != null)
						&& (album.length() > 0);
				boolean displayYear = (year != null)
						&& (year.length() > 0);
				
				// Parentheses are added only when at least one part exists; when there is no
				// artist, the album or else the year leads, so no leading comma appears.
				if (displayArtist || displayAlbum || displayYear) {
					
					description += " (";
					if (displayArtist) {
						description += artist;
						if (displayAlbum) {
							description += ", " + album;
						}
						if (displayYear) {
							description += ", " + year;
						}
					} else if (displayAlbum) {
						description += album;
						if (displayYear) {
							description += ", " + year;
						}
					} else if (displayYear) {
						description += year;
					}
					
					description += ")";
				}
			
				// A shoutcast item's URI is appended after a space even when none of the metadata
				// parts were present.
				boolean displayShoutcast = item.isShoutcast();
				if (displayShoutcast) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.getUri();
				}
			} else {
				// With no title, the URI alone becomes the description and the metadata is not
				// used.
				String uri = item.getUri();
				if ((uri != null)
						&& (uri.length() > 0)) {
					description = item.getUri();
				} else {
					description = "";
				}
			}			
		}

		// An empty description stays empty, so the share path falls back to the app name.
		return (description.length() > 0) ? getString(R.string.listening_to, description) : description;
	}

	/**
	 * Runs its checks in order: external storage mounted, playlist present, index valid, item not
	 * a live stream, and a telephony device when the type is a ringtone. Each failed check shows a
	 * long toast. Only when all pass does it start SetRingtoneService with the item, the playlist
	 * folder and the type; the result comes back as a broadcast to ringtoneReceiver.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						CharSequence description = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, description, Toast.LENGTH_LONG).show();
					} else if ((!isPhoneDevice()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						CharSequence description = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, description, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// getRingtoneTypeName throws for values other than the three RingtoneManager types,
			// and every caller here passes one of those.
			CharSequence description = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, description, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * playlistReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent i = new Intent("fr.evdaro.sourateyassen.Audio23807.PlaylistManager.action.LOAD",
				null, Audio23807.this, Audio23807_PlaylistManager.class);
		i.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", "Audio23807_playlist.json");
		i.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	/**
	 * Creates the playlist adapter on the first call and afterwards only swaps its playlist, so
	 * the list view keeps the same adapter. It then restores the scroll position written by
	 * saveListPosition and, when a sync is pending and the service is bound, may start playback.
	 */
	void bindListView(ListView lv) {
		if (lv != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(
						Audio23807.this,
						playlist, R.layout.audio_list_row_audio23807);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				final int listIndex = settings.getInt("listIndex", 0);
				final int listTop = settings.getInt("listTop", 0);
				final ListView listView = getListView();
				// setSelectionFromTop takes the saved first visible row and its top offset in
				// pixels; with nothing saved both default to 0, the top of the list.
				listView.setSelectionFromTop(listIndex, listTop);
			}
			
			// Starts track 0 when the service is stopped, or active on a different playlist; in
			// every other case nothing is played. The flag is cleared either way, so this runs at
			// most once per request.
			if (pendingPlaylistSync
					&& (playlist != null)
					&& (audioService != null)) {
				boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isActive()
								&& (!playlistLoaded))) {
					playTrack(0);
				}
				pendingPlaylistSync = false;
			}
		}
	}

	// True when the cached copy of the given track exists on disk.
	boolean isTrackCached(String uri) {
		// Requires a bound cache service and a non-empty URI; the file path comes from the cache
		// service.
		return (audioCacheService != null)
				&& (uri != null)
				&& (uri.length() > 0)
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Hands a new playlist to the service. If the service already holds one and it differs from
	 * the local field, the current track is carried over only when isSamePlaylist says both are
	 * the same playlist; otherwise the method returns and the service is left untouched. With no
	 * old playlist, the new one is set directly.
	 */
	void applyPlaylist(Playlist newPlaylist) {
		if ((audioService != null)
				&& (newPlaylist != null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {			
				Playlist.ensureInitialized();

				boolean playlistChanged = !oldPlaylist.equals(playlist);
				if (playlistChanged) {
					if (oldPlaylist.isSamePlaylist(newPlaylist)) {
						int selectedIndex = oldPlaylist.getCurrentIndex();
						// An index of -1 means nothing is selected, so it cannot point at the
						// playing item.
						boolean sameSelectedItem = (selectedIndex == -1) ? false
								: AudioItem.isSameTrack(oldPlaylist.getItem(selectedIndex), audioService.getCurrentItem());
						if (!sameSelectedItem) {
							AudioItem oldCurrentItem = audioService.getCurrentItem();
							if (oldCurrentItem != null) {
								selectedIndex = newPlaylist.indexOf(oldCurrentItem);
								// When indexOf finds no match, the lookup is tried again by URI.
								if (selectedIndex == -1) {
									selectedIndex = newPlaylist.indexOfUri(oldCurrentItem.getUri());
								}
							} else {
								selectedIndex = -1;
							}
						}
						// If both lookups give -1, isValidIndex fails and the new playlist keeps
						// its own current index.
						if (newPlaylist.isValidIndex(selectedIndex)) {
							newPlaylist.setCurrentIndex(selectedIndex);
						}
					} else {
						return;
					}
				}
				// Copies the service's player state into the new playlist before the swap, so it
				// reports the same state as the playlist it replaces.
				newPlaylist.setState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon; the lookup is skipped when the indicator is
	 * missing from the layout.
	 */
	void updateShuffleIcon(PlaylistMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to both the local playlist and the service's playlist, updates the icon and
	 * stores the mode. The local playlist is reshuffled each time SHUFFLE is chosen. The service's
	 * playlist is reshuffled only when hasSameTracks reports it differs from the local one, or
	 * when there is no local playlist. A null or empty message, as passed by the options menu,
	 * shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode pm, String toastMsg) {
		if (playlist != null) {
			playlist.setPlaylistMode(pm);
			if (pm == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist iplaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (iplaylist != null) {
			iplaylist.setPlaylistMode(pm);
			if (pm == PlaylistMode.SHUFFLE) {
				boolean sameItems = (playlist != null) ? iplaylist.hasSameTracks(playlist) : false;
				if (!sameItems) {
					iplaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(pm);

		SharedPreferences settings = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// The enum name is stored so getShuffleMode can rebuild it with valueOf; commit
				// writes it before the method returns.
				editor.putString("PLAYLIST_MODE", pm.name());
				editor.commit();
			}
		}

		if ((toastMsg != null)
				&& (toastMsg.length() > 0)) {
			showToast(toastMsg);
		}
	}

	/**
	 * Unknown values fall back to the off icon, the same as OFF.
	 */
	void updateRepeatIcon(RepeatMode rm) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (rm) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, each only if present, then updates the
	 * icon and stores the enum name under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode rm, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(rm);
		}

		if (playlist != null) {
			playlist.setRepeatMode(rm);
		}

		updateRepeatIcon(rm);

		SharedPreferences settings = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", rm.name());
				editor.commit();
			}
		}

		if ((toastMsg != null)
				&& (toastMsg.length() > 0)) {
			showToast(toastMsg);
		}
	}

	/**
	 * Null or empty messages are ignored; otherwise the one shared toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message) {
		if ((message != null)
				&& (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(
						this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shows pause and hides play only when replacePlay is true and this activity's playlist is the
	 * one loaded in the service; callers pass the service's isPlaying, so a paused or foreign
	 * playlist shows play. Both buttons are looked up lazily and skipped if absent.
	 */
	void updatePlayPauseButtons(boolean replacePlay) {
		boolean playing = (replacePlay && isPlayingHere());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves the local cursor to the position, pushes the local playlist into the service and sends
	 * it a play intent carrying the track index. It assumes bindListView has already set an
	 * adapter, since the item is read from it. With no bound service, only the local cursor moves.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.updatePlaylist();
				// Continue-playing is turned off on the service before the explicit play request.
				audioService.setContinuePlaying(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
						Audio23807.this, audioService.getClass());
				intent.putExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view makes the next updatePlaybackProgress call
				// setTrackTitle with the service's now-playing text.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					// The same play intent is used for binding, and serviceBindRequested makes
					// onStop unbind even if the connection has not come up yet.
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackProgress();
				}
			}
		}
	}

	private void setTotalTime(String totalTimeText) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalTimeText);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names, for example TYPE_ALARM to
	 * alarm_sound; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	void setCurrentTime(String currentTimeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTimeText);
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so the title can still be saved and
	 * restored.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds a playlist descriptor with folder, modes and owner but no tracks, hands it to the
	 * manager through its static setter, then asks the manager service to expand it from the four
	 * resource arrays and save it afterwards. Progress shows until the expansion broadcast
	 * arrives. If the build yields null, a toast shows and the list is bound to whatever playlist
	 * is already held.
	 */
	final void expandPlaylist() {
		boolean started = false;

		Intent actionIntent = new Intent(
				"fr.evdaro.sourateyassen.Audio23807.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio23807_PlaylistManager.class);

		Playlist newPlaylist = new PlaylistBuilder(this)
				.setFolder("Audio23807/playlist_233633_62321_23807")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClassName(getClass().getName())
				.build();

		if (newPlaylist != null) {
			// The manager reads this static playlist when it handles the EXPAND intent, so it must
			// be set before startService.
			Audio23807_PlaylistManager.setCurrentPlaylist(newPlaylist);
			actionIntent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio23807_track_files);
			actionIntent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio23807_track_titles);
			actionIntent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio23807_track_descriptions);
			actionIntent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio23807_track_types);
			actionIntent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", "Audio23807_playlist.json");
			actionIntent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(actionIntent);
			started = true;

			showProgressAction();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
		}

		if (!started) {
			bindListView(getListView());
		}
	}

	/**
	 * The stored preference wins, with OFF's name as the default when the key is missing; the
	 * chain through the playlist and service is reached only if getSharedPreferences returns null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode result = null;

		SharedPreferences settings = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			String state = settings.getString("REPEAT_MODE", RepeatMode.OFF.name()); 
			result = RepeatMode.valueOf(state);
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
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default when the PLAYLIST_MODE key is
	 * missing.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode result = null;

		SharedPreferences settings = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			String state = settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()); 
			result = PlaylistMode.valueOf(state);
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

	/**
	 * Stores the first visible row and the pixel offset of its top, for example row 12 scrolled 30
	 * px up gives listIndex 12 and listTop -30, which bindListView passes back to
	 * setSelectionFromTop. It also stores the playlist's state and current index. These go into
	 * the activity's own preferences, not the shared file that holds the modes.
	 */
	private void saveListPosition() {
		final int currentPosition = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// An empty list has no child, so the offset falls back to 0.
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", currentPosition);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound, a local playlist exists and the service holds the same
	 * playlist, so controls act on the service only for this screen's tracks.
	 */
	final boolean isPlayingHere() {
		return (audioService != null)
				&& (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a phone; otherwise PHONE_TYPE_NONE marks a
		// device without telephony.
		boolean isPhone = (telephonyManager == null) ? true : (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return isPhone;
	}

	/**
	 * Once the service has started, its now-playing text is used unless it equals the no_track
	 * string, and a shoutcast item's URI is added. Before that, the local current item goes
	 * through describeItem. When both give nothing, the text falls back to listening to the app
	 * name for the current theme.
	 */
	private Intent createShareIntent() {
		String text = "";
		if ((audioService != null)
				&& audioService.hasStarted()) {
			String audioTitle = audioService.getNowPlayingText();
			if ((audioTitle != null)
					&& (audioTitle.length() > 0)
					&& !audioTitle.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, audioTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && item.isShoutcast()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.getUri();
			}
		} else {
			if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				AudioItem item = playlist.getCurrentItem();
				text = describeItem(item);
			}
		}

		if (text.length() == 0) {
			String station = ActionBarHelper.getAppName(this, themeStyle);
			text = getString(R.string.listening_to, station);
		}

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		return shareIntent;
	}

	/**
	 * If the menu is not built yet, the request is remembered in progressPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showProgressAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * The pending flag is cleared even without a menu item, so a stale request is not replayed
	 * later.
	 */
	final void hideProgressAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Looks up the seek bar on every call. The bar is enabled only while this activity's playlist
	 * is in the service. When playback has started, its max is the duration and its progress the
	 * current position, and -1 from either value shows "0:00". While the service is playing,
	 * progressUpdater is posted again after 1000 ms.
	 */
	final void updatePlaybackProgress() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingHere()) {
				seekBar.setEnabled(true);
				if (audioService.hasStarted()) {
					seekBar.setMax(audioService.getDuration());
					// Only set when the cached title view was cleared, as playTrack and onStop do,
					// so the title is not rewritten on every tick.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						final String currentTimeText = TimeFormatter.format(currentTime);
						seekBar.setProgress(currentTime);
						setCurrentTime(currentTimeText);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on each refresh, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new Audio23807_SeekBarListener(this));
				// Uses the service's playing flag, so the pause button shows only during actual
				// playback.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Gives the local playlist to the manager through the static setter before the SAVE request,
	 * because the service reads it from there; the result comes back as a PLAYLIST_SAVED
	 * broadcast.
	 */
	final void savePlaylist() {
		Intent i = new Intent("fr.evdaro.sourateyassen.Audio23807.PlaylistManager.action.SAVE", null, Audio23807.this, Audio23807_PlaylistManager.class);
		i.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", "Audio23807_playlist.json");
		Audio23807_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The lifecycle helper is called before the default back handling finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play pushes the local playlist into the service and asks it to play the local current index,
	 * or 0 without a playlist. Previous and next go to the service only when this playlist is
	 * playing; otherwise just the local cursor moves and the list redraws. Shuffle toggles between
	 * its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null,
							Audio23807.this, audioService.getClass());
					intent.putExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							Audio23807.this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							Audio23807.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingHere()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							Audio23807.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingHere()) {
					startService(new Intent(audioService.getNextAction(), null,
							Audio23807.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				PlaylistMode mode = getShuffleMode();
				if (mode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							"Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							"Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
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

	/**
	 * The menu item id carries the row position, as onCreateContextMenu passes info.position, and
	 * listOffset converts it to a playlist index; the group id picks the action. An id of -1 and
	 * unknown groups go to the default handling, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			position += listOffset;
			int groupId = item.getGroupId();
			// Context menu groups, as added in onCreateContextMenu and by the list rows
			switch (groupId) {
			case 1: // set as ringtone
				if (ringtoneEnabled) {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // set as notification sound
				if (notificationEnabled) {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // set as alarm sound
				if (alarmEnabled) {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4: // share
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = describeItem(audioItem);
							if (text.length() == 0) {
								String station = ActionBarHelper.getAppName(this,
										themeStyle);
								text = getString(R.string.listening_to, station);
							}
							intent = new Intent(
									android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Groups 14 and 15 both play the track at the position.
			case 14:
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			case 16: // pause the current track
				// Acts only when the row is the current track of this playlist and the service
				// holds it; for any other row nothing is sent.
				if ((audioService != null)
						&& (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.updatePlaylist();
					audioService.setContinuePlaying(false);
					startService(new Intent(audioService.getPauseAction(), null,
							Audio23807.this, audioService.getClass()));
				}
				break;
			case 17: // stop the current track
				if ((audioService != null)
						&& (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.updatePlaylist();
					audioService.setContinuePlaying(false);
					startService(new Intent(audioService.getStopAction(), null,
							Audio23807.this, audioService.getClass()));
				}
				break;
			case 19: // delete the cached copy
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Calls the bound cache service directly when there is one, and otherwise
						// starts it with a DELETE intent, so the delete runs whether or not
						// binding has finished.
						if (audioCacheService != null) {
							audioCacheService.deleteAudio(audioItem.getUri());
						} else {
							Intent intent = new Intent("fr.evdaro.sourateyassen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			// Cancels the download of that track only when the cache service is bound; unlike
			// groups 11, 12 and 19, there is no intent fallback.
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 12: // cache this track only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Live streams and items that are not cacheable are skipped with no message;
					// the third argument false matches AUTOPLAY false in the intent path.
					if ((audioItem != null)
							&& audioItem.isCacheable()
							&& !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent("fr.evdaro.sourateyassen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 11: // cache this track and play it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null)
							&& audioItem.isCacheable()
							&& !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							// Same as group 12 except the third argument and AUTOPLAY are true.
							audioCacheService.startDownload(audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("fr.evdaro.sourateyassen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			// Group 18 resets the stored progress of the track to 0. For the current track in the
			// service it also seeks playback to 0; for other rows it needs the bound cache
			// service. The list redraws only when something was changed.
			case 18:
				if ((audioService != null)
						&& (playlist != null)) {
					boolean changedItem = false;
					boolean playingItem = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (playingItem) {
						audioService.updatePlaylist();
						audioService.setContinuePlaying(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							String uri = playlist.getItemUri(position);
							audioCacheService.setProgress(uri, 0);
						}
						changedItem = true;
					} else if (audioCacheService != null) {
						String uri = playlist.getItemUri(position);
						audioCacheService.setProgress(uri, 0);
						changedItem = true;
					}
					if (changedItem) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Inflates the layout and the music controls, wires the buttons to onClick, applies the theme
	 * and action bar, and restores track info and menu state from the bundle. It then picks where
	 * the playlist comes from, based on whether the manager is already busy and whether the track
	 * arrays need expansion.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout, so the later
			// findViewById calls for the buttons still work.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView) musicControlsView.findViewById(R.id.track_title);
				if (textView != null) {
					// A parse failure is ignored and the title keeps its default color.
					try {
						textView.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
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
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeStyle);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio23807_background_image);
		}

		boolean showingInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null item means a fetch was under way, which counts as showing info even if
			// the dialog flag is false.
			showingInfo = (trackInfoItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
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
		}

		// Reset before the playlist source is chosen; the branches below do not set it.
		pendingPlaylistSync = false;
		// While the manager is not loading, an expandable collection is loaded asynchronously, while a fixed
		// collection is built straight from the resource arrays and bound at once.
		boolean managerBusy = Audio23807_PlaylistManager.isLoadingOrExpanding(this);
		if (!managerBusy) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio23807_track_types, R.array.Audio23807_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean doExpandPlaylist = (!showingTrackInfo)
						&& (!showingInfo);
				// The age passed is 86,400,000 ms, one day, when expansion is allowed, and 0 while
				// track info is showing or being fetched.
				long playlistMaxAge = doExpandPlaylist ? (1000 * 60 * 60 * 24) : 0;
				loadPlaylist(playlistMaxAge);
			} else {
				playlist = new PlaylistBuilder(this)
						.setFolder("Audio23807/playlist_233633_62321_23807")
						.setTracks(this, R.array.Audio23807_track_files, R.array.Audio23807_track_titles,
								R.array.Audio23807_track_descriptions, R.array.Audio23807_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClassName(getClass().getName())
						.build();
				// The built playlist is bound at once, since no manager broadcast will follow for
				// a fixed collection.
				bindListView(listView);
			}
		} else {
			// The manager is busy, so the playlist stays null until its broadcast arrives; the
			// expandable flag is recomputed only on a fresh start, because otherwise it came from
			// the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio23807_track_types, R.array.Audio23807_track_files);
				if (playlistExpandable) {
					needRefreshAction = true;
				}
			}
			if (Audio23807_PlaylistManager.isExpanding(this)) {
				showProgressAction();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleHelper.onCreate(this);
		ActivityHelper.init(this);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Adds entries only for rows with a valid playlist index; each item's id is the raw row
	 * position and its group id selects the action in onContextItemSelected. The ringtone entry
	 * appears only on telephony devices, matching the check in setRingtone. Track info is offered
	 * only when the item itself is non-null.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The cast relies on the list view, registered in onCreate, being the only view with a
		// context menu here.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final int listIndex = info.position + listOffset;
		final boolean playlistItem = (playlist != null) ? playlist.isValidIndex(listIndex) : false;

		if (playlistItem) {
			final AudioItem audioItem = (playlist != null) ? playlist.getItem(listIndex) : null;
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6,
						info.position, 0,
						R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (isPhoneDevice()) {			
					menu.add(1,	
							info.position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2,
						info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3,	
						info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4,
						info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog = null;
		Dialog dialog = null;

		// 0: about, 2: track info, 3: getting track info
		switch (id) {
		case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is kept in a field because onPrepareDialog fills it on every display and
			// onSaveInstanceState reads its scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new Audio23807_TrackInfoOkListener(this))
			.setOnCancelListener(new Audio23807_TrackInfoCancelListener(this))
			.create();
			break;
		case 3:
			progressDialog = new ProgressDialog(Audio23807.this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// The cancel listener lets the user back out of a metadata fetch started by
			// onPrepareDialog for id 3.
			progressDialog.setOnCancelListener(new Audio23807_LoadTaskCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Adds the share provider with an intent computed now, so its text reflects playback at menu
	 * creation, then adds the default menu. The refresh item is kept only when needRefreshAction
	 * is set, and any pending progress request is shown on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				ShareActionProvider provider = (ShareActionProvider) menuItem.getActionProvider();
				// The provider keeps its share history in this file name.
				provider.setShareHistoryFileName("share_history.xml");
				provider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgressAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running metadata task with interruption and drops references to the item and the
	 * service. The background image's drawables are cleared so its bitmap is no longer referenced
	 * from this view.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view,
			int position, long rowid) {
		int index = position + listOffset;
		// A negative index does not play, and the default click handling still runs.
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(list, view, position, rowid);
	}

	/**
	 * Items it does not mark as processed fall through to ActionBarHelper and then to the default
	 * handling. The repeat entries act only when a local playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean processed = false;

		switch (id) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						Audio23807.this, audioService.getClass()));
			}
			processed = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so bindListView can restore it when
			// the expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			processed = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			processed = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
			break;
		}

		return
				processed
				|| ActionBarHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playlist state on every pause, so the values are current
	 * whenever bindListView next reads them.
	 */
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();

		saveListPosition();		
		retainingConfig = false;
	}

	/**
	 * For id 2, fills the info dialog: the title row always shows, with a fallback string, while
	 * the artist, album, year, shoutcast and description rows each show or hide their heading,
	 * line and text together depending on whether the value is empty. For id 3, starts the
	 * background fetch whose callback fills those fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo
					&& (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((trackInfoTitle != null)
							&& (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				View hr = trackInfoView.findViewById(R.id.artist_heading);
				View hr2 = trackInfoView.findViewById(R.id.artist_line);
				if ((trackInfoArtist != null)
						&& (trackInfoArtist.length() > 0)) {
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					if (hr2 != null) {
						hr2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					if (hr2 != null) {
						hr2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				hr = trackInfoView.findViewById(R.id.album_heading);
				hr2 = trackInfoView.findViewById(R.id.album_line);
				if ((trackInfoAlbum != null)
						&& (trackInfoAlbum.length() > 0)) {
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					if (hr2 != null) {
						hr2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					if (hr2 != null) {
						hr2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				hr = trackInfoView.findViewById(R.id.year_heading);
				hr2 = trackInfoView.findViewById(R.id.year_line);
				if ((trackInfoYear != null)
						&& (trackInfoYear.length() > 0)) {
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					if (hr2 != null) {
						hr2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					if (hr2 != null) {
						hr2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				hr = trackInfoView.findViewById(R.id.shoutcast_heading);
				hr2 = trackInfoView.findViewById(R.id.shoutcast_line);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					if (hr2 != null) {
						hr2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					if (hr2 != null) {
						hr2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				hr = trackInfoView.findViewById(R.id.description_heading);
				hr2 = trackInfoView.findViewById(R.id.description_line);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					if (hr2 != null) {
						hr2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// Posted so the saved scroll offset is applied after layout has
							// measured the description text.
							sv.post(new Audio23807_ScrollToPositionRunnable(this, sv));
						}
					}
				} else {
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					if (hr2 != null) {
						hr2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem selectedItem = trackInfoItem;
			if (selectedItem != null) {
				// Live streams are read from their URI by StreamMetadataTask, assets by
				// MetadataLoader from an asset file descriptor, and everything else by
				// FileInfoTask from the URI.
				if (selectedItem.getType().isLiveStream()) {
					trackInfoItem = selectedItem;
					Audio23807_StreamMetadataCallback resultHandler = new Audio23807_StreamMetadataCallback(this, selectedItem);
					StreamMetadataTask task = new StreamMetadataTask(resultHandler);
					trackInfoTask = task;
					task.execute(selectedItem.getUri());
				} else {
					trackInfoItem = selectedItem;
					Audio23807_TrackInfoCallback resultHandler = new Audio23807_TrackInfoCallback(this, selectedItem);
					if (selectedItem.isAsset()) {
						MetadataLoader task = new MetadataLoader(resultHandler);
						trackInfoTask = task;

						try {
							String filename = selectedItem.getUri();
							// Without a playlist the default folder is used; an empty folder
							// leaves the name unchanged, otherwise folder "F" and URI "t.mp3" give
							// the asset path "F/t.mp3".
							String folder = (playlist != null) ? playlist.getFolder() : "Audio23807/playlist_233633_62321_23807";
							if ((folder != null)
									&& !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio23807_ShowTrackInfoRunnable(this, selectedItem));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(resultHandler);
						trackInfoTask = task;
						task.execute(selectedItem.getUri());
					}
				}
			} else {
				// With no item to fetch, the error runnable is posted instead of starting a task.
				if (handler != null) {
					handler.post(new Audio23807_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes, reading them through getShuffleMode
	 * and getRepeatMode so the menu matches the indicators.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				PlaylistMode shuffleMode = getShuffleMode();
				int shuffleItemId = (shuffleMode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = subMenu.findItem(shuffleItemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode rm = getRepeatMode();
				int repeatItemId;
				switch (rm) {
				case OFF:
					repeatItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;
				default:
					repeatItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatItem = subMenu.findItem(repeatItemId);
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

		// Only expandable playlists are refreshed. Status EXPANDED expands again from the resource
		// arrays, SAVED reloads the file with a one day age, and any other status does nothing.
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Audio23807_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);				
		// Kept until onResume, after the list view has its adapter state.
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

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the next stop comes from a configuration change; onPause clears the mark.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate and onRestoreInstanceState read back. The info dialog's
	 * scroll offset is captured only while that dialog shows; otherwise the last captured value is
	 * not rewritten.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo
				&& (trackInfoView != null)) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless it is bound or a bind is pending, binds the cache service on
	 * every start, and registers three receivers, each only when its field is null. Every one of
	 * these is undone in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityLifecycleHelper.onStart(this);
		ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeStyle);

		// The stored player type is read again on each start.
		playerState = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("fr.evdaro.sourateyassen.audio.action.START", null, Audio23807.this, AudioService.class);
			intent.putExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}	
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED");
			filter.addAction("fr.evdaro.sourateyassen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED");
			filter.addAction("fr.evdaro.sourateyassen.broadcast.TRACK_CHANGED");
			filter.addAction("fr.evdaro.sourateyassen.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio23807_AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.evdaro.sourateyassen.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio23807_SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("fr.evdaro.sourateyassen.Audio23807.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.evdaro.sourateyassen.Audio23807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.evdaro.sourateyassen.Audio23807.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.evdaro.sourateyassen.Audio23807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.evdaro.sourateyassen.Audio23807.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio23807_PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the service connection arrives, audioService may still be null, so this first
		// refresh can leave the seek bar disabled.
		updatePlaybackProgress();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is written out before the activity stops unless the manager
		// is saving or expanding it.
		if (playlistExpandable) {
			if (!Audio23807_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds also when only a bind was requested, because bindService was called and must be
		// paired with unbindService.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// Paired with the bind made on every onStart.
		unbindService(cacheConnection);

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

		// Views are dropped so the next setTrackTitle and updatePlaybackProgress look them up
		// again.
		trackTitleView = null;
		seekBar = null;

		hideProgressAction();

		ActivityLifecycleHelper.onStop(this);
	}

	/**
	 * Overridden with an empty body, so leaving the activity through the home key runs no extra
	 * code.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
}
