/*
 * Shows this playlist's tracks in a list and drives their playback by binding to AudioService and
 * AudioCacheService, sending them intents, and mirroring their state in a seek bar, play/pause
 * buttons, a title line and shuffle/repeat indicators. The playlist is either built directly from
 * resource arrays in onCreate or, when it is expandable, loaded, expanded and saved as a JSON file
 * by Audio23804_PlaylistManager, whose results come back as broadcasts to receivers registered
 * here. Bindings and receivers are set up in onStart and released in onStop, so audioService and
 * audioCacheService can be null at almost any point and most methods check them first. Shuffle and
 * repeat choices are stored in shared preferences and pushed to both the local playlist and the
 * service's playlist. The static helpers near the end let the separate receiver, connection and
 * callback classes read and change this activity's private state.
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
import android.content.res.Resources;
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
 * Lists the tracks of the playlist and controls their playback through the audio service.
 */
public class Audio23804 extends SherlockListActivity implements View.OnClickListener {
	static boolean continuePlaying = true;
	/**
	 * One instance shared by every Audio23804; onCreate asks it whether the action bar's home
	 * button should act as up.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it from ActionBarHelper, and it
	 * is then passed to the theme and app-name lookups.
	 */
	int themeId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop, which keeps onStart from registering twice and onStop from unregistering twice.
     */
    private Audio23804_AudioServiceReceiver audioServiceReceiver;
    private Audio23804_PlaylistManagerReceiver playlistManagerReceiver;
    private Audio23804_SetRingtoneReceiver ringtoneReceiver;
    /**
     * onStart binds the cache service only while this is false, and onStop clears it after
     * unbinding.
     */
    boolean cacheBound;
    /**
     * When true, the next updateList that sees both a playlist and a service may start track 0;
     * onCreate and clearSyncPending reset it, and updateList clears it once it has acted.
     */
    boolean syncPending;
    private Toast toast = null;
    /**
     * Set as soon as a bind is issued, before the connection callback reports back, so onStart and
     * playTrack do not bind a second time; onStop unbinds if either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    boolean serviceBound = false;
    /**
     * ListView scroll state taken from the bundle in onRestoreInstanceState and applied once in
     * onResume, after which it is dropped.
     */
    private Parcelable listState;
    /**
     * True when the track list goes through the playlist manager; this decides whether the refresh
     * action exists, whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    Playlist playlist;
    /**
     * Null while unbound and after onDestroy; every use below checks it or goes through
     * isPlaylistActive.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    AudioCache audioCache;
    /**
     * The metadata loader started for dialog 3; onDestroy cancels it.
     */
    InfoTask trackInfoTask;
    private Audio23804_CacheSyncTask cacheSyncTask;
    /**
     * Vertical scroll of the track-info dialog, read from its ScrollView in onSaveInstanceState
     * and restored in onCreate so a rotation keeps the reading position.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The trackInfo strings are the metadata shown by dialog 2; onPrepareDialog hides the row of
     * any that is null or empty, and all of them survive configuration changes through the saved
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitle, saved and restored so the title line survives a rotation.
     */
    String statusText;
    /**
     * Track whose information is being fetched; dialog 3 reads it, and a non-null value at
     * creation makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    boolean showingTrackInfo;
    /**
     * Set when a progress spinner is wanted before the refresh menu item exists;
     * onCreateOptionsMenu shows the spinner once the item is created.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean needRefreshAction;
	/**
	 * These switches decide which context-menu entries onCreateContextMenu adds and which actions
	 * onContextItemSelected performs; all start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean showCurrentTime = false;
	/**
	 * Added to adapter positions to turn them into playlist indices in the context menu, the
	 * context actions and list clicks.
	 */
	private int listOffset;
	/**
	 * The view fields below are looked up lazily on first use; onStop clears titleView and seekBar
	 * so they are looked up again after a restart.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageView backgroundView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Null until onCreateOptionsMenu finds it, and null when the refresh item was removed;
	 * showProgress and hideProgress put a spinner in it or take it out.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Used to post track-info results and errors to the main thread after onPrepareDialog has
	 * returned.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Each connection object is given this activity so its callbacks can fill in the service
	 * fields.
	 */
	private ServiceConnection playerConnection = new Audio23804_AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new Audio23804_CacheServiceConnection(this);
	/**
	 * Blinks the current-time text; startTimeBlink and stopTimeBlink start and stop it.
	 */
	Blinker blinker = new Blinker(new Audio23804_BlinkRunnable(this));
	/**
	 * Posted on the seek bar by updateSeekBar while the service is playing.
	 */
	Runnable progressUpdater = new Audio23804_ProgressUpdater(this);


