/*
 * Runs one audio playlist screen: it shows the tracks in a list, drives playback through a bound
 * AudioService, and manages downloads through a bound AudioCacheService. The playlist either comes
 * from resource arrays, or it is loaded, expanded and saved as a JSON file by the
 * Audio23809_PlaylistManager service, which reports back through broadcasts. The list, the control
 * buttons and the seek bar all read the shared `playlist` field, which is handed to the service on
 * play. Shuffle and repeat modes are kept in a shared preferences file so that they survive
 * restarts. onStart binds the services and registers three receivers, and onStop undoes each of
 * these steps, so the two methods must stay paired.
 */
package fr.evdaro.sourateyassen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.AsyncTask;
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

public class Audio23809 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Loaded in onCreate and released in onDestroy by clearing both its image and its background
	 * drawable.
	 */
	private ImageView backgroundImage;
	
	/**
	 * Inflated only when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * The item whose details are being fetched. Context menu group 6 sets it and dialog 3 consumes
	 * it. It is saved under "GettingTrackInfo", so after a rotation onCreate sees it again and
	 * reloads the playlist with a zero maximum age.
	 */
	AudioItem trackInfoItem;
	/**
	 * The background loader started by onPrepareDialog for dialog 3. onDestroy cancels it so a
	 * finished lookup does not reach a destroyed activity.
	 */
	InfoTask trackInfoTask;
	/**
	 * These strings are the details shown by dialog 2 and are saved and restored across
	 * configuration changes. A null or empty value hides the matching heading, line and text rows.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState only while
	 * the dialog is showing and is restored after layout by a posted runnable.
	 */
	int trackInfoScrollY;
	/**
	 * True while the details dialog is open. It also forces a fresh playlist load (maximum age 0)
	 * in onCreate.
	 */
	boolean showingTrackInfo;
	
	boolean cacheBound;
	
    /**
     * This screen's list. It is null until it is built in onCreate or delivered by the playlist
     * manager. playTrack and the play button hand this same object to the service, so
     * isSamePlaylist can tell whether the service is playing it.
     */
    Playlist playlist;
    
    AudioCache audioCache;
    
    private AsyncTask cacheSyncTask;
	
    /**
     * One-shot flag read by refreshListView. onCreate clears it, and refreshListView resets it
     * after deciding whether to start track 0.
     */
    boolean needsPlaylistRefresh;

    AudioService audioService;
	
	private Audio23809_AudioServiceReceiver audioServiceReceiver;
	
	private Audio23809_PlaylistManagerReceiver playlistManagerReceiver;

	AudioCacheService audioCacheService;
	
	private Audio23809_SetRingtoneReceiver ringtoneReceiver;
	
	static boolean continuePlaying = true;
	/**
	 * Decided from the track type and file resource arrays. When true, the playlist goes through
	 * the playlist manager (load, expand, save JSON). When false, it is built directly from
	 * resources. It is saved across rotation so the check is not repeated.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the refresh spinner should show but the refresh menu item does not exist yet.
	 * onCreateOptionsMenu applies the spinner once the item is found.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item. Without it, refreshMenuItem stays null and
	 * the spinner is only remembered through refreshInProgress.
	 */
	private boolean needsActionRefresh;
	private MenuItem refreshMenuItem;
	
	private boolean retainingInstance;

    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	/**
	 * -1 means the theme has not been resolved yet. onCreate fetches it from ActionBarHelper only
	 * in that case.
	 */
	int activeThemeIndex = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume. By onResume the adapter
	 * is set, so the state can apply to real rows.
	 */
	private Parcelable listState;
	
    SeekBar seekBar;

    private TextView trackTitleView;
    
	TextView currentTimeView;
	
	private TextView totalTimeView;

	String statusText;

	private ImageButton playButton;
    
	private ImageButton pauseButton;
	
	private Toast toast = null;
	
	/**
	 * bindRequested is set as soon as bindService is called, so onStart does not bind a second
	 * time before the connection callback arrives. onStop unbinds when either flag is true and
	 * then clears both.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;

    /**
     * These flags gate both the entries added in onCreateContextMenu and the actions run in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    
	private boolean notificationAllowed = true;
    
	private boolean alarmAllowed = true;
	
	private boolean shareAllowed = true;
	
	private boolean shareMenuEnabled = true;
	
	/**
	 * Read by other classes in this package; nothing in this file reads or writes it.
	 */
	boolean showCurrentTime = false;
	
    /**
     * Builds "title (album, artist, year)" from only the parts that are present. For example,
     * title "A", no album, artist "B" and year "C" gives "A (B, C)", and a title with no other
     * parts gives just "A". Shoutcast items get their URI appended after a space. An untitled item
     * falls back to its URI. Whatever is non-empty is wrapped in the listening_to string. A null
     * item, or one with neither title nor URI, returns "" so callers can detect it and choose a
     * fallback text.
     */
    private String describeTrack(AudioItem item) {
    	String status = "";
    	String title;
    	if (item != null) {
    		title = item.getTitle();
    		if ((title != null) && (title.length() > 0)) {
        		String album = item.getAlbum();
        		String artist = item.getArtist();
        		String year = item.getYear();
        		boolean hasAlbum = ((album != null) && (album.length() > 0));
        		boolean hasArtist = ((artist != null) && (artist.length() > 0));
        		boolean hasYear = ((year != null) && (year.length() > 0));
        		if (hasAlbum || hasArtist || hasYear) {
        			status = title + " (";
        			if (hasAlbum) {
        				status += album;
        				if (hasArtist) {
        					status += ", " + artist;
        				}
        				if (hasYear) {
        					status += ", " + year;
        				}
        			} else if (hasArtist) {
    					status += artist;
    					if (hasYear) {
    						status += ", " + year;
    					}
    				} else if (hasYear) {
    					status += year;
    				}
        			status += ")";
        		} else {
        			status = title;
        		}    			
        		if (item.isShoutcast()) {
    				if (status.length() > 0) status += " ";
    				status += item.getUri();
    			}    		
        	} else {
        		// the item does not have a title
        		title = item.getUri();
        		if ((title != null) && (title.length() > 0)) {
        			status = item.getUri();
        		} else {
            		status = "";        			
        		}
        	}
    	}
    	// An empty result is not wrapped, so callers can still test for length 0.
    	return (status.length() > 0) ? getString(R.string.listening_to, status) : status;
    }

    /**
     * Runs its checks in order and shows a toast at the first one that fails: external storage
     * mounted, playlist present, valid index, not a live stream, and for the ringtone type a
     * device with telephony. Only then does it start SetRingtoneService with the item, the
     * playlist folder and the type. The outcome arrives later through ringtoneReceiver.
     * ringtoneType must be one of the three RingtoneManager types, or getRingtoneTypeName throws
     * while building a message.
     */
    private void setAsRingtone(int pos, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)){
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {
	    	AudioItem audioItem = null;
	    	if (playlist != null) {
		    	if (playlist.isValidIndex(pos)) {
		    		audioItem = playlist.getItem(pos);
		    	}
		    	if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setRingtoneIntent.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
	    	} else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
		}
    }
    
    /**
     * Test whether the phone has telephony capabilities. Wi-Fi-only tablet does
     * not have telephony capabilities.
     * 
     * @return - true if the device has telephony capabilities.
     */
    private boolean hasTelephony() {
    	TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
    	// A missing TelephonyManager is treated as having telephony, so only a reported
    	// PHONE_TYPE_NONE hides the ringtone option.
    	return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));    	
    }

    /**
     * Asks the playlist manager service to read the JSON playlist. maxAgeMillisecs is passed
     * through unchanged; onCreate passes 0 or one day, which is 1000*60*60*24 = 86,400,000 ms. The
     * result comes back as a broadcast to playlistManagerReceiver, not as a return value.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
	    Intent loadIntent = new Intent("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.action.LOAD", null, this, Audio23809_PlaylistManager.class);
	    loadIntent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", "Audio23809_playlist.json");
	    loadIntent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
	    startService(loadIntent);
    }
    
    /**
     * The first call creates the adapter around `playlist`; later calls swap the playlist into the
     * existing adapter so the ListView keeps its adapter. Then it restores the row and pixel
     * offset that saveListPosition stored in this activity's private preferences. Both default to
     * 0 when absent, which puts the list at the top.
     */
    void refreshListView(ListView listView) {
    	if (listView != null) {    		
    		if (getListAdapter() == null) {
    			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio23809));
    		} else {
    			PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
    			if (adapter != null) {
    				adapter.setPlaylist(playlist);
    			}
    		}
    		
    	    SharedPreferences uiSettings = getPreferences(Activity.MODE_PRIVATE);
    	    if (uiSettings != null) {
    	    	int listIndex = uiSettings.getInt("listIndex", 0);
    	    	int listTop = uiSettings.getInt("listTop", 0);
    			getListView().setSelectionFromTop(listIndex, listTop);
    	    }
		
			// Runs at most once per needsPlaylistRefresh; it starts track 0 when the service is
			// stopped, or is active on a list it is not already playing.
			if (needsPlaylistRefresh && (playlist != null) &&  (audioService != null)) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isActive() && !isCurrent)) {
					playTrack(0);
				}
				needsPlaylistRefresh = false;
			}    			
    	}
    }
    
	/**
	 * `default` falls through to SEQUENTIAL, so any mode other than SHUFFLE shows the off icon.
	 */
	void updateShuffleIndicator(PlaylistMode playlistMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (playlistMode) {
				default:
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
			}
		}
	}
    
	/**
	 * Sets the shuffle mode of this list and of the service playlist, stores it
	 * in the preferences and shows the message, if there is one. The service
	 * playlist is only reshuffled if its order differs from this list.
	 * 
	 * @param playlistMode
	 *            - the new shuffle mode.
	 * @param message
	 *            - text of the message to display.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
    		if (playlistMode == PlaylistMode.SHUFFLE) {
    			playlist.shuffle();
    		}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
    	if (servicePlaylist != null) {
    		servicePlaylist.setPlaylistMode(playlistMode);
    		if (playlistMode == PlaylistMode.SHUFFLE) {
	    		// When the service already holds the same tracks as this list, it is not shuffled
	    		// again here.
	    		if ((playlist == null) || (!servicePlaylist.hasSameTracks(playlist))) {
	    			servicePlaylist.shuffle();
	    		}
    		}
    	}
		updateShuffleIndicator(playlistMode);
		
		// The same preferences file and key are read by getPlaylistMode, which is how the mode
		// reaches expandPlaylist, onCreate and the options menu. commit writes synchronously, so
		// the next read sees the new value.
		SharedPreferences playlistManagerSettings = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", Activity.MODE_PRIVATE);
		if (playlistManagerSettings != null) {
			SharedPreferences.Editor editor = playlistManagerSettings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0)) {
			showToast(message);			
		}
	}
	
	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				default:
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
			}
		}
	}
	
	/**
	 * Sets the repeat mode for Repeat All, Repeat One, or None on the service
	 * and on this list, stores it in the preferences and shows the message,
	 * if there is one.
	 * 
	 * @param repeatMode
	 *            - the new repeat mode.
	 * @param message
	 *            - text of the message to display.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences playlistManagerSettings = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", Activity.MODE_PRIVATE);
		if (playlistManagerSettings != null) {
			SharedPreferences.Editor editor = playlistManagerSettings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
    
	/**
	 * One Toast is reused and only its text changes, so quick repeated taps replace the message
	 * instead of queuing several toasts.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
    	    	toast.setText(message);
    	    	toast.show();
			}
		}
	}
	
	/**
	 * If playing is true and this list is the one being played, this method
	 * hides the Play button and shows the Pause button. Otherwise, they are
	 * set the other way.
	 * 
	 * @param playing - true if the current state is playing.
	 */
	void updatePlayPauseButtons(boolean playing) {
		// The service may be playing a different list. In that case this screen still shows Play,
		// because `playing` counts only together with isPlayingPlaylist.
		boolean isPlaying = (playing && isPlayingPlaylist());
		if (playButton == null) { 	
			playButton = (ImageButton) findViewById(R.id.play);
		}
	    if (playButton != null) {
	    	if (isPlaying) {
	    		playButton.setVisibility(View.GONE);
	    	} else {
	    		playButton.setVisibility(View.VISIBLE);
	    	}
	    }
	    if (pauseButton == null) {
	    	pauseButton = (ImageButton) findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	    	if (isPlaying) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	} else {
	    		pauseButton.setVisibility(View.GONE);
	    	}
	    }
	}

	/** Tests whether the file for the given URL is in the audio cache. */
	final boolean isCached(String url) {
		// Returns false whenever the cache service is not bound or the URL is null or empty.
		// Otherwise it checks whether the file exists at the path the service maps the URL to.
		return (audioCacheService != null) && (url != null) && (url.length() > 0) && new File(audioCacheService.getPath(url)).exists();
	}

	/**
	 * Sets the cursor on this playlist and makes it the service's playlist. It then sends the play
	 * action with TRACK_INDEX = pos, with continue-playing turned off. If the service is not bound
	 * yet, it binds with the same intent, and the connection callback takes over. Otherwise it
	 * refreshes the seek bar at once.
	 */
	void playTrack(int pos) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(pos);
    	}

    	// The item is read from the adapter, so the adapter must already be set. refreshListView
    	// sets it before any call that comes from the list.
    	AudioItem audioItem = (AudioItem)getListAdapter().getItem(pos);
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			audioService.setContinuePlaying(false);
			Intent startAudioWithPos = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startAudioWithPos.putExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX", pos);
			startService(startAudioWithPos);
			// Clearing the cached view makes updateSeekBar fetch the now-playing title again for
			// the new track.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
		        bindService(startAudioWithPos, serviceConnection, Context.BIND_AUTO_CREATE);				
			} else {
				updateSeekBar();
			}
		}
	}
	
    private void setTotalTime(String totalTime) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(totalTime);
    	}
    }
    
    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, and callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	String ringtoneTypeName = "";
    	switch (ringtoneType) {
	    	case RingtoneManager.TYPE_RINGTONE:
	    		ringtoneTypeName = getString(R.string.ringtone);
	    		break;
	    	case RingtoneManager.TYPE_NOTIFICATION:
	    		ringtoneTypeName = getString(R.string.notification_sound);
	    		break;
	    	case RingtoneManager.TYPE_ALARM:
	    		ringtoneTypeName = getString(R.string.alarm_sound);
	    		break;
	    	default:
	    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	return ringtoneTypeName;
    }
    
    /**
     * The view is looked up once and cached. onStop does not clear this cache, unlike
     * trackTitleView.
     */
    final void setCurrentTime(String currentTime) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(currentTime);
    	}
    }
    
    /**
     * Sets the title of the track currently playing in the LinearLayout containing the media control buttons.
     * The text is also stored in a field so that it can be restored after a configuration change.
     * 
     * @param title - String to be displayed.
     */
    final void setTrackTitle(String title) {
    	statusText = title;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
    }
    
    /**
     * Builds a playlist that has no tracks yet, only the folder, automatic load mode, the stored
     * modes and this class as owner. It passes the playlist to the manager through the static
     * setCurrentPlaylist and sends the four resource array ids so the service fills it in.
     * SAVE_AFTER_EXPANDING makes the service write the JSON file afterwards. The refresh spinner
     * starts here; the matching hideRefreshProgress call belongs to the receiver's side.
     */
    final void expandPlaylist() {
    	Intent expandIntent = new Intent("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio23809_PlaylistManager.class);
    	
    	Playlist expandablePlaylist = new PlaylistBuilder(this)
    		.setFolder("Audio23809/playlist_233633_62321_23809")
    		.setLoadMode(PlaylistLoadMode.AUTOMATIC)
    		.setPlaylistMode(getPlaylistMode())
    		.setRepeatMode(getRepeatMode())
    		.setOwnerClassName(getClass().getName())
    		.build();
    	
    	if (expandablePlaylist != null) {
    		Audio23809_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
    		expandIntent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio23809_track_files);
    		expandIntent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio23809_track_titles);
    		expandIntent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio23809_track_descriptions);
    		expandIntent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio23809_track_types);
    		
    		expandIntent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", "Audio23809_playlist.json");
    		expandIntent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    		
    		startService(expandIntent);
    	
    		showRefreshProgress();
    	} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListView(getListView());
    	}
    }

    /**
     * Added to each list row position to get a playlist index, in the context menu and in
     * onListItemClick.
     */
    private int listOffset;

    /**
     * The stored preference decides, and a missing key gives OFF. The playlist, service and OFF
     * fallbacks below are reached only when the preferences object itself is null.
     */
    final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences playlistManagerSettings = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", Activity.MODE_PRIVATE);
		if (playlistManagerSettings != null) {
			repeatMode = RepeatMode.valueOf(playlistManagerSettings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();			
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();				
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default when the key is missing.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		SharedPreferences playlistManagerSettings = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", Activity.MODE_PRIVATE);
		if (playlistManagerSettings != null) {
			playlistMode = PlaylistMode.valueOf(playlistManagerSettings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();			
			} else {
				if (audioService != null) {
					playlistMode = audioService.getPlaylistMode();				
				} else {
					playlistMode = PlaylistMode.SEQUENTIAL;
				}
			}
		}
		return playlistMode;
	}
	
	/**
	 * Records the first visible row and that row's top edge in pixels, which is negative when it
	 * is partly scrolled off. For example, row 12 with 30 px hidden stores listIndex 12 and
	 * listTop -30, and refreshListView passes both to setSelectionFromTop. An empty list stores 0
	 * and 0. It also stores the playlist state name and the current index.
	 */
	private void saveListPosition() {
        int index = 0;
        int top = 0;
		index = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		top = (topView == null ? 0 : topView.getTop());
		SharedPreferences uiSettings = getPreferences(Activity.MODE_PRIVATE);
		if (uiSettings != null) {
			SharedPreferences.Editor editor = uiSettings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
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
	 * True only when both objects exist and the service's playlist is this list, as judged by
	 * isSamePlaylist.
	 */
	final boolean isPlayingPlaylist() {
    	return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }
    
	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
    private ServiceConnection serviceConnection = new Audio23809_AudioServiceConnection(this);
    
    private ServiceConnection cacheServiceConnection = new Audio23809_CacheServiceConnection(this);

    /**
     * Picks the share text in order of priority. First comes the service's now-playing text, but
     * not the no_track placeholder, with a Shoutcast URI appended. If the service has not started,
     * the description of this list's current item is used. If both are empty, it falls back to
     * "listening to" plus the app name.
     */
    private Intent createShareIntent() {
    	String nowPlaying = "";
		if ((audioService != null) && (audioService.hasStarted())) {
			String status = audioService.getNowPlayingText(); 
			if ((status != null) && (status.length() > 0) && (!status.equals(getString(R.string.no_track)))) {
				nowPlaying = getString(R.string.listening_to, status);
			}
			AudioItem nowPlayingItem = audioService.getCurrentItem();
			if ((nowPlayingItem != null) && (nowPlayingItem.isShoutcast())) {
				if (nowPlaying.length() > 0) nowPlaying += " ";
				nowPlaying += nowPlayingItem.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			nowPlaying = describeTrack(playlist.getCurrentItem());
		}
		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to, ActionBarHelper.getAppName(this, activeThemeIndex));
		}
		
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
    	return shareIntent;
    }
    
	/**
	 * If the menu item exists, its action view becomes the spinner. Otherwise the request is
	 * remembered so onCreateOptionsMenu can apply it once the item has been created.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}
	
	/**
	 * Removes the spinner and also clears any pending request.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}
	
	/**
	 * Screen rotation captured at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	
	/**
	 * The seek bar is looked up on every call because onStop clears the field. The bar is enabled
	 * only while the service plays this list. The maximum is the track duration in the service's
	 * units, and a position or duration of -1 is shown as 0 and "0:00". A new listener is attached
	 * each time, bound to this activity.
	 */
	final void updateSeekBar() {
	    seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
		    if ((audioService != null) && (isPlayingPlaylist())) {
		    	seekBar.setEnabled(true);
	        	if (audioService.hasStarted()) {
	        		seekBar.setMax(audioService.getDuration());
	        		if (trackTitleView == null) {
	        			setTrackTitle(audioService.getNowPlayingText());
	        		}
	        		// A service that has started but has no position yet reports -1. In that case
	        		// the bar is reset to 0 instead of being set to -1.
	        		int currentPosition = audioService.getCurrentPosition();
	        		if (currentPosition != -1) {
		        		seekBar.setProgress(currentPosition);
			        	setCurrentTime(TimeFormatter.format(currentPosition));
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
		        	// The updater is posted only while playing; Audio23809_ProgressUpdater keeps the
		        	// display moving after that.
		        	if (audioService.isPlaying()) {
		        		// kick off the timer
		        		seekBar.postDelayed(progressUpdater, 1000);
		        	}
	        	} else {
	        		seekBar.setProgress(0);
	        	}
	        	
			    seekBar.setOnSeekBarChangeListener(new Audio23809_SeekBarListener(this));
			    
		        updatePlayPauseButtons(audioService.isPlaying());
		    	
			} else {
			    seekBar.setEnabled(false);
			}        	
        }		
	}
	
	/**
	 * The playlist goes to the manager through the static setCurrentPlaylist before the SAVE
	 * intent starts, so the service writes this very list to the JSON file.
	 */
	final void savePlaylist() {
    	Intent savePlaylistIntent = new Intent("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.action.SAVE", null, this, Audio23809_PlaylistManager.class);
    	savePlaylistIntent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", "Audio23809_playlist.json");
    	Audio23809_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(savePlaylistIntent);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Play hands this list to the service and starts at the list's current index, or 0 without a
	 * list. Pause and stop send their actions only when the service is bound. Prev and next go to
	 * the service only while it plays this list; otherwise they just move the list cursor and
	 * redraw the rows. The shuffle box toggles the mode, and the repeat box cycles OFF → ONE_TRACK
	 * → ALL_TRACKS → OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
	    	switch (view.getId()) {
				case R.id.play: 
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
						Intent startWithIndex = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						startWithIndex.putExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
						startWithIndex.putExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
						startService(startWithIndex);
					}
					break;
				case R.id.pause: 
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case R.id.stop: 
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case R.id.prev: 
					if (isPlayingPlaylist()) {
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
					break;					
				case R.id.next: 
					if (isPlayingPlaylist()) {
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
					break;
				case R.id.indicator_shuffle_box:
					if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
						setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
					} else {
						setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
					}
					break;
				case R.id.indicator_repeat_box:
					RepeatMode repeatMode = getRepeatMode();
					switch(repeatMode) {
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
					break;
			}
		}
	}

	/**
	 * Context menu entries carry the row position as item id and the action as group id; this is
	 * how onCreateContextMenu builds them. listOffset is added to turn the row into a playlist
	 * index. An id of -1 or an unknown group goes to the superclass, which decides the return
	 * value.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
	  	int selectedItem = item.getItemId();
		if (selectedItem != -1) {
			int pos = selectedItem+listOffset;
			handled = true;
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1: // context menu, ringtone
					if (ringtoneAllowed) {
						setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2: // context menu, sound
					if (notificationAllowed) {
						setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3: // context menu, alarm
					if (alarmAllowed) {
						setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
					}
					break;
				// Shares a description of the chosen row, not of whatever is currently playing. If
				// the description is empty, the app-name text is shared instead.
				case 4: // context menu, share
					if (shareAllowed) {
						Intent shareIntent = null;
						
				    	AudioItem audioItem = null;
				    	if (playlist != null) {
					    	audioItem = playlist.getItem(pos);
					    	if (audioItem != null) {
					    		String nowPlaying = describeTrack(audioItem);
					    		if (nowPlaying.length() == 0) {
					    			nowPlaying = getString(R.string.listening_to, ActionBarHelper.getAppName(this, activeThemeIndex));
					    		}
					    		shareIntent = new Intent(Intent.ACTION_SEND);
					    		shareIntent.setType("text/plain");
					    		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					    	} else {
		        				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        			}
				    	} else {
	        				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        		}

				    	if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6: // context menu, track info
			    	if (playlist != null) {
				    	AudioItem audioItem = playlist.getItem(pos);
				    	if (audioItem != null) {
				    		audioItem.getType().isLiveStream();
							trackInfoItem = audioItem;
							// the track info is loaded when the progress dialog is prepared
							showDialog(3);
						}
			    	}
					break;
				// Groups 11 and 12 download the item into the cache, and the AUTOPLAY flag differs
				// between them. Live streams are skipped. Without a bound cache service, the
				// download is sent as a DOWNLOAD intent that starts AudioCacheService.
				case 11:
			    	if ((playlist != null)) {
				    	AudioItem audioItem = playlist.getItem(pos);
						if ((audioItem != null) && audioItem.isCacheable()) {
							if (audioItem.getType().isLiveStream()) {
								// do nothing
							} else if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.getUri(), false, true);
							} else {
								Intent downloadWithPlay = new Intent("fr.evdaro.sourateyassen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadWithPlay.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", audioItem.getUri());
								downloadWithPlay.putExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", true);
								startService(downloadWithPlay);
							}
						}
					}
					break;
				case 12:
			    	if ((playlist != null)) {
				    	AudioItem audioItem = playlist.getItem(pos);
						if ((audioItem != null) && audioItem.isCacheable()) {
							if (audioItem.getType().isLiveStream()) {
								// do nothing
							} else if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.getUri(), false, false);
							} else {
								Intent downloadWithoutPlay = new Intent("fr.evdaro.sourateyassen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadWithoutPlay.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", audioItem.getUri());
								downloadWithoutPlay.putExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", false);
								startService(downloadWithoutPlay);
							}
						}
					}
					break;
				// Cancelling a download needs the bound cache service; when it is not bound,
				// nothing happens.
				case 13:
			    	if ((playlist != null) && (audioCacheService != null)) {
						
				    	AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				case 14:
					playTrack(pos);
					break;
				case 15:
					playTrack(pos);
					break;
				// Groups 16 and 17 pause or stop only when the chosen row is the track the service
				// is currently playing from this list. Other rows are ignored.
				case 16: 
					if (audioService != null) {
						if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
							if (playlist.isCurrentIndex(pos)) {
								audioService.updatePlaylist();
								audioService.setContinuePlaying(false);
								startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							}
						}
					}
					break;
				case 17:
					if (audioService != null) {
						if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
							if (playlist.isCurrentIndex(pos)) {
								audioService.updatePlaylist();
								audioService.setContinuePlaying(false);
								startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							}
						}
					}
					break;
				// Rewinds a track. For the track the service is playing, it seeks to 0 and also
				// resets the cached progress. For any other row, only the stored cache progress is
				// reset. The rows are redrawn only when something changed.
				case 18:
					if (audioService != null) {
						if (playlist != null) {
							boolean refresh = false;
							if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(pos))) {
								audioService.updatePlaylist();
								audioService.setContinuePlaying(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getItemUri(pos), 0);
								}
								refresh = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(pos), 0);
								refresh = true;
							}
							if (refresh) {
								BaseAdapter adapter = (BaseAdapter)getListAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				// Deletes the cached audio, either through the bound service or by a DELETE intent
				// that starts the cache service.
				case 19:
			    	if ((playlist != null)) {
				    	AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteAudio(audioItem.getUri());
							} else {
								Intent deleteIntent = new Intent("fr.evdaro.sourateyassen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", audioItem.getUri());
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
	  	} else {
	  		handled = super.onContextItemSelected(item);
	  	}
		return handled;
	}
	
	/**
	 * Sets up the layout and the controls. It then restores the saved details-dialog state and
	 * decides how the playlist is obtained. If the playlist manager is already loading or
	 * expanding, no new load is started. An expandable playlist is loaded from JSON, and a plain
	 * one is built straight from the resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		// The music controls come from a ViewStub. If inflation yields no view, the stub is
		// hidden; otherwise the title text color is set and left unchanged when parsing fails.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
		    final View inflated = stub.inflate();
		    if (inflated == null) {
		    	stub.setVisibility(View.GONE);
		    } else {
		    	TextView v = (TextView)inflated.findViewById(R.id.track_title);
		    	if (v != null) {
		        	try {
		    			v.setTextColor(ColorParser.parseColor("#bebebe"));
		        	} catch (IllegalArgumentException e) {
		        		// stay with the old color
		        	}		    		
		    	}
		    }
		}
		
		// Play and pause are cached in fields because updatePlayPauseButtons toggles them later.
		// Prev, next and the two indicator boxes only need their listener.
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

	    ImageButton btn = (ImageButton)findViewById(R.id.prev);
	    if (btn != null) {
	    	btn.setOnClickListener(this);
	    }
	    btn = (ImageButton)findViewById(R.id.next);
	    if (btn != null) {
	    	btn.setOnClickListener(this);
	    }
		View indicator = findViewById(R.id.indicator_shuffle_box);
		if (indicator != null) {
	    	indicator.setOnClickListener(this);
		}
	    indicator = findViewById(R.id.indicator_repeat_box);
		if (indicator != null) {
	    	indicator.setOnClickListener(this);
		}
		
		if (activeThemeIndex == -1) {
			activeThemeIndex = ActionBarHelper.getThemeId((Context) this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, activeThemeIndex);
		}

		final ListView listView = getListView();
		registerForContextMenu(listView);

    	backgroundImage = (ImageView)findViewById(R.id.background_image);
    	if (backgroundImage != null) {
    		ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio23809_background_image);
    	}
		
		// showTrackInfo means a details lookup or dialog was pending before the restart, and then
		// the playlist is loaded with maximum age 0.
		boolean showTrackInfo = false;
        if (savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	if (trackInfoItem != null) {
        		showTrackInfo = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	if (showingTrackInfo) {
        		showTrackInfo = true;
        	}
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
			    setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsActionRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
		needsPlaylistRefresh = false;
         
		// When the manager service is already working, a new load request is not started. On a
		// fresh start without saved state, expandability is worked out here so the refresh item
		// can be offered. After a rotation, those values come from the bundle instead.
		if (Audio23809_PlaylistManager.isLoadingOrExpanding(this)) {
        	// the Audio 23809 playlist manager is running
        	if (savedInstanceState == null) {
            	playlistExpandable = Playlist.isExpandable(this, R.array.Audio23809_track_types, R.array.Audio23809_track_files);
                
                // we have not come back after a screen rotation, so this means
                // that the playlist manager service may be in the process of
                // loading the playlist
    	    	needsActionRefresh = playlistExpandable;
        	}
        	if (Audio23809_PlaylistManager.isExpanding(this)) {
            	showRefreshProgress();
        	}
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio23809_track_types, R.array.Audio23809_track_files);
        	if (playlistExpandable) {
    	    	needsActionRefresh = true;
    	        // Worked value: 1000*60*60*24 = 86,400,000 ms, so a saved file up to one day old
    	        // is acceptable; 0 is passed when track info was pending.
    	        loadPlaylist((showingTrackInfo || showTrackInfo) ? 0 : 1000*60*60*24);
        	} else {
        	    this.playlist = (new PlaylistBuilder(this))
    				.setFolder("Audio23809/playlist_233633_62321_23809")
    				.setTracks(this, R.array.Audio23809_track_files, R.array.Audio23809_track_titles, R.array.Audio23809_track_descriptions, R.array.Audio23809_track_types)
    				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
    				.setPlaylistMode(getPlaylistMode())
    				.setRepeatMode(getRepeatMode())
    				.setOwnerClassName(getClass().getName())
    				.build();
        	    // The list is shown right away because no background load is involved for this
        	    // playlist.
        	    refreshListView(listView);
        	}
        }
        
		// Makes the hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        ActivityLifecycleHelper.onCreate(this);
        ActivityHelper.init(this);
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Entries are added only for a valid playlist index. Each uses the row position, without
	 * listOffset, as its item id, and onContextItemSelected adds the offset back. The ringtone
	 * entry also requires telephony, so Wi-Fi-only devices do not see it.
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    int pos = info.position + listOffset;

    	if ((playlist != null) && playlist.isValidIndex(pos)) {
    		AudioItem selectedItem = playlist.getItem(pos);
	    
	    	if (selectedItem != null) {
	    		menu.setHeaderTitle(selectedItem.getTitle());
			    menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
		    } else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
		    }
		    if (ringtoneAllowed && hasTelephony()) {
		    	menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
		    }
		    if (notificationAllowed) {
		    	menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
		    }
		    if (alarmAllowed) {
		    	menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
		    }
		    if (shareAllowed) {
		    	menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		    }
    	}
	}

	/**
	 * Id 0 is the about dialog, 2 shows the fetched track details, and 3 is the indeterminate
	 * progress shown while details load. Cancelling dialog 3 goes to a listener built with this
	 * activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 0:
				dialog = AboutDialogFactory.createAboutDialog(this);
			    break;
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(
						android.R.string.ok,
						new Audio23809_TrackInfoOkListener(this)
				)
				.setOnCancelListener(
						new Audio23809_TrackInfoCancelListener(this)
				)
				.create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
		        dialog = pd;
	            pd.setMessage(getString(R.string.getting_track_info));
	            pd.setIndeterminate(true);
	            pd.setOnCancelListener(new Audio23809_LoadTaskCancelListener(this));
		        break;
		    default:
			    dialog = super.onCreateDialog(id);
			    break;
		}
		return dialog;
	}
	
    /**
     * The share provider gets its intent when the menu is created, so the text reflects what was
     * playing at that moment. The refresh item is kept only when needsActionRefresh is set, and a
     * spinner requested earlier is applied at that point.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
        		ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
        		shareActionProvider.setShareHistoryFileName("share_history.xml");
        		shareActionProvider.setShareIntent(createShareIntent());
        	}
        } else {
        	menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needsActionRefresh) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (refreshInProgress) {
        		showRefreshProgress();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Cancels the details loader and drops references to the service and the background drawable,
     * so the finished activity holds none of them.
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
		this.audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Negative computed indexes are ignored; any other tap starts that track.
	 */
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position+listOffset >= 0) {
			playTrack(position+listOffset);
		}
    	super.onListItemClick(l, v, position, id);
    }
	
	/**
	 * The shuffle items leave handled false, so after changing the mode they also pass to
	 * ActionBarHelper and possibly the superclass. The repeat items count as handled only when a
	 * playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                	Intent stopWithIndex = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                	startService(stopWithIndex);
                }
            	handled = true;
                break;
	        case R.id.refresh: {
		    	// The scroll position is saved before expanding so refreshListView can restore it
		    	// when the new list arrives.
		    	saveListPosition();
		    	expandPlaylist();		    	
            	handled = true;
	        	break;
	        }
        	case R.id.share:
        		startActivity(createShareIntent());
				handled = true;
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
            		handled = true;
        		}
	            break;
        	case R.id.repeat_mode_single:
        		if (playlist != null) {
            		setRepeatMode(RepeatMode.ONE_TRACK, null);
            		handled = true;
        		}
	            break;
        	case R.id.repeat_mode_all:
        		if (playlist != null) {
            		setRepeatMode(RepeatMode.ALL_TRACKS, null);
            		handled = true;
        		}
	            break;
        	case R.id.goto_current_track:
	        	if (playlist != null) {
	        		AudioService audioService = this.audioService;
	        	}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	handled = true;
	            break;
        }

		// ActionBarHelper gets the first chance at any unhandled item, and only if it declines
		// does the superclass see it.
		if (!handled) {
			// Menu items not handled here go to ActionBarHelper, and then to the superclass.
			if (!ActionBarHelper.handleOptionsItem(this, item)) {
	    	    handled = super.onOptionsItemSelected(item);
			} else {
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Saving the list position here means it is stored every time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this); 
		super.onPause();
        saveListPosition();
        retainingInstance = false;
	}
	
	/**
	 * For dialog 2 it fills the title, or the track_has_no_title text when the title is empty.
	 * Each of artist, album, year, Shoutcast and description shows its heading, line and text rows
	 * only when its string is non-empty. For dialog 3 it picks a loader by item type and starts
	 * it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView trackInfoTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						trackInfoTitleText.setText(trackInfoTitle);
					} else {
						trackInfoTitleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (trackInfoArtistHeading != null) {
						trackInfoArtistHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoArtistLine != null) {
						trackInfoArtistLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoArtistText != null) {
						trackInfoArtistText.setText(trackInfoArtist);
						trackInfoArtistText.setVisibility(View.VISIBLE);
					}
				
				} else {
					if (trackInfoArtistHeading != null) {
						trackInfoArtistHeading.setVisibility(View.GONE);
					}
					if (trackInfoArtistLine != null) {
						trackInfoArtistLine.setVisibility(View.GONE);
					}
					if (trackInfoArtistText != null) {
						trackInfoArtistText.setVisibility(View.GONE);
					}
				}
				View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
				TextView trackInfoAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (trackInfoAlbumHeading != null) {
						trackInfoAlbumHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbumLine != null) {
						trackInfoAlbumLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbumText != null) {
						trackInfoAlbumText.setText(trackInfoAlbum);
						trackInfoAlbumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoAlbumHeading != null) {
						trackInfoAlbumHeading.setVisibility(View.GONE);
					}
					if (trackInfoAlbumLine != null) {
						trackInfoAlbumLine.setVisibility(View.GONE);
					}
					if (trackInfoAlbumText != null) {
						trackInfoAlbumText.setVisibility(View.GONE);
					}
				}
				View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
				View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
				TextView trackInfoYearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (trackInfoYearHeading != null) {
						trackInfoYearHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearLine != null) {
						trackInfoYearLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearText != null) {
						trackInfoYearText.setText(trackInfoYear);
						trackInfoYearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoYearHeading != null) {
						trackInfoYearHeading.setVisibility(View.GONE);
					}
					if (trackInfoYearLine != null) {
						trackInfoYearLine.setVisibility(View.GONE);
					}
					if (trackInfoYearText != null) {
						trackInfoYearText.setVisibility(View.GONE);
					}
				}
				View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackInfoShoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (trackInfoShoutcastHeading != null) {
						trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastLine != null) {
						trackInfoShoutcastLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastText != null) {
						trackInfoShoutcastText.setText(trackInfoShoutcast);
						trackInfoShoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoShoutcastHeading != null) {
						trackInfoShoutcastHeading.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastLine != null) {
						trackInfoShoutcastLine.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastText != null) {
						trackInfoShoutcastText.setVisibility(View.GONE);
					}
				}
				View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView trackInfoDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (trackInfoDescriptionHeading != null) {
						trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescriptionLine != null) {
						trackInfoDescriptionLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescriptionText != null) {
						trackInfoDescriptionText.setText(trackInfoDescription);
						trackInfoDescriptionText.setVisibility(View.VISIBLE);
						// The scroll position is applied through post, so it runs after the newly
						// filled text has been laid out.
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Audio23809_ScrollToPositionRunnable(this, scrollView));
						}
					}
				
				} else {
					if (trackInfoDescriptionHeading != null) {
						trackInfoDescriptionHeading.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionLine != null) {
						trackInfoDescriptionLine.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionText != null) {
						trackInfoDescriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams are read by StreamMetadataTask from their URI. Bundled assets are read
			// by MetadataLoader from an asset file descriptor. Any other item goes to FileInfoTask
			// by URI. Each loader gets a callback that holds this activity and the item.
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.getType().isLiveStream()) {
					final AudioItem audioItemFinal = audioItem;
					trackInfoItem = audioItemFinal;
					Audio23809_StreamMetadataCallback callback = new Audio23809_StreamMetadataCallback(this, audioItemFinal);
					StreamMetadataTask streamMetadataTask = new StreamMetadataTask(callback);
					trackInfoTask = streamMetadataTask;
					streamMetadataTask.execute(audioItemFinal.getUri());
				} else {
					final AudioItem audioItemFinal = audioItem;
					trackInfoItem = audioItemFinal;
					Audio23809_TrackInfoCallback callback = new Audio23809_TrackInfoCallback(this, audioItemFinal);
					if (audioItemFinal.isAsset()) {
						MetadataLoader loader = new MetadataLoader(callback);
						trackInfoTask = loader;
						try {
							String url = audioItemFinal.getUri();
							// The asset path is folder + "/" + uri; for example, uri "a.mp3" in
							// this playlist's folder opens
							// "Audio23809/playlist_233633_62321_23809/a.mp3". With an empty
							// folder, the uri is used alone.
							String folder = (playlist != null) ? playlist.getFolder() : "Audio23809/playlist_233633_62321_23809";
							if (!("".equals(folder) || (folder == null))) {
								url = folder + "/" + url;
							}
							// If the asset cannot be opened, the task and item are cleared. A
							// runnable is then posted through uiHandler so the dialog step still
							// runs after the progress dialog has been prepared.
							loader.execute(getAssets().openFd(url));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio23809_ShowTrackInfoRunnable(this, audioItemFinal));
							}
						}									
					} else {
						FileInfoTask loader = new FileInfoTask(callback);
						trackInfoTask = loader;
						loader.execute(audioItemFinal.getUri());
					}
				}
			} else {
				// With no item to look up, an error runnable is posted to the UI thread instead of
				// starting a loader.
				if (uiHandler != null) {
					uiHandler.post(new Audio23809_TrackInfoErrorRunnable(this));
				}
			}
		}
    }
    
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens. `default` falls to OFF, so any other repeat value checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playlistModeMenu = menu.findItem(R.id.shuffle_mode);
        if (playlistModeMenu != null) {
        	SubMenu playlistModeSubMenu = playlistModeMenu.getSubMenu();
        	if (playlistModeSubMenu != null) {
        		MenuItem playlistModeMenuItem = playlistModeSubMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		if (playlistModeMenuItem != null) {
        			playlistModeMenuItem.setChecked(true);
        		}
        	}
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
        	SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
        	if (repeatModeSubMenu != null) {
        		int repeatMenuItem;
        		RepeatMode repeatMode = getRepeatMode();
        		switch (repeatMode) {
	        		default:
	        		case OFF:
	        			repeatMenuItem = R.id.repeat_mode_off;
	        			break;
	        		case ONE_TRACK:
	        			repeatMenuItem = R.id.repeat_mode_single;
	        			break;
	        		case ALL_TRACKS:
	        			repeatMenuItem = R.id.repeat_mode_all;
	        			break;
        		}
        		
        		MenuItem repeatModeMenuItem = repeatModeSubMenu.findItem(repeatMenuItem);
        		if (repeatModeMenuItem != null) {
        			repeatModeMenuItem.setChecked(true);
        		}
        	}
        }
		return super.onPrepareOptionsMenu(menu);	
	}

	/**
	 * Built once per activity, with a runnable that holds this activity.
	 */
	Blinker blinker = new Blinker(new Audio23809_BlinkRunnable(this));

	/**
	 * updateSeekBar posts this runnable on the seek bar while the service is playing.
	 */
	Runnable progressUpdater = new Audio23809_ProgressUpdater(this);
	
	/**
	 * Only for expandable playlists: an EXPANDED status expands again, and a SAVED status reloads
	 * the JSON file with a one-day maximum age. Any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus playlistStatus = Audio23809_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED){
		        loadPlaylist(1000*60*60*24);
			}
		}
	}

	/**
	 * The list state is only stored here. onResume applies it once and then clears it, so a later
	 * resume does not jump back.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.listState = savedInstanceState.getParcelable("listState");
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
	 * Flags that the instance is being kept over a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Each key here matches one read in onCreate or onRestoreInstanceState. The details fields are
	 * written even when null, and getString then returns null, so restoring them is symmetric.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		this.listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
        	outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);			
        if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needsActionRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds AudioService only when no bind is bound or pending. The cache service is bound on
	 * every start and unbound on every stop. Each receiver is registered only if its field is
	 * null, and onStop unregisters it and nulls the field, so each start registers it exactly
	 * once. The seek bar is refreshed last, after these bindings have been requested.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		ActionBarHelper.applyActionBarTheme(getSupportActionBar(), activeThemeIndex);
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
		    // Bind to AudioService
	        Intent intent = new Intent("fr.evdaro.sourateyassen.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
	        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		
		if (audioServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED");
	        filter.addAction("fr.evdaro.sourateyassen.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED");
	        filter.addAction("fr.evdaro.sourateyassen.broadcast.TRACK_CHANGED");
	        filter.addAction("fr.evdaro.sourateyassen.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        audioServiceReceiver = new Audio23809_AudioServiceReceiver(this);
	        if (audioServiceReceiver != null) {
	        	registerReceiver(audioServiceReceiver, filter);
	        }
		}
		
		if (ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("fr.evdaro.sourateyassen.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        ringtoneReceiver = new Audio23809_SetRingtoneReceiver(this);
	        if (ringtoneReceiver != null) {
	        	registerReceiver(ringtoneReceiver, filter);
	        }
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        playlistManagerReceiver = new Audio23809_PlaylistManagerReceiver(this);
	        if (playlistManagerReceiver != null) {
	        	registerReceiver(playlistManagerReceiver, filter);
	        }
		}
        
        updateSeekBar();
	}
	
	/**
	 * An expandable playlist is saved only when the manager is not already saving or expanding,
	 * which avoids overlapping writes of the JSON file. Then everything onStart set up is
	 * released. The cached title view and seek bar are cleared so the next start looks them up
	 * again, and the spinner state is reset.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
    	if (playlistExpandable && (!Audio23809_PlaylistManager.isSavingOrExpanding(this))) {
    		savePlaylist();
    	}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// unbindService runs even if the connection callback has not arrived yet, as long as a
		// bind was requested. This keeps each bindService call matched.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheServiceConnection);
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

		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
		
        ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Created while the activity object is built, so it posts to the thread that created this
	 * activity. onPrepareDialog uses it to deliver results to that thread.
	 */
	private final Handler uiHandler = new Handler();
}