    /**
     * Builds share text in the form "title (artist, album, year)", skipping empty parts and
     * leaving out the parentheses when all three are empty, then passes it through the
     * listening_to string. For example, title "A", an empty artist, album "B" and year "2000" give
     * "A (B, 2000)". With no title, the text is the item's URI, and a null item gives an empty
     * string passed through the same format.
     */
    private String describeItem(AudioItem ai) {
    	String str = "";

    	if (ai != null) {
    		String t = ai.getTitle();
    		if (t != null && t.length() > 0) {
    			String a = ai.getArtist();
    			String b = ai.getAlbum();
    			String w = ai.getYear();
    			boolean attrA = false;
    			boolean attrB = false;
    			boolean attrW = false;
    			
    			str = t;
    			if (a != null && a.length() > 0) {
    				attrA = true;
    			}
    			if (b != null && b.length() > 0) {
    				attrB = true;
    			}
    			if (w != null && w.length() > 0) {
    				attrW = true;
    			}
    			// The first present attribute is written bare and every later one gets a ", "
    			// prefix, which is why the branches depend on which attribute comes first.
    			if (attrA || attrB || attrW) {
    				str += " (";
    				if (attrA) {
    					str += a;
    					if (attrB) {
   							str += ", " + b;
    					}
    					if (attrW) {
   							str += ", " + w;
    					}
    				} else {
    					if (attrB) {
    						str += b;
    						if (attrW) {
    							str += ", " + w;
    						}
    					} else if (attrW) {
						str += w;
    					}
    				}
    				str += ")";
    			}
				// Shoutcast items also carry their URI, separated by a space, so the stream can be
				// opened from the shared text.
				if (ai.isShoutcast()) {
    				if (str.length() > 0) {
	    				str += " ";
    				}
    				str += ai.getUri();
				}
    		} else {
    			t = ai.getUri();
    			if (t != null && t.length() > 0) {
    	    		str = ai.getUri();
    			}
    		}
    	}
    	// Applied on every path, including the empty one, so callers always get the formatted
    	// listening_to string.
    	str = getString(R.string.listening_to, str);
    	return str;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and, for the ringtone type only, that the device
     * has telephony; each failure shows a long toast. On success it hands the item, the playlist
     * folder and the type to SetRingtoneService, whose RINGTONE_SET or ERROR broadcast reaches
     * ringtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtoneType) {
		if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem ai = null;

				if (playlist.isValidIndex(index)) {
					ai = playlist.getItem(index);
				}
				if (ai != null) {
					// Live streams are refused because there is no finite file to copy into the
					// ringtone store.
					if (ai.getType().isLiveStream()) {
						Toast.makeText(Audio23804.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio23804.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent svc = new Intent(Audio23804.this, SetRingtoneService.class);
						svc.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.AUDIO_ITEM", ai);
						svc.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						svc.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(svc);
					}
				} else {
					Toast.makeText(Audio23804.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio23804.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio23804.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * Asks the playlist manager to load Audio23804_playlist.json, passing maxAge in milliseconds;
	 * onCreate passes 0 when track info is pending and 86400000 (one day) otherwise. The result
	 * arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAge) {
		Intent load = new Intent("fr.evdaro.sourateyassen.Audio23804.PlaylistManager.action.LOAD", null, Audio23804.this, Audio23804_PlaylistManager.class);
		load.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", "Audio23804_playlist.json");
		load.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);
	}

    /**
     * Installs the adapter on the first call and only swaps its playlist afterwards, then restores
     * the scroll position that saveListPosition stored. When syncPending is set it starts track 0
     * if the service is stopped, or if it is active on a different playlist, and then clears the
     * flag. A null listView does nothing, and syncPending stays set.
     */
    private void updateList(ListView listView) {
    	if (listView != null) {
    		if (this.getListAdapter() == null) {
    			setListAdapter(new PlaylistAdapter(Audio23804.this, playlist, R.layout.audio_list_row_audio23804));
    		} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
    		}
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if (prefs != null) {
    			int index = prefs.getInt("listIndex", 0);
    			int top = prefs.getInt("listTop", 0);
    			// Missing keys default to row 0 with offset 0, which is the top of the list.
    			getListView().setSelectionFromTop(index, top);
    		}
    		if (syncPending && playlist != null && audioService != null) {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());

    			// For example, a service that is paused on this same playlist matches neither
    			// condition and is left alone, while one playing another playlist is switched to
    			// track 0 here.
    			if (audioService.isStopped() || (audioService.isActive() && !isActive)) {
    				playTrack(0);
    			}
    			syncPending = false;
    		}
    	}
    }

	/**
	 * Any mode other than SHUFFLE, including ones added to the enum later, shows the "off" icon.
	 */
	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		Resources res = getResources();

		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicator.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode first to the local playlist and then to the service's playlist. When the
	 * local playlist was just shuffled and the service's playlist has the same tracks, the
	 * service's playlist is not shuffled a second time; it is shuffled only when its tracks differ
	 * or there is no local playlist. The mode is then shown on the indicator and stored under
	 * PLAYLIST_MODE, where getShuffleMode reads it back. Menu callers pass a null message, so no
	 * toast appears for them.
	 */
	private void setPlaylistMode(PlaylistMode mode, String msg) {
		Playlist p1 = playlist;

		if (p1 != null) {
			p1.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				p1.shuffle();
			}
		}
		Playlist p2 = (audioService != null ? audioService.getPlaylist() : null);
		if (p2 != null) {
			p2.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				boolean needShuffle = false;
				
				if (p1 != null) {
					if (!p2.hasSameTracks(p1)) {
						needShuffle = true;
					}
				} else {
					// If there's a service, but no local playlist, need to do own shuffle
					needShuffle = true;
				}
				if (needShuffle) {
					p2.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		// The same preferences file holds REPEAT_MODE and is read by getShuffleMode and
		// getRepeatMode.
		SharedPreferences prefs = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();

			if (prefsEdit != null) {
				prefsEdit.putString("PLAYLIST_MODE", mode.name());
				prefsEdit.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		Resources res = getResources();

		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicator.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on the local playlist, whichever exist, updates the
	 * indicator and stores the mode name under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();

			if (prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE", mode.name());
				prefsEdit.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Reuses one Toast object, so repeated taps change the text of the same toast instead of
	 * creating a new one each time. Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio23804.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when the service is running and
	 * is holding this activity's playlist, so a service that is playing some other playlist still
	 * leaves the play button showing here.
	 */
	private void updatePlayPauseButtons(boolean running) {
		boolean playing = (running && isPlaylistActive());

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
	 * Takes a playlist index. It sets that index on the local playlist, hands the playlist to the
	 * service with continue-playing turned off, and starts the service's play action with the
	 * index. It binds if not yet bound; otherwise it refreshes the seek bar at once. Without a
	 * service, only the index changes.
	 */
	private void playTrack(int index) {
       	if (playlist != null) {
       		playlist.setCurrentIndex(index);
       	}
        // Requires the adapter that updateList installs; the item is only checked for null before
        // playback starts.
        AudioItem item = (AudioItem)getListAdapter().getItem(index);

        if (item != null) {
        	if (audioService != null) {
        		audioService.setPlaylist(playlist);
        		audioService.updatePlaylist();
				audioService.setContinuePlaying(false);
				
        		Intent play = new Intent(audioService.getPlayAction(), null, Audio23804.this, audioService.getClass());

        		play.putExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX", index);
        		startService(play);
        		// Clearing the cached view makes the next updateSeekBar write the new now-playing
        		// text into the title.
        		titleView = null;
           		if (!serviceBound) {
           			bindRequested = true;
           			bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
        		} else {
        			updateSeekBar();
        		}
        	}
        }
    }

	private void setTotalTime(String msg) {
		if (totalTimeView == null) {
			totalTimeView  = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(msg);
		}
	}

	/**
	 * Only the three RingtoneManager types have names, and any other value throws; setAsRingtone
	 * receives only these three from the context menu.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private void setCurrentTime(String msg) {
		if (currentTimeView == null) {
			currentTimeView  = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(msg);
		}
	}

	final void setTrackTitle(String title) {
		// Recorded even when the view cannot be found, so onSaveInstanceState still saves the
		// latest text.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

    /**
     * Asks the playlist manager service to expand the contents of the playlist.
     */
	final void expandPlaylist() {
    	// Builds a playlist that carries only the folder, load mode, current shuffle and repeat
    	// modes and owner class, and makes it the manager's current playlist before the service
    	// starts. The intent passes the resource ids of the four track arrays and asks for a save
    	// to the JSON file afterwards. If the builder returns null, the existing list is redrawn
    	// after an error toast.
    	Intent expand = new Intent("fr.evdaro.sourateyassen.Audio23804.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio23804_PlaylistManager.class);
    	Playlist p = new PlaylistBuilder(Audio23804.this).setFolder("Audio23804/playlist_233633_62321_23804").setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwnerClassName(this.getClass().getName()).build();

    	if (p != null) {
    		Audio23804_PlaylistManager.setCurrentPlaylist(p);
	  		
    		expand.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio23804_track_files);
    		expand.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio23804_track_titles);
    		expand.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio23804_track_descriptions);
    		expand.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio23804_track_types);
    		expand.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", "Audio23804_playlist.json");
    		expand.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    		startService(expand);
    		// Shows the spinner right away if the refresh item exists, or defers it until
    		// onCreateOptionsMenu runs.
    		showProgress();
    	} else {
            Toast.makeText(Audio23804.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        	updateList(getListView());
    	}
    }

    /**
     * Uses the stored REPEAT_MODE name, defaulting to OFF when nothing is stored; the playlist and
     * service fallbacks are reached only if the preferences object is null. A stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    final RepeatMode getRepeatMode() {
    	RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
   		if (mode == null) {
   			if (playlist != null) {
   				mode = playlist.getRepeatMode();
   			} else if (audioService != null) {
   				mode = audioService.getRepeatMode();
   			} else {
   				mode = RepeatMode.OFF;
    		}
		}
		return mode;
    }

    /**
     * Mirrors getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws on a
     * stored name that matches no constant.
     */
    final PlaylistMode getShuffleMode() {
    	PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.getPlaylistMode();
    		} else if (audioService != null) {
    			mode = audioService.getPlaylistMode();
    		} else {
    			mode = PlaylistMode.SEQUENTIAL;
    		}
		}
		return mode;
    }

    /**
     * Stores the first visible row and that row's pixel top so updateList can restore the same
     * scroll. For example, row 5 scrolled up by 20 pixels is stored as listIndex 5 and listTop
     * -20, and an empty list stores 0 and 0. It also stores the playlist state and current track
     * when a playlist exists.
     */
    private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
		
			if (prefsEdit != null) {
				prefsEdit.putInt("listIndex", index);
				prefsEdit.putInt("listTop", top);
				if (playlist != null) {
			  		prefsEdit.putString("playerState", playlist.getState().name());
			  		prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEdit.commit();
			}
    	}
    }

	final boolean isPlaylistActive() {
		// True only when both sides exist and the service is holding the same playlist as this
		// activity, as decided by isSamePlaylist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Assumes telephony when no TelephonyManager is available, and reports false only for
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
	    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

	    if (telephonyManager != null) {
	    	if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
	    		hasTelephony = false;
	    	}
	    }
		return hasTelephony;
	}

	/**
	 * Prefers the service's now-playing text, ignoring it when it is empty or equals the no_track
	 * string, and adds a shoutcast URI after a space. Without a started service, it describes the
	 * local current track if one is selected. If the text is still empty, it falls back to
	 * "listening to" plus the app name. The result is a plain-text ACTION_SEND intent.
	 */
	private Intent createShareIntent() {
		String msg = "";

		if (audioService != null && audioService.hasStarted()) {
			String title = audioService.getNowPlayingText();
			
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				msg = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isShoutcast()) {
				if (msg.length() > 0) {
					msg += " ";
				}
				msg += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			msg = describeItem(playlist.getCurrentItem());
		}
		if (msg.length() == 0) {
			msg = getString(R.string.listening_to, ActionBarHelper.getAppName(Audio23804.this, themeId));
		}
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(android.content.Intent.EXTRA_TEXT, msg);
		return share;
	}

	/**
	 * With no refresh item yet, the request is remembered in progressPending so that
	 * onCreateOptionsMenu can apply it.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * The pending flag is cleared even when no item exists, so a menu built later does not show a
	 * spinner that is no longer wanted.
	 */
	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * The seek bar is enabled only for the active playlist. While playing, it posts
	 * progressUpdater every 1000 ms. A position or duration of -1 is shown as "0:00".
	 */
	final void updateSeekBar() {
		// Looked up on every call rather than cached, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasStarted()) {
					seekBar.setMax(audioService.getDuration());
					// A null title view means playTrack or onStop cleared it, so the title is
					// rewritten from the service.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int curPos = audioService.getCurrentPosition();
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						setCurrentTime(TimeFormatter.format(curPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totTime = audioService.getDuration();
					if (totTime != -1) {
	   					setTotalTime(TimeFormatter.format(totTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every refresh; it is also given this activity.
				seekBar.setOnSeekBarChangeListener(new Audio23804_SeekBarListener(Audio23804.this));
				// Keeps the play/pause buttons in step with each refresh.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the playlist manager service to save the current playlist to a file.
	 */
	final void savePlaylist() {
		// The current playlist is handed to the manager before the service starts, because the
		// save intent carries only the file name.
		Intent save = new Intent("fr.evdaro.sourateyassen.Audio23804.PlaylistManager.action.SAVE", null, Audio23804.this, Audio23804_PlaylistManager.class);

		save.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", "Audio23804_playlist.json");
		Audio23804_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	// Static helpers used by the receivers and the callback classes.

	static String formatTime(int time) {
		// Static wrapper so the helper classes format times the same way as updateSeekBar.
		return TimeFormatter.format(time);
	}

	/**
	 * Lets receivers rebuild the list after a playlist arrives.
	 */
	static void refreshList(Audio23804 audio, ListView listView) {
		audio.updateList(listView);
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and the file at the cache
	 * path that the service maps it to exists.
	 */
	static boolean isCached(Audio23804 audio, String path) {
		return audio.audioCacheService != null && path != null && path.length() > 0
			&& new File(audio.audioCacheService.getPath(path)).exists();
	}

	/**
	 * Hands newList to the service while keeping its position. If the service has no playlist,
	 * newList is installed directly. If the service's playlist is a different playlist (by
	 * isSamePlaylist) from newList, nothing changes. Otherwise the service's current track is
	 * located in newList and selected without starting it, and the service's state is copied onto
	 * newList before it is installed.
	 */
	static void switchServicePlaylist(Audio23804 audio, Playlist newList) {
		if (audio.audioService != null && newList != null) {
			Playlist oldList = audio.audioService.getPlaylist();

			if (oldList != null) {
				Playlist.ensureInitialized();
				if (!oldList.equals(audio.playlist)) {
					if (!oldList.isSamePlaylist(newList)) {
						return;
					}
					// Find the service's current track in the new list, first by item, then by path
					int oldTrackIndex = oldList.getCurrentIndex();

					// The old index is trusted only if it still points at the track the service
					// reports. Otherwise the track is searched for in newList, first as an item
					// and then by URI. If both searches fail, the index stays -1 and newList keeps
					// its own current index.
					if (oldTrackIndex == -1 || !AudioItem.isSameTrack(oldList.getItem(oldTrackIndex), audio.audioService.getCurrentItem())) {
						AudioItem currentItem = audio.audioService.getCurrentItem();
						if (currentItem != null) {
							oldTrackIndex = newList.indexOf(currentItem);
							if (oldTrackIndex == -1) {
								oldTrackIndex = newList.indexOfUri(currentItem.getUri());
							}
						} else {
							oldTrackIndex = -1;
						}
					}
					if (newList.isValidIndex(oldTrackIndex)) {
						newList.setCurrentIndex(oldTrackIndex);  // Change the track index now, but don't start playing it.
					}
				}
				// Copies the state so newList reports playing or paused in the same way as the
				// service.
				newList.setState(audio.audioService.getState());
			}
			// Reached also when the service had no playlist at all.
			audio.audioService.setPlaylist(newList);
			audio.audioService.updatePlaylist();
		}
	}

	static void showPlaying(Audio23804 audio, boolean running) {
		// Receivers call this on state changes so the play/pause buttons follow the service.
		audio.updatePlayPauseButtons(running);
	}

	static AudioItem clearPendingTrack(Audio23804 audio) {
		// Each clear helper sets its field back to null, 0 or false and returns that same value.
		audio.trackInfoItem = null;
		return null;
	}

	static int resetTrackInfoScroll(Audio23804 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static InfoTask clearMetadataTask(Audio23804 audio) {
		audio.trackInfoTask = null;
		return null;
	}

	static void showCurrentTime(Audio23804 audio, String time) {
		audio.setCurrentTime(time);
	}

	/**
	 * Makes the time visible after stopping, since blinking could have left it hidden; nothing
	 * happens before currentTimeView has been looked up.
	 */
	static void stopTimeBlink(Audio23804 audio) {
		if (audio.blinker != null && audio.currentTimeView != null) {
			audio.blinker.stopBlinking();
			audio.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	static void resetSeekBar(Audio23804 audio) {
		// May run after onStop cleared the field, so it looks the bar up again.
		if (audio.seekBar == null) {
			audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
		}
		if (audio.seekBar != null) {
			audio.seekBar.setProgress(0);
		}
		audio.setCurrentTime("0:00");
	}

	static void startTimeBlink(Audio23804 audio) {
		if (audio.blinker != null) {
			audio.blinker.startBlinking();
		}
	}

	static void updateIndicators(Audio23804 audio) {
		// Reads both modes back from preferences, so the indicators match what was last stored.
		audio.updateShuffleIndicator(audio.getShuffleMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	static void playFirstTrack(Audio23804 audio) {
		audio.playTrack(0);
	}

	static boolean clearSyncPending(Audio23804 audio) {
		audio.syncPending = false;
		return false;
	}

	static AudioCache clearAudioCache(Audio23804 audio) {
		audio.audioCache = null;
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// The helper is told before the default back handling finishes the activity.
		ActivityLifecycleHelper.onBackPressed(Audio23804.this);
		super.onBackPressed();
	}

	/**
	 * Dispatches on the view id. Play hands over the local playlist and starts at its current
	 * index, or index 0 without one. Pause and stop only send actions. Previous and next go to the
	 * service when it is on this playlist; otherwise they only move the local selection and redraw
	 * the list, without starting playback. The shuffle box toggles the mode, and the repeat box
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			Intent intent = null;
    	
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					intent = new Intent(audioService.getPlayAction(), null, Audio23804.this, audioService.getClass());
					intent.putExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, Audio23804.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, Audio23804.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds another playlist, stepping here must not move that
				// playlist's track, so only the local index moves.
				if (isPlaylistActive()) {
					intent = new Intent(audioService.getPreviousAction(), null, Audio23804.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio23804.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					intent = new Intent(audioService.getNextAction(), null, Audio23804.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio23804.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL counts as on, so a tap switches it off.
				PlaylistMode mode = getShuffleMode();
				if (mode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
    }

	/**
	 * onCreateContextMenu puts the raw list position in the item id and the action in the group
	 * id, so the position is shifted by listOffset here. Groups 1 to 3 set ringtone, notification
	 * or alarm sounds, 4 shares, 6 shows track info, and 11 to 19 run cache and playback actions;
	 * an id of -1 or an unknown group goes to the superclass. Each ringtone and share action
	 * checks its enabled flag again.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int position = item.getItemId();
		boolean handled = true;

		if (position == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			position += listOffset;

			switch(item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent share = null;
					
					if (playlist != null) {
						String msg = "";
						// The share text comes from describeItem; it falls back to the app name
						// only when that text is empty.
						AudioItem ai = playlist.getItem(position);
						if (ai != null) {
							msg = describeItem(ai);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, ActionBarHelper.getAppName(Audio23804.this, themeId));
							}
							share = new Intent(android.content.Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(android.content.Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(Audio23804.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio23804.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				break;
			case 6: // Track Info
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						if (ai.getType().isLiveStream()) {
							// Both branches set trackInfoItem. Opening dialog 3 then picks the
							// loader from the media type in onPrepareDialog.
							trackInfoItem = ai;
						} else {
							trackInfoItem = ai;
						}
						// Dialog 3 is the progress dialog, and its onPrepareDialog starts the
						// loader for trackInfoItem.
						showDialog(3);
					}
				}
				break;
			case 11: // Cache track and play it
				// Cacheable, non-live items are downloaded through the bound service, or through a
				// DOWNLOAD intent when it is not bound; this group asks for autoplay and group 12
				// does not.
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						if (item1.isCacheable()) {
							if (!item1.getType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(item1.getUri(), false, true);
								} else {
									// The application context is used so the request is not tied
									// to this activity's lifetime.
									Intent cache = new Intent("fr.evdaro.sourateyassen.AudioCache.action.DOWNLOAD", null,
										Audio23804.this.getApplicationContext(), AudioCacheService.class);

									cache.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", item1.getUri());
									cache.putExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", true);
									startService(cache);
								}
							}
						}
					}
				}
				break;
			case 12: // Cache track
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						if (item1.isCacheable()) {
							if (!item1.getType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(item1.getUri(), false, false);
								} else {
									Intent cache = new Intent("fr.evdaro.sourateyassen.AudioCache.action.DOWNLOAD", null,
										Audio23804.this.getApplicationContext(), AudioCacheService.class);

									cache.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", item1.getUri());
									cache.putExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", false);
									startService(cache);
								}
							}
						}
					}
				}
				break;
			case 13: // Cancel download
				// Cancelling needs the bound cache service; without it, nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						audioCacheService.cancelDownload(item1.getUri());
					}
				}
				break;
			case 14: // Play Track
				// Play and resume both go through playTrack, which restarts at the given index.
				playTrack(position);
				break;
			case 15: // Resume track
				playTrack(position);
				break;
			case 16: // Pause specified track
				if (audioService != null) {
					// Acts only on the track the service is currently on in this same playlist;
					// other rows are ignored.
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.updatePlaylist();
						audioService.setContinuePlaying(false);
						Intent pause = new Intent(audioService.getPauseAction(), null, Audio23804.this, audioService.getClass());
						startService(pause);
					}
				}
				break;
			case 17: // Stop specified track
				if (audioService != null) {
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.updatePlaylist();
						audioService.setContinuePlaying(false);
						Intent stop = new Intent(audioService.getStopAction(), null, Audio23804.this, audioService.getClass());
						startService(stop);
					}
				}
				break;
			case 18: // Remove from Cache
				if (audioService != null && playlist != null) {
					boolean removed = false;

					// For the track that is currently active, playback is also sought back to 0
					// before setProgress is called with 0 for the item's URI. For any other track,
					// setProgress is called only when the cache service is bound. The list is
					// redrawn only when one of these happened.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.updatePlaylist();
						audioService.setContinuePlaying(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
						}
						removed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
						removed = true;
					}
					if (removed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete track
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						if (audioCacheService != null) {
							// Deletes through the bound cache service, or through a DELETE intent
							// to the same service when unbound.
							audioCacheService.deleteAudio(item1.getUri());
						} else {
							Intent delete = new Intent("fr.evdaro.sourateyassen.AudioCache.action.DELETE", null,
								Audio23804.this.getApplicationContext(), AudioCacheService.class);

							delete.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", item1.getUri());
							startService(delete);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
			}
		}
		return handled;
	}


	@Override
	public void onCreate(Bundle savedState) {
		// Inflates the layout and the controls stub, wires every control to onClick, applies the
		// theme and background image, and restores dialog and title state. It then obtains the
		// playlist: when the manager is idle, an expandable playlist is loaded asynchronously and
		// a fixed one is built from the resource arrays and shown at once; when the manager is
		// busy, the activity waits for its broadcasts. Finally it records the display rotation.
		super.onCreate(savedState);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			View inflated = null;

			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the id from their own layout.
			stub.setInflatedId(ViewStub.NO_ID);
			inflated = stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = null;

				titleView = (TextView) inflated.findViewById(R.id.track_title);
				if(titleView != null) {
					try {
						// The catch leaves the default color if the string cannot be parsed.
						titleView.setTextColor(ColorParser.parseColor("#bebebe"));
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null){
			prevButton.setOnClickListener(this);  
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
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
        // Resolved only once, since themeId is -1 only until it is first set.
        if (themeId == -1) {
    		themeId = ActionBarHelper.getThemeId(this);
        }
    	ActionBar actionBar = this.getSupportActionBar();
    	if (actionBar != null) {
    		ActionBarHelper.setupActionBar(actionBar, false, Audio23804.homeAsUpHelper.shouldUseHomeAsUp(Audio23804.this, "classic"));
    		ActionBarHelper.applyTheme(Audio23804.this, actionBar, themeId);
    	}
		ListView listView = getListView();
		// Needed for onCreateContextMenu to run on long presses of list rows.
		registerForContextMenu(listView);

        backgroundView = (ImageView)findViewById(R.id.background_image);
        if (backgroundView != null) {
       		ImageLoader.loadImage(backgroundView, getResources(), R.drawable.audio23804_background_image);
        }
        
		// Restores the track-info dialog state and status text from before a configuration change.
		// This happens before the playlist loads, so the restored trackInfoItem can force a fresh
		// load with age 0.
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText); // Restore rotation change
			}
			progressPending = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared so that the first list update never starts playback by itself.
		syncPending = false;
		// Starting a new load while the manager is already loading or expanding would duplicate
		// that work, so in that case this only waits for its broadcast.
		if (!Audio23804_PlaylistManager.isLoadingOrExpanding(Audio23804.this)) {
			playlistExpandable = Playlist.isExpandable(Audio23804.this, R.array.Audio23804_track_types, R.array.Audio23804_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A pending track-info request forces a fresh load (age 0); otherwise a saved file
				// up to one day old (86400000 ms) is accepted.
				loadPlaylist(showingTrackInfo || trackInfoItem != null ? 0 : 86400000);
			} else {
				playlist = new PlaylistBuilder(Audio23804.this).setFolder("Audio23804/playlist_233633_62321_23804")
					.setTracks(Audio23804.this, R.array.Audio23804_track_files, R.array.Audio23804_track_titles,
						R.array.Audio23804_track_descriptions, R.array.Audio23804_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwnerClassName(this.getClass().getName()).build();
				updateList(listView);
			}
		} else {
			// After a rotation, the restored flags are kept; only a fresh start recomputes them
			// here.
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(Audio23804.this, R.array.Audio23804_track_types, R.array.Audio23804_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio23804_PlaylistManager.isExpanding(Audio23804.this)) {
				showProgress();
			}
		}
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityLifecycleHelper.onCreate(Audio23804.this);
        ActivityHelper.init(Audio23804.this);

		WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * The cast assumes the menu comes from the list, which is the only view registered. Item ids
	 * carry the raw position, and onContextItemSelected adds listOffset back. Track info is added
	 * only when the item exists, and the ringtone entry also needs telephony. No entries are added
	 * for an invalid index or a missing playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;

		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
			  	AudioItem item = playlist.getItem(index);
			  	if (item != null) {
			    	menu.setHeaderTitle(item.getTitle());
			    	menu.add(6, info.position, Menu.NONE, R.string.audio_context_menu_track_info);
			  	} else {
			  		menu.setHeaderTitle(R.string.audio_context_menu_title);
			  	}
			  	if (ringtoneEnabled && hasTelephony()) {
			  		menu.add(1, info.position, Menu.NONE, R.string.audio_context_menu_ringtone);
			  	}
			  	if (notificationEnabled) {
			  		menu.add(2, info.position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			  	}
			  	if (alarmEnabled) {
			  		menu.add(3, info.position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			  	}
			  	if (shareEnabled) {
			  		menu.add(4, info.position, Menu.NONE, R.string.audio_context_menu_share);
			  	}
			}
		}
	}

	/**
	 * Dialog 0 is the about box, 2 shows the track details and 3 is the cancellable "getting track
	 * info" progress dialog; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int which) {
		Dialog dialog = null;

		switch (which) {
		case 0:
			dialog = AboutDialogFactory.createAboutDialog(Audio23804.this);
			break;
		case 2:
			// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its
			// scroll position.
			trackInfoView = LayoutInflater.from(Audio23804.this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(Audio23804.this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
		    	.setPositiveButton(android.R.string.ok, new Audio23804_TrackInfoOkListener(Audio23804.this)).setOnCancelListener(new Audio23804_TrackInfoCancelListener(Audio23804.this)).create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(Audio23804.this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new Audio23804_LoadTaskCancelListener(Audio23804.this));
			dialog = progress;
			break;
		default:
			dialog = super.onCreateDialog(which);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the list menu, then the default menu. The share provider receives an intent built
	 * at this moment, so its text reflects the track at menu creation. The refresh item is kept
	 * only when needRefreshAction is set, and a spinner deferred by showProgress is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			// Set up "Share" menu item
			MenuItem shareItem = menu.findItem(R.id.share);
			ShareActionProvider shareProvider = null;

			if(shareItem != null) {
				shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any running metadata loader with interruption and drops the service, track and
	 * background image references so they are not held after destruction.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(Audio23804.this);
		super.onDestroy();
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        trackInfoItem = null;
	    audioService = null;
	    if (backgroundView != null) {
	     	backgroundView.setImageDrawable(null);
	     	backgroundView.setBackgroundDrawable(null);
	     	backgroundView = null;
	    }
	}

	@Override
	protected void onListItemClick(ListView listView, View itemView, int pos, long id) {
		// Adapter positions are shifted into playlist indices; a negative result is ignored.
		int index = pos + listOffset;

		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(listView, itemView, pos, id);
	}

	/**
	 * needUpdate marks the item as handled. The shuffle items leave it false, so after setting the
	 * mode they still reach ActionBarHelper and the superclass. The repeat items act only when a
	 * playlist exists, and goto_current_track only shows a toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
       	boolean needUpdate = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio23804.this, audioService.getClass());
				startService(intent);
			}
			needUpdate = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			needUpdate = true;
			break;
		case R.id.share:
			Intent share = createShareIntent();
			startActivity(share);
			needUpdate = true;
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
				needUpdate = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				needUpdate = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				needUpdate = true;
			}
			break;
		case R.id.goto_current_track:
		    Toast.makeText(Audio23804.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			needUpdate = true;
			break;
		default:
			break;
		}
		if (needUpdate || ActionBarHelper.handleOptionsItem(this, item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(Audio23804.this);
		super.onPause();
		// Saved on every pause so updateList can put the list back where it was.
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * For dialog 2, each metadata field shows its heading, divider and text when non-empty and
	 * hides all three otherwise; an empty title shows track_has_no_title instead. The
	 * description's ScrollView is scrolled through a posted runnable, which runs after the view
	 * has been laid out.
	 */
	@Override
	protected void onPrepareDialog(int which, Dialog dialog) {
		super.onPrepareDialog(which, dialog);

		if (which == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(sv != null) {
							sv.post(new Audio23804_ScrollToPositionRunnable(Audio23804.this, sv));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (which == 3) {
			// Dialog 3 starts loading metadata for trackInfoItem. Live streams use StreamMetadataTask,
			// assets are opened through the playlist's audio folder, and other tracks use
			// FileInfoTask. A failed asset open clears the task and pending track and posts an
			// error instead. With no pending track, Audio23804_TrackInfoErrorRunnable is posted.
			final AudioItem item = trackInfoItem;

			if (item != null) {
				if (item.getType().isLiveStream()) { // Live Stream
					trackInfoItem = item;
			        Audio23804_StreamMetadataCallback cb = new Audio23804_StreamMetadataCallback(Audio23804.this, item);
					StreamMetadataTask loader = new StreamMetadataTask(cb);
			        trackInfoTask = loader;
	                loader.execute(new String[] { item.getUri() });
				} else {
					trackInfoItem = item;
					Audio23804_TrackInfoCallback cb = new Audio23804_TrackInfoCallback(Audio23804.this, item);

					if (item.isAsset()) { // Asset
						MetadataLoader loader = new MetadataLoader(cb);

						trackInfoTask = loader;
						try {
	                		String filename = item.getUri();
 							// The same folder as the one given to the playlist builder is used
 							// when no playlist exists.
 							String foldername = (playlist != null) ? playlist.getFolder() : "Audio23804/playlist_233633_62321_23804";
							String filepath = "";

							// For example, folder "a" and file "b.mp3" give "a/b.mp3"; a null or
							// empty folder leaves the file name alone.
							if (foldername == null || "".equals(foldername)) {
								filepath = filename;
							} else {
								filepath = foldername + '/' + filename;
							}
	                		AssetFileDescriptor fd = getAssets().openFd(filepath);
	                		loader.execute(fd);
	                	} catch (IOException ex) {
	                		ex.printStackTrace();
	                		trackInfoTask = null;
	                		trackInfoItem = null;
							if(uiHandler != null) {
								uiHandler.post(new Audio23804_ShowTrackInfoRunnable(Audio23804.this, item));
							}
	                	}
					} else {
						FileInfoTask loader = new FileInfoTask(cb);

						trackInfoTask = loader;
		                loader.execute(new String[] { item.getUri() });
		            }
				}
			} else {
				if (uiHandler != null) {
					uiHandler.post(new Audio23804_TrackInfoErrorRunnable(Audio23804.this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

    	if (shuffleItem != null) {
    		SubMenu shuffleMenu = shuffleItem.getSubMenu();

    		if (shuffleMenu != null) {
    			PlaylistMode mode = getShuffleMode();
    			int modeItemId = R.id.shuffle_mode_off;
    
    			if (mode == PlaylistMode.SEQUENTIAL) {
    				modeItemId = R.id.shuffle_mode_off;
    			} else {
    				modeItemId = R.id.shuffle_mode_on;
    			}
    			MenuItem item = shuffleMenu.findItem(modeItemId);
    			if (item != null) {
    				item.setChecked(true);
    			}
    		}
    	}

    	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

    	if (repeatItem != null) {
    		SubMenu repeatMenu = repeatItem.getSubMenu();

    		if (repeatMenu != null) {
    			RepeatMode mode = getRepeatMode();
    			int modeItemId = R.id.repeat_mode_off;
    
    			switch (mode) {
    			case OFF:
    				modeItemId = R.id.repeat_mode_off;
    				break;
    			case ONE_TRACK:
    				modeItemId = R.id.repeat_mode_single;
    				break;
    			case ALL_TRACKS:
    				modeItemId = R.id.repeat_mode_all;
    				break;
    			default:
    				modeItemId = R.id.repeat_mode_off;
    				break;
    			}
    			MenuItem item = repeatMenu.findItem(modeItemId);
    			if (item != null) {
    				item.setChecked(true);
    			}
    		}
    	}
    	return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable playlists are refreshed here. The manager's stored status chooses the step:
	 * EXPANDED runs expansion again, SAVED reloads the file accepting an age of up to one day, and
	 * any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Audio23804_PlaylistManager.readStatus(Audio23804.this);
        
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		// Applied and cleared in onResume, once the list exists.
		listState = savedState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
		ActivityLifecycleHelper.onResume(Audio23804.this);
	}

	@Override
	public Object onRetainNonConfigurationInstance () {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

    /**
     * The keys written here are the ones onCreate and onRestoreInstanceState read back.
     * trackInfoItem is written only when non-null, so a restore then reads null, and the scroll
     * offset is captured from the open dialog only when it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (trackInfoItem != null) {
        	outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
    	   	final View sv = trackInfoView.findViewById(R.id.scrollview);
	    	if (sv != null) {
    			trackInfoScrollY = sv.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    	}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
	protected void onStart() {
		// Binds the player service with its START action, setting bindRequested first, binds the
		// cache service, and registers receivers for service state, ringtone results and
		// playlist-manager results. The seek bar is refreshed at the end; audioService may still
		// be null before the connection callback arrives, and in that case the bar is disabled.
		super.onStart();
		ActivityLifecycleHelper.onStart(Audio23804.this);
		ActionBarHelper.applyActionBarTheme(this.getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(Audio23804.this);
       	// bindRequested keeps a bind that is still pending from being issued again.
       	if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent play = new Intent("fr.evdaro.sourateyassen.audio.action.START", null, Audio23804.this, AudioService.class);
       		play.putExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
			bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(Audio23804.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED");
			filter.addAction("fr.evdaro.sourateyassen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED");
			filter.addAction("fr.evdaro.sourateyassen.broadcast.TRACK_CHANGED");
			filter.addAction("fr.evdaro.sourateyassen.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio23804_AudioServiceReceiver(Audio23804.this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.evdaro.sourateyassen.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio23804_SetRingtoneReceiver(Audio23804.this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
    	if (playlistManagerReceiver == null) {
    		IntentFilter filter = new IntentFilter("fr.evdaro.sourateyassen.Audio23804.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("fr.evdaro.sourateyassen.Audio23804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("fr.evdaro.sourateyassen.Audio23804.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("fr.evdaro.sourateyassen.Audio23804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("fr.evdaro.sourateyassen.Audio23804.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistManagerReceiver = new Audio23804_PlaylistManagerReceiver(Audio23804.this);
    		if (playlistManagerReceiver != null) {
    			registerReceiver(playlistManagerReceiver, filter);
    		}
    	}
    	updateSeekBar();
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding. It then
		// cancels the cache sync task, unbinds both services, unregisters all three receivers and
		// clears the cached views, so that onStart starts from a clean state. The spinner is
		// hidden because its menu item may not survive.
		super.onStop();
		if (playlistExpandable && !Audio23804_PlaylistManager.isSavingOrExpanding(Audio23804.this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        // A bind that was requested but not yet connected is unbound too, so the connection is not
        // left behind.
        if (serviceBound || bindRequested) {
			unbindService(playerConnection);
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
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
        titleView = null;
        seekBar = null;
        hideProgress();
	    ActivityLifecycleHelper.onStop(Audio23804.this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
}
