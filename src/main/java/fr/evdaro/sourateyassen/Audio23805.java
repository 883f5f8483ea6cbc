/*
 * A list screen that shows one playlist of audio tracks and controls playback through a bound
 * AudioService, with downloads and deletions handled by a bound AudioCacheService. onStart binds
 * both services, registers receivers for player, ringtone and playlist-manager broadcasts, and
 * refreshes the seek bar. onStop undoes each of those steps. When the playlist is expandable, it
 * is loaded, expanded and saved asynchronously through Audio23805_PlaylistManager intents, and the
 * results come back as broadcasts; otherwise onCreate builds it directly from resource arrays.
 * Shuffle and repeat modes are kept in shared preferences named
 * "fr.evdaro.sourateyassen.AudioActivity", while list scroll position and player state go into the
 * activity's own private preferences.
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

/**
 * Also acts as the click listener for the play, pause, previous, next, shuffle and repeat
 * controls. The helper objects named Audio23805_* are built with this activity as an argument,
 * which is why many fields and methods here are package-private rather than private.
 */
public class Audio23805 extends SherlockListActivity implements View.OnClickListener
{
	// Activity stuff.
    
    static boolean continuePlaying = true;

    /**
     * Shared by every instance; onCreate asks it whether the action bar should use home-as-up,
     * passing the "classic" style name.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    
	/**
	 * -1 means no theme has been resolved yet; onCreate then asks ActionBarHelper for one, and the
	 * same id is used for styling and for the app name in share texts.
	 */
	int themeId = -1;

	/**
	 * Main-thread handler used by onPrepareDialog to post the track-info result or error
	 * runnables, so they run after the current dialog preparation has finished.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured at the end of onCreate; it stays -1 if the default display is
	 * unavailable.
	 */
	private int rotation = -1;
	
    // Player service.
	
	AudioService audioService;
	/**
	 * Together with bindRequested, this decides whether onStart has to bind and whether onStop has
	 * to unbind.
	 */
	boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection callback arrives. This stops
     * onStart from binding twice and lets onStop unbind a bind that has not connected yet.
     */
    private boolean bindRequested = false;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Callback object that receives the AudioService binding created in onStart or playTrack.
	 */
	private ServiceConnection serviceConnection = new Audio23805_AudioServiceConnection(this);
	
	// Player service broadcast receivers.
	
	private Audio23805_AudioServiceReceiver audioServiceReceiver = null;

	// Set ringtone broadcast receivers.

	private Audio23805_SetRingtoneReceiver setRingtoneReceiver = null;
	
	// Audio cache service.
	
	AudioCacheService cacheService;
	/**
	 * True while the AudioCacheService binding is held; onStart binds only when it is false, and
	 * onStop unbinds only when it is true.
	 */
	boolean cacheBound = false;
	boolean showCurrentTime;
	private ServiceConnection cacheConnection = new Audio23805_CacheServiceConnection(this);
	
	/**
	 * Built with a runnable that holds this activity, so the blinker can call back into it.
	 */
	Blinker blinker = new Blinker(new Audio23805_BlinkRunnable(this));

	AudioCache audioCache;

	// Playlist.
    
	Playlist playlist;
	
	// Playlist manager.
	
    private boolean playlistExpandable;
    /**
     * Name of the file that the LOAD, SAVE and EXPAND requests all pass to the playlist manager,
     * so all three operate on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio23805_playlist.json";

    /**
     * Any task stored here is cancelled with interruption in onStop.
     */
    private AsyncTask<?, ?, ?> loadTask;
    private Audio23805_PlaylistManagerReceiver playlistManagerReceiver = null;
    
    /**
     * Asks the playlist manager service to load the stored playlist, passing the file name and a
     * maximum age in milliseconds. The outcome arrives later as a PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR broadcast to playlistManagerReceiver, which onStart registers.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
		Intent load = new Intent("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.action.LOAD", null, this, Audio23805_PlaylistManager.class);
		load.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		load.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }
	
    /**
     * Binds the current playlist to the list, restores the saved scroll position and may start
     * playback. A null list view makes the call do nothing.
     */
    void refreshList(ListView lv)
	{
		if (lv != null)
		{
	        // The first call creates the adapter; later calls hand the new playlist to the
	        // existing adapter, so the list view keeps a single adapter instance.
	        if (getListAdapter() == null)
	        {
	            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio23805));
	        }
	        else
	        {
	        	PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
	        	if (adapter != null)
	        	{
	        		adapter.setPlaylist(playlist);
	        	}
	        }
	        
	        // Set list position.
	        
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
	        
	        // Start playback?

	        if (refreshPending && playlist != null && audioService != null)
	        {
	        	boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	        	// Starts from track 0 when the service is stopped, or when it is active on a
	        	// different playlist. If the service is already active on this same playlist, the
	        	// current playback is left alone.
	        	if (audioService.isStopped() || (audioService.isActive() && !isSamePlaylist))
	        	{
	        		int trackIndex = 0;
	        		playTrack(trackIndex);
	        	}
	        	refreshPending = false;
	        }
		}
	}

    // Keeps the service's current track when it plays the same playlist.
    void syncServicePlaylist(Playlist newPlaylist)
    {
    	// Hands newPlaylist to the service. When the service's playlist is not the activity's
    	// current playlist but matches newPlaylist, the service's current track is mapped into
    	// newPlaylist. If the service playlist matches neither, the method returns and the service
    	// is untouched. If the service has no playlist, newPlaylist is given to it without copying
    	// any state.
    	if (audioService != null && newPlaylist != null)
    	{
    		Playlist service_playlist = audioService.getPlaylist();
    		if (service_playlist != null)
    		{
    			Playlist.ensureInitialized();
    			if (!service_playlist.isSamePlaylist(playlist))
    			{
    				if (!service_playlist.isSamePlaylist(newPlaylist))
    				{
    					// The service is playing an unrelated playlist, so it keeps that playlist.
    					return;
    				}
    				int currentTrack = service_playlist.getCurrentIndex();
    				// The stored index is trusted only if it is set (not -1) and the item at that
    				// index is the same track the service reports as current; otherwise the track
    				// is looked up again.
    				if (currentTrack == -1 || !AudioItem.isSameTrack(service_playlist.getItem(currentTrack), audioService.getCurrentItem()))
    				{
    					AudioItem currentAudioItem = audioService.getCurrentItem();
    					currentTrack = currentAudioItem != null
    							? newPlaylist.indexOf(currentAudioItem)
    							: -1;
    					// When no equal item is found in the new playlist, the lookup falls back
    					// to the item's URI. For example, an item rebuilt with different metadata
    					// but with the same URI still matches.
    					if (currentTrack == -1 && currentAudioItem != null)
    					{
    						currentTrack = newPlaylist.indexOfUri(currentAudioItem.getUri());
    					}
    				}

    				// If both lookups returned -1, newPlaylist keeps whatever current index it
    				// already had.
    				if (newPlaylist.isValidIndex(currentTrack))
    				{
    					newPlaylist.setCurrentIndex(currentTrack);
    				}
    			}

    			// The service's playback state is copied whenever the service had a playlist,
    			// including when it was the activity's current playlist.
    			newPlaylist.setState(audioService.getState());
    		}

    		audioService.setPlaylist(newPlaylist);
    		audioService.updatePlaylist();
    	}
    }

    /**
     * Returns true only when the cache service is bound, the URI is non-empty, and a file exists
     * at the cache path for that URI. An empty or null URI returns false without touching the file
     * system.
     */
    boolean isCachedFile(String uri)
    {
    	return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

	// Playlist mode indication.
    
	void updateShuffleIndicator(PlaylistMode playlist_mode)
	{
		ImageView indicatorShuffleOn = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffleOn != null)
		{
    		// Any mode other than SHUFFLE falls into the SEQUENTIAL branch and shows the "off"
    		// icon.
    		switch (playlist_mode)
    		{
                case SHUFFLE:
        			indicatorShuffleOn.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                case SEQUENTIAL:
        			indicatorShuffleOn.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
    		}
		}
	}
	
	void updateRepeatIndicator(RepeatMode repeat_mode)
	{
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
    		switch (repeat_mode)
    		{
                // OFF and any unlisted mode share the "off" icon; ONE_TRACK and ALL_TRACKS each
                // have their own icon.
                default:
                case OFF:
        			indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
        			indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
        			indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
    		}
		}
	}
	
	/**
	 * Applies a shuffle mode to the activity's playlist, then to the service's playlist, updates
	 * the indicator, saves the mode, and shows the optional toast. Switching to SHUFFLE reorders
	 * the local playlist right away.
	 */
	private void setShuffleMode(final PlaylistMode mode, String toast_message)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);

        	if (mode == PlaylistMode.SHUFFLE)
        	{
        		playlist.shuffle();
        	}
		}
		
		Playlist service_playlist = null;
		if (audioService != null)
		{
			service_playlist = audioService.getPlaylist();
		}

		if (service_playlist != null)
		{
			service_playlist.setPlaylistMode(mode);
			
			if (mode == PlaylistMode.SHUFFLE)
			{
				if (playlist != null)
				{
					// The service copy is reshuffled only when its tracks differ from the local
					// playlist's, or when there is no local playlist.
					if (!service_playlist.hasSameTracks(playlist))
					{
		        		service_playlist.shuffle();
					}
				}
				else
				{
	        		service_playlist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);

		// Store the shuffle mode in the preferences database.

		SharedPreferences prefs = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		
		// Options-menu callers pass null here, so changes made from the menu show no toast.
		if (toast_message != null && toast_message.length() > 0) {
			showToast(toast_message);
		}
	}
	
	/**
	 * Sets the mode on the service first, then on the local playlist, so each side holds the same
	 * mode. It then updates the indicator and saves the mode under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode mode, String toast_message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);

		// Store the repeat mode in the preferences database.

		SharedPreferences prefs = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		
		if (toast_message != null && toast_message.length() > 0) {
			showToast(toast_message);
		}
	}
	
	// Transient messages (Toasts).
	
    private Toast toast = null;
    
    /**
     * One Toast is created lazily and reused, so a new message replaces the text currently shown
     * instead of queuing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
    	if (message != null && message.length() > 0)
    	{
    		if (toast == null)
    		{
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (toast != null)
    		{
    			toast.setText(message);
    			toast.show();
    		}
    	}
    }
    
    // Play / pause toggle.
    
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shows pause and hides play only when the caller reports playing and the service is playing
     * this activity's playlist; in every other case play is shown. Both buttons are looked up once
     * and cached.
     */
    void updatePlayPauseButtons(boolean is_current)
    {
    	is_current = is_current && isPlayingPlaylist();

    	if (playButton == null)
    	{
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null)
    	{
    		if (is_current)
    		{
    			playButton.setVisibility(View.GONE);
    		}
    		else
    		{
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	if (pauseButton == null)
    	{
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null)
    	{
    		if (is_current)
    		{
    			pauseButton.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
    }

    /**
     * Makes trackIndex current, gives the playlist to the service and sends the play action with
     * that index. The item is read from the list adapter, so the adapter must already be set.
     * Nothing is sent if that item or the service is null.
     */
    void playTrack(int trackIndex)
    {
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
    	
	    AudioItem audioItem = (AudioItem) getListAdapter().getItem(trackIndex);
	    
    	if (audioItem != null && audioService != null)
    	{
			audioService.setPlaylist(playlist);
	    	audioService.updatePlaylist();
	
	    	// The service is told not to continue playing, and then receives the explicit play
	    	// request.
	    	audioService.setContinuePlaying(false);

	    	Intent service_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

	    	service_intent.putExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX", trackIndex);
	    	
	    	startService(service_intent);
	
	    	// Dropping the cached title view makes the next updateSeekBar reload the now-playing
	    	// text from the service, because updateSeekBar sets the title only while this field is
	    	// null.
	    	trackTitle = null;

	    	// When the service is not yet bound, binding uses the same play intent. The seek bar
	    	// is then updated on a later call; an already-bound service gets its seek bar
	    	// refreshed straight away.
	    	if (!serviceBound)
	    	{
	    		bindRequested = true;
	            bindService(service_intent, serviceConnection, Context.BIND_AUTO_CREATE);
	    	}
    		else
    		{
    			updateSeekBar();
    		}
    	}
    }

    // Time (current and total).

	SeekBar seekBar;
	TextView timeCurrent;
	private TextView timeTotal;

	/**
	 * Looks up the view once and caches it; the text is skipped if the layout has no such view.
	 */
	void setCurrentTime(String currentTime)
	{
		if (timeCurrent == null)
		{
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null)
		{
			timeCurrent.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (timeTotal == null)
		{
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null)
		{
			timeTotal.setText(totalTime);
		}
	}

	// Posted to the seek bar while playing.

	Runnable progressUpdater = new Audio23805_ProgressUpdater(this);
	
	// Now playing indication.

	private TextView trackTitle;
	
    /**
     * These flags control which context-menu entries are added and whether their handlers act. All
     * of them start out true.
     */
    private boolean canRingtone = true;
    private boolean canNotification = true;
    private boolean canAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and reapplied in
     * onCreate, so the label survives recreation.
     */
    String statusText;

    /**
     * Stores the text even when the view is missing, so onSaveInstanceState can still save it.
     */
    final void setTrackTitle(String text)
    {
    	statusText = text;
    	if (trackTitle == null)
    	{
    		trackTitle = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitle != null)
    	{
    		trackTitle.setText(text);
    	}
    }
    
    /**
     * Builds a "listening to" label from the item's metadata. For example, title "T" with album
     * "Al", artist "Ar" and year "1999" gives "T (Al, Ar, 1999)"; with only artist and year it
     * gives "T (Ar, 1999)". Shoutcast items get " " plus their URI appended. A missing title falls
     * back to the URI, and a null item formats an empty string.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
    	String now_playing_file_basename = "";
    	if (audioItem != null)
    	{
    		now_playing_file_basename = audioItem.getTitle() != null
    				? audioItem.getTitle()
    				: "";
    		if (now_playing_file_basename != null && now_playing_file_basename.length() > 0)
    		{
    			String now_playing_file_album = audioItem.getAlbum() != null
    					? audioItem.getAlbum()
    					: "";
    			String now_playing_file_artist = audioItem.getArtist() != null
    					? audioItem.getArtist()
    					: "";
    			String now_playing_file_year = audioItem.getYear() != null
    					? audioItem.getYear()
    					: "";
    			boolean has_album = now_playing_file_album != null && now_playing_file_album.length() > 0;
    			boolean has_artist = now_playing_file_artist != null && now_playing_file_artist.length() > 0;
    			boolean has_year = now_playing_file_year != null && now_playing_file_year.length() > 0;
    			// The parentheses are added only when at least one of album, artist or year is
    			// present; each present part after the first is joined with ", ".
    			if (has_album || has_artist || has_year) {
        			now_playing_file_basename += " (";
        			if (has_album)
        			{
        				now_playing_file_basename += now_playing_file_album;
	        			if (has_artist)
	        			{
	        				now_playing_file_basename += ", " + now_playing_file_artist;
		        			if (has_year)
		        			{
		        				now_playing_file_basename += ", " + now_playing_file_year;
		        			}
	        			}
	        			else if (has_year)
	        			{
		        			now_playing_file_basename += ", " + now_playing_file_year;
	        			}
        			}
        			else if (has_artist)
        			{
        				now_playing_file_basename += now_playing_file_artist + ((has_year)
        						? ", " + now_playing_file_year
        						: "");
        			}
        			else if (has_year)
        			{
        				now_playing_file_basename += now_playing_file_year;
        			}
        			now_playing_file_basename += ")" + (audioItem.isShoutcast()
        					? " " + audioItem.getUri()
        					: "");
    			}
    			else
    			{
        			now_playing_file_basename += (audioItem.isShoutcast()
        					? " " + audioItem.getUri()
        					: "");
    			}
    		}
    		else
    		{
    			now_playing_file_basename = audioItem.getUri() != null && audioItem.getUri().length() > 0
    					? audioItem.getUri()
    					: "";
    		}
    	}
    	// The string is inserted into R.string.listening_to, so the result contains that
    	// resource's text even when the label itself is empty.
    	return getString(R.string.listening_to, now_playing_file_basename);
    }
    
    /**
     * True only when the service is bound and its playlist matches this activity's playlist. Most
     * player controls check this before acting on the service.
     */
    final boolean isPlayingPlaylist()
    {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Syncs the seek bar, the times and the play/pause buttons with the service. The bar is
     * disabled unless the service is playing this playlist. It is looked up again on every call,
     * because onStop clears the cached reference.
     */
    final void updateSeekBar()
	{
	    seekBar = (SeekBar) findViewById(R.id.seekbar); 
	    if (seekBar != null)
	    {
	    	if (audioService != null && isPlayingPlaylist())
	    	{
	    		seekBar.setEnabled(true);
	    		// Before playback has started, the bar is only reset to 0 and no times are
	    		// written.
	    		if (audioService.hasStarted())
	    		{
	    			int total_duration = audioService.getDuration();
	    			seekBar.setMax(total_duration);

	    			if (trackTitle == null)
	    			{
		    			String now_playing_text = audioService.getNowPlayingText();
		    			setTrackTitle(now_playing_text);
	    			}

	    			int currentTime = audioService.getCurrentPosition();
	                // A position of -1 is treated as unknown and shown as 0 at "0:00"; a duration
	                // of -1 is likewise shown as "0:00".
	                if (currentTime != -1)
	                {
	                    seekBar.setProgress(currentTime);
	                    setCurrentTime(TimeFormatter.format(currentTime));
	                }
	                else
	                {
	    			    seekBar.setProgress(0);
	    			    setCurrentTime("0:00");
	                }
	                
	                total_duration = audioService.getDuration();
	                if (total_duration != -1)
	                {
	                    setTotalTime(TimeFormatter.format(total_duration));
	                }
	                else
	                {
	                	setTotalTime("0:00");
	                }
                
	                if (audioService.isPlaying())
	                {
	    			    // While playing, progressUpdater is scheduled every 1000 ms to keep the
	    			    // bar moving.
	    			    seekBar.postDelayed(progressUpdater, 1000L);
	                }
	    		}
	    		else
	    		{
		            seekBar.setProgress(0);
	    		}
                // A new listener is attached on every update so that it refers to the current
                // state of this activity.
                seekBar.setOnSeekBarChangeListener(new Audio23805_SeekBarListener(this));
        
                // Runs whether or not playback has started; the call itself narrows the flag again
                // with isPlayingPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
	    	}
	    	else
	    	{
            	seekBar.setEnabled(false);
	    	}
	    }
	}

    /**
     * Set when a refresh should also start playback; refreshList clears it after one attempt, and
     * onCreate resets it to false.
     */
    boolean refreshPending;
    /**
     * Added to each list position to get a playlist index, both in list clicks and in the context
     * menu.
     */
    private int listOffset;
    /**
     * Track-info dialog state. It is saved and restored through the instance state, so the dialog
     * and its text survive recreation.
     */
    boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
    /**
     * Item whose information is being fetched or shown. onSaveInstanceState saves it under
     * "GettingTrackInfo", and a non-null value on restore marks track info as being restored.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task; onDestroy cancels it.
     */
    InfoTask trackInfoTask;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    private ImageView backgroundImage;

    /**
     * Saves the list scroll position as the first visible index plus that row's top offset in
     * pixels. For example, with row 5 first and 12 px scrolled off, it writes 5 and -12, and
     * refreshList restores both through setSelectionFromTop. It also saves the playlist's state
     * and current index when there is a playlist.
     */
    private void savePosition()
    {
		int itemIndex = getListView().getFirstVisiblePosition();
		View firstItem = getListView().getChildAt(0);
		int offset = (firstItem == null)
				? 0
				: firstItem.getTop();
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor ed = prefs.edit();
    		if (ed != null)
    		{
    			ed.putInt("listIndex", itemIndex);
    			ed.putInt("listTop", offset);
    			if (playlist != null)
    			{
    				ed.putString("playerState", playlist.getState().name());
    				ed.putInt("currentTrack", playlist.getCurrentIndex());
    			}
    			ed.commit();
    		}
    	}
    }

	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * List view state taken in onSaveInstanceState or onRestoreInstanceState and applied once in
	 * onResume, which then clears it.
	 */
	private Parcelable listState;

    /**
     * Asks the playlist manager to save the playlist. The playlist is passed through the static
     * setter rather than the intent, and it is set before the SAVE intent is sent.
     */
    final void savePlaylist()
    {
		Intent save = new Intent("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.action.SAVE", null, this, Audio23805_PlaylistManager.class);
		save.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio23805_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(save);
    }

    // Options menu.
    
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made while the refresh menu item does not exist yet;
     * onCreateOptionsMenu replays it. It is also saved in the instance state.
     */
    private boolean progressPending;

    /**
     * Replaces the refresh item with a spinning progress view. Without a menu item, the request is
     * only recorded in progressPending.
     */
    private void showRefreshProgress()
    {
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
    }

    /**
     * Restores the refresh icon and clears any pending request, so a menu created later does not
     * show the spinner again.
     */
    final void hideRefreshProgress()
    {
    	if (refreshMenuItem != null)
    	{
    		refreshMenuItem.setActionView(null);
    	}
    	progressPending = false;
    }

    /**
     * Builds an empty playlist with this folder and the current modes, stores it as the manager's
     * current playlist, and asks the manager to fill it from the four track resource arrays. The
     * manager is also told to save the result to the playlist file. The refresh spinner runs until
     * the result arrives by broadcast.
     */
    final void expandPlaylist()
    {
		final Intent service_intent = new Intent("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio23805_PlaylistManager.class);
    	
        Playlist cp = new PlaylistBuilder(this)
        	.setFolder("Audio23805" + '/' + "playlist_233633_62321_23805")
    		.setLoadMode(PlaylistLoadMode.AUTOMATIC)
    		.setPlaylistMode(getShuffleMode())
    		.setRepeatMode(getRepeatMode())
    		.setOwnerClassName(getClass().getName())
    		.build();

    	if (cp != null)
    	{
    		Audio23805_PlaylistManager.setCurrentPlaylist(cp);
    		
			service_intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio23805_track_files);
			service_intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio23805_track_titles);
			service_intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio23805_track_descriptions);
			service_intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio23805_track_types);

			service_intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			service_intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(service_intent);

			showRefreshProgress();
    	}
    	else
    	{
	        Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
	        refreshList(getListView());
    	}
    }
    
    /**
     * Reads the saved repeat mode, defaulting to OFF. Enum valueOf either returns a constant or
     * throws, so the fallbacks below run only when getSharedPreferences returns null. A stored
     * name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    final RepeatMode getRepeatMode()
    {
    	RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
        		mode = RepeatMode.OFF;
			}
		}
		return mode;
    }
    
    /**
     * Same lookup as getRepeatMode, for the shuffle mode, with SEQUENTIAL as the default.
     */
    final PlaylistMode getShuffleMode()
    {
    	PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
	    		mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
    }
    
    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream, and, for ringtones only, that the device has
     * a phone. The first check that fails shows a long toast. Otherwise SetRingtoneService is
     * started with the item, folder and type, and its result comes back as a RINGTONE_SET or ERROR
     * broadcast to setRingtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtone_type)
    {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
	        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
		}
		else
		{
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.isValidIndex(index)
						? playlist.getItem(index)
						: null;
				if (audioItem != null)
				{
					if (audioItem.getType().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasPhone() && ringtone_type == RingtoneManager.TYPE_RINGTONE)
						{
			                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent service_intent = new Intent(this, SetRingtoneService.class);
							
							service_intent.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.AUDIO_ITEM", audioItem);
							service_intent.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							service_intent.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
							
							startService(service_intent);
						}
					}
				}
				else
				{
			        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
    }
    
    /**
     * Only PHONE_TYPE_NONE counts as having no phone. If no TelephonyManager is available, the
     * device is assumed to have one.
     */
    private boolean hasPhone()
    {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps the three RingtoneManager types to display strings for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtone_type)
    {
    	String name;
    	
		switch (ringtone_type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				name = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				name = getString(R.string.notification_sound);
                break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				name = getString(R.string.alarm_sound);
                break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtone_type);
			}
		}
		
		return name;
    }

    /**
     * Builds a plain-text ACTION_SEND intent. The text comes from the service's now-playing text
     * while playback has started, ignoring empty text and the no_track placeholder; Shoutcast
     * items also get their URI appended. Otherwise the text comes from the playlist's current
     * item, and if it is still empty it falls back to "listening to" plus the app name.
     */
    private Intent buildShareIntent()
    {
		String text = "";
    	if (audioService != null && audioService.hasStarted())
    	{
			String trackTitle = audioService.getNowPlayingText();
    		if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
    		{
    			text = getString(R.string.listening_to, trackTitle);
    		}

    		AudioItem current_audio_item = audioService.getCurrentItem();
		    if (current_audio_item != null && current_audio_item.isShoutcast())
    		{
			    text += (text.length() > 0
    				? " "
    						: "") + current_audio_item.getUri();
    		}
    	}
    	else
    	{
    		if (playlist != null && playlist.getCurrentIndex() != -1)
    		{
    			text = buildTrackLabel(playlist.getCurrentItem());
    		}
    	}
		if (text.length() == 0)
		{
			text = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
		}

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

    	return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        // Notifies the lifecycle helper before the default handling finishes the activity.
        ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
    }

    /**
     * Routes the control clicks. Play and pause send service actions. Previous and next go through
     * the service only while it plays this playlist; otherwise they just move the local current
     * index and redraw the list. Shuffle toggles between two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
    	if (view != null)
    	{
    		int id = view.getId();
    		if (id == R.id.play)
    		{
    			if (audioService != null)
    			{
    				// The service gets the activity's playlist before play is requested, so the
    				// TRACK_INDEX below refers to this playlist.
    				audioService.setPlaylist(playlist);
    				audioService.updatePlaylist();

    				Intent service_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    				// Plays the playlist's current index, or index 0 when there is no playlist.
    				service_intent.putExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    				service_intent.putExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
    				startService(service_intent);
    			}
    		}
    		else if (id == R.id.pause)
    		{
    			if (audioService != null)
    			{
    				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    			}
    		}
    		else if (id == R.id.stop)
    		{
    			if (audioService != null)
    			{
    				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    			}
    		}
    		else if (id == R.id.prev)
    		{
    			if (isPlayingPlaylist())
    			{
    				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
    			}
    			else if (playlist != null)
    			{
    				playlist.moveToPrevious();
    				BaseAdapter adapter = (BaseAdapter) getListAdapter();
    				if (adapter != null)
    				{
    					adapter.notifyDataSetChanged();
    				}
    			}
    			else
    			{
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		}
    		else if (id == R.id.next)
    		{
    			if (isPlayingPlaylist())
    			{
    				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
    			}
    			else if (playlist != null)
    			{
    				playlist.moveToNext(AdvanceMode.MANUAL);
    				BaseAdapter adapter = (BaseAdapter) getListAdapter();
    				if (adapter != null)
    				{
    					adapter.notifyDataSetChanged();
    				}
    			}
    			else
    			{
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		}
    		else if (id == R.id.indicator_shuffle_box)
    		{
    			// The mode is read back from preferences, so the toggle follows the last saved
    			// value, not the indicator image.
    			if (getShuffleMode() == PlaylistMode.SEQUENTIAL)
    			{
    				setShuffleMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
    			}
    			else
    			{
    				setShuffleMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
    			}
    		}
    		else if (id == R.id.indicator_repeat_box)
    		{
    			RepeatMode repeatMode = getRepeatMode();
    			switch (repeatMode)
    			{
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
     * The item id is the list position set in onCreateContextMenu; adding listOffset turns it into
     * a playlist index. The group id picks the action: 1 to 3 set a sound type, 4 shares, 6 shows
     * info, 11 to 13 and 19 manage the cache, and 14 to 18 control playback. Any listed group
     * returns true even when its guard skipped the action, while unknown groups and id -1 go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
    	boolean handled;
    	int itemId = item.getItemId();
    	if (itemId != -1)
    	{
    		int index = listOffset + itemId;
    		switch (item.getGroupId())
    		{
    			case 1:
    			{
    				if (canRingtone)
    				{
    					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
    				}
    				break;
    			}

    			case 2:
    			{
    				if (canNotification)
    				{
    					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
    				}
    				break;
    			}

    			case 3:
    			{
    				if (canAlarm)
    				{
    					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
    				}
    				break;
    			}

    			case 4:
    			{
    				if (canShare)
    				{
    					// The intent stays null on failure, so the share chooser is started only
    					// when a label was built.
    					Intent intent;
    					if (playlist != null)
    					{
    						AudioItem audioItem = playlist.getItem(index);
    						if (audioItem != null)
    						{
    							String text = buildTrackLabel(audioItem);
    							if (text.length() == 0)
    							{
    								text = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
    							}
    							intent = new Intent(android.content.Intent.ACTION_SEND);
    							intent.setType("text/plain");
    							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
    						}
    						else
    						{
    							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    							intent = null;
    						}
    					}
    					else
    					{
    						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    						intent = null;
    					}
    					if (intent != null)
    					{
    						startActivity(intent);
    					}
    				}
    				break;
    			}

    			case 6:
    			{
    				if (playlist != null)
    				{
    					AudioItem audioItem = playlist.getItem(index);
    					if (audioItem != null)
    					{
    						audioItem.getType().isLiveStream();
    						// trackInfoItem must be set before showDialog(3), because
    						// onPrepareDialog for that dialog reads it to start the metadata
    						// fetch.
    						trackInfoItem = audioItem;
    						showDialog(3);
    					}
    				}
    				break;
    			}

    			case 11:
    			case 12:
    			{
    				// 11 downloads and plays the item, 12 only downloads it.
    				boolean autoplay = item.getGroupId() == 11;
    				if (playlist != null)
    				{
    					AudioItem audioItem = playlist.getItem(index);
    					// Only cacheable, non-live items are downloaded. A bound cache service is
    					// called directly; otherwise the request is sent as a DOWNLOAD intent
    					// carrying the URI and the autoplay flag.
    					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream())
    					{
    						if (cacheService != null)
    						{
    							cacheService.startDownload(audioItem.getUri(), false, autoplay);
    						}
    						else
    						{
    							Intent intent = new Intent("fr.evdaro.sourateyassen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    							intent.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", audioItem.getUri());
    							intent.putExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", autoplay);
    							startService(intent);
    						}
    					}
    				}
    				break;
    			}

    			case 13:
    			{
    				if (playlist != null && cacheService != null)
    				{
    					AudioItem audioItem = playlist.getItem(index);
    					if (audioItem != null)
    					{
    						cacheService.cancelDownload(audioItem.getUri());
    					}
    				}
    				break;
    			}

    			case 14:
    			case 15:
    			{
    				playTrack(index);
    				break;
    			}

    			case 16:
    			{
    				// Pauses only when the chosen row is the current track of the playlist the
    				// service is playing; other rows do nothing.
    				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
    				{
    					audioService.updatePlaylist();
    					audioService.setContinuePlaying(false);
    					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    				}
    				break;
    			}

    			case 17:
    			{
    				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
    				{
    					audioService.updatePlaylist();
    					audioService.setContinuePlaying(false);
    					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    				}
    				break;
    			}

    			case 18:
    			{
    				if (audioService != null && playlist != null)
    				{
    					boolean changed;
    					// For the track that is currently playing, this seeks to 0 and also resets
    					// its saved cache progress. For any other track, only the saved cache
    					// progress is reset, which needs a bound cache service. The list is
    					// redrawn only if one of these happened.
    					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
    					{
    						audioService.updatePlaylist();
    						audioService.setContinuePlaying(false);
    						audioService.seekTo(0);
    						if (cacheService != null)
    						{
    							cacheService.setProgress(playlist.getItemUri(index), 0);
    						}
    						changed = true;
    					}
    					else if (cacheService != null)
    					{
    						cacheService.setProgress(playlist.getItemUri(index), 0);
    						changed = true;
    					}
    					else
    					{
    						changed = false;
    					}
    					if (changed)
    					{
    						BaseAdapter adapter = (BaseAdapter) getListAdapter();
    						if (adapter != null)
    						{
    							adapter.notifyDataSetChanged();
    						}
    					}
    				}
    				break;
    			}

    			case 19:
    			{
    				if (playlist != null)
    				{
    					AudioItem audioItem = playlist.getItem(index);
    					if (audioItem != null)
    					{
    						// Deletion uses the bound cache service when there is one, and
    						// otherwise a DELETE intent with the item's URI.
    						if (cacheService != null)
    						{
    							cacheService.deleteAudio(audioItem.getUri());
    						}
    						else
    						{
    							Intent intent = new Intent("fr.evdaro.sourateyassen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    							intent.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", audioItem.getUri());
    							startService(intent);
    						}
    					}
    				}
    				break;
    			}

    			default:
    				return super.onContextItemSelected(item);
    		}
    		handled = true;
    	}
    	else
    	{
    		handled = super.onContextItemSelected(item);
    	}
    	return handled;
    }

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the layout, controls, theme, context menu and background image, restores
		// track-info state, and then chooses how to get the playlist: wait for a manager already
		// working, request a load, or build the playlist directly.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null)
        {
        	vs.setLayoutResource(R.layout.music_controls);
        	// With NO_ID the inflated controls keep the ids from their own layout, so the
        	// findViewById calls below for play, pause and the track title can find them.
        	vs.setInflatedId(ViewStub.NO_ID);
    		View v = vs.inflate();
    		if (v == null) {
    			vs.setVisibility(View.GONE);
    		}
    		else
    		{
    			// Find and update color.
    			
				TextView text_view = (TextView) v.findViewById(R.id.track_title);
				if (text_view != null)
				{
					try
					{
						// A parse failure only leaves the text view's default colour in place.
						text_view.setTextColor(ColorParser.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException e)
					{
						// Don't abort.
					}
				}
    		}
        }
        
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
        if (playButton != null)
        {
        	playButton.setOnClickListener(this);
        }

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
        	prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
        	nextButton.setOnClickListener(this);
        }

        View indicator_shuffle_box = findViewById(R.id.indicator_shuffle_box);
        if (indicator_shuffle_box != null)
        {
        	indicator_shuffle_box.setOnClickListener(this);
        }

        View indicator_repeat_box = findViewById(R.id.indicator_repeat_box);
        if (indicator_repeat_box != null)
        {
        	indicator_repeat_box.setOnClickListener(this);
        }

        if (themeId == -1)
        {
        	themeId = ActionBarHelper.getThemeId(this);
        }
	    ActionBar bar = getSupportActionBar();
	    if (bar != null)
	    {
	    	ActionBarHelper.setupActionBar(bar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
	        ActionBarHelper.applyTheme(this, bar, themeId);
	    }
	    
	    ListView lv = getListView();

	    registerForContextMenu(lv);
	    
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
        	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio23805_background_image);
        }
        
        boolean restoringTrackInfo;
    	if (savedInstanceState != null)
    	{
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	// Track info is being restored if a fetch was in progress or the dialog was showing.
        	// This changes the load age requested below.
        	restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        	{
        		setTrackTitle(statusText);
        	}
        	
        	progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
    	else
    	{
    		restoringTrackInfo = false;
    	}
        
        refreshPending = false;

        // If the manager is already loading or expanding, no new load is requested; the result
        // arrives by broadcast. Expandability is recomputed only on a fresh start, because a
        // restored state already holds it.
        if (Audio23805_PlaylistManager.isLoadingOrExpanding(this))
        {
        	if (savedInstanceState == null)
        	{
        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio23805_track_types, R.array.Audio23805_track_files);
        		needRefreshAction = playlistExpandable;
        	}
        	if (Audio23805_PlaylistManager.isExpanding(this))
        	{
                showRefreshProgress();
        	}
        }
        else
        {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio23805_track_types, R.array.Audio23805_track_files);
        	if (playlistExpandable)
        	{
        		needRefreshAction = true;
        		// Requests a load with a one-day maximum age (86,400,000 ms), or with 0 when track
        		// info is being shown or restored.
        		long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo)
        				? 86400000L	// 1 day
        				: 0L;
        		requestPlaylistLoad(maxAgeMillis);
        	}
        	else
        	{
				// Non-expandable playlists are built from the four resource arrays and shown at
				// once, so no manager round-trip is needed.
				playlist = new PlaylistBuilder(this)
				.setFolder("Audio23805" + '/' + "playlist_233633_62321_23805")
				.setTracks(this, R.array.Audio23805_track_files, R.array.Audio23805_track_titles, R.array.Audio23805_track_descriptions, R.array.Audio23805_track_types)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getShuffleMode())
                .setRepeatMode(getRepeatMode())
        		.setOwnerClassName(getClass().getName())
				.build();
				
				refreshList(lv);
        	}
        }

		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycleHelper.onCreate(this);
        ActivityHelper.init(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index))
        {
	        final AudioItem audioItem = playlist.getItem(index);
	        if (audioItem != null)
	        {
	        	menu.setHeaderTitle(audioItem.getTitle());
	            // Info is offered only when the item exists; group 6 opens the progress dialog
	            // that starts the metadata fetch.
	            menu.add(6, info.position, Menu.NONE, R.string.audio_context_menu_track_info);
	        }
	        else
	        {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        if (canRingtone && hasPhone())
	        {
		        menu.add(1, info.position, Menu.NONE, R.string.audio_context_menu_ringtone);
	        }
	        if (canNotification)
	        {
		        menu.add(2, info.position, Menu.NONE, R.string.audio_context_menu_notification_sound);
	        }
	        if (canAlarm)
	        {
		        menu.add(3, info.position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
	        }
	        if (canShare)
	        {
		        menu.add(4, info.position, Menu.NONE, R.string.audio_context_menu_share);
	        }
        }
    }

    @Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 0:
	        {
				return AboutDialogFactory.createAboutDialog(this);
	        }

			case 2:	// DIALOG_TRACK_INFO
			{
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new Audio23805_TrackInfoOkListener(this))
				.setOnCancelListener(new Audio23805_TrackInfoCancelListener(this));
				dialog = builder.create();
				break;
			}

			case 3:	// DIALOG_GETTING_TRACK_INFO
			{
				ProgressDialog progress_dialog = new ProgressDialog(this);
		        dialog = progress_dialog;
		        progress_dialog.setMessage(getString(R.string.getting_track_info));
        		progress_dialog.setIndeterminate(true);
		        progress_dialog.setOnCancelListener(new Audio23805_LoadTaskCancelListener(this));
		        break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getSupportMenuInflater();
		
		int resId;

		resId = R.menu.audio_list_options_menu;
		menuInflater.inflate(resId, menu);
		
		if (showShareAction)
		{
			resId = R.id.share;
			MenuItem item = menu.findItem(resId);
			if (item != null)
			{
	            ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
	            actionProvider.setShareHistoryFileName("share_history.xml");

		    	actionProvider.setShareIntent(buildShareIntent());
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		resId = R.menu.default_options_menu;
		menuInflater.inflate(resId, menu);
		
		if (!needRefreshAction)
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		else
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending)
			{
				showRefreshProgress();
			}
		}
		
		return super.onCreateOptionsMenu(menu);
    }

    @Override
	protected void onDestroy()
	{
		ActivityLifecycleHelper.onDestroy(this);
		
	    super.onDestroy();
		
	    
	    // Release resources.
		
        if (trackInfoTask != null)
        {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        trackInfoItem = null;

	    audioService = null;

	    if (backgroundImage != null)
	    {
	    	backgroundImage.setImageDrawable(null);
	    	backgroundImage.setBackgroundDrawable(null);
	    	backgroundImage = null;
	    }
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	int index = position + listOffset;
    	if (index >= 0)
    	{
    		playTrack(index);
    	}

    	super.onListItemClick(l, v, position, id);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean handled = false;
        
        switch (item.getItemId())
    	{
    		case R.id.repeat_mode_off:
    		{
    			if (playlist != null)
    			{
	                setRepeatMode(RepeatMode.OFF, null);
	                handled = true;
    			}
                break;
    		}

    		case R.id.repeat_mode_single:
    		{
    			if (playlist != null)
    			{
	                setRepeatMode(RepeatMode.ONE_TRACK, null);
	                handled = true;
    			}
                break;
    		}

    		case R.id.repeat_mode_all:
    		{
    			if (playlist != null)
    			{
	                setRepeatMode(RepeatMode.ALL_TRACKS, null);
	                handled = true;
    			}
                break;
    		}

    		case R.id.goto_current_track:
    		{
		        // Shows only a "no current track" toast and does not scroll the list.
		        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		        handled = true;
                break;
    		}

    		case R.id.shuffle_mode_on:
    		{
    			setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
    		}

    		case R.id.shuffle_mode_off:
    		{
    			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
    		}

    		case R.id.refresh:
    		{
    			savePosition();

    	        expandPlaylist();
    	        
    	        handled = true;
    	        break;
    		}

            case R.id.stop:
            {
            	if (audioService != null)
            	{
	            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            	}
                handled = true;
                break;
            }

    		case R.id.share:
    		{
			    startActivity(buildShareIntent());
			    handled = true;
		    	break;
    		}

    		default:
    			break;
    	}
        
        // Items not handled above go to ActionBarHelper and then to the superclass.
        handled = handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        
        return handled;
    }

    @Override
	protected void onPause()
	{
		ActivityLifecycleHelper.onPause(this);
		
	    super.onPause();
	    
	    savePosition();
	    
	    retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView title_text_view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title_text_view != null)
				{
					if (trackInfoTitle == null || !(trackInfoTitle.length() > 0)) {
						title_text_view.setText(getString(R.string.track_has_no_title));
					}
					else
					{
						title_text_view.setText(trackInfoTitle);
					}
				}
				
	    		{
					// Get the heading (TextView), line (View) and text (TextView) TrackInfo widgets.
			
					View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
					View artist_line = trackInfoView.findViewById(R.id.artist_line);
					TextView artist_text_view = (TextView) trackInfoView.findViewById(R.id.artist_text);
			
					if (trackInfoArtist == null || !(trackInfoArtist.length() > 0))
					{
						// Hide these widgets.
			
			    		if (artist_heading != null)
			    		{
			    			artist_heading.setVisibility(View.GONE);
			    		}
			    		if (artist_line != null)
			    		{
			    			artist_line.setVisibility(View.GONE);
			    		}
			    		if (artist_text_view != null)
			    		{
			    			artist_text_view.setVisibility(View.GONE);
			    		}
					}
					else
					{
			    		// Set the text of the text widget and show all widgets.
			    		
			    		if (artist_heading != null)
			    		{
			    			artist_heading.setVisibility(View.VISIBLE);
			    		}
			    		if (artist_line != null)
			    		{
			    			artist_line.setVisibility(View.VISIBLE);
			    		}
			    		if (artist_text_view != null)
			    		{
			    			artist_text_view.setText(trackInfoArtist);
			        		artist_text_view.setVisibility(View.VISIBLE);
			    		}
					}
		    	}
				
	    		{
					// Get the heading (TextView), line (View) and text (TextView) TrackInfo widgets.
			
					View album_heading = trackInfoView.findViewById(R.id.album_heading);
					View album_line = trackInfoView.findViewById(R.id.album_line);
					TextView album_text_view = (TextView) trackInfoView.findViewById(R.id.album_text);
					
					if (trackInfoAlbum == null || !(trackInfoAlbum.length() > 0))
					{
						// Hide these widgets.
			
			    		if (album_heading != null)
			    		{
			    			album_heading.setVisibility(View.GONE);
			    		}
			    		if (album_line != null)
			    		{
			    			album_line.setVisibility(View.GONE);
			    		}
			    		if (album_text_view != null)
			    		{
			    			album_text_view.setVisibility(View.GONE);
			    		}
					}
					else
					{
			    		// Set the text of the text widget and show all widgets.
			    		
			    		if (album_heading != null)
			    		{
			    			album_heading.setVisibility(View.VISIBLE);
			    		}
			    		if (album_line != null)
			    		{
			    			album_line.setVisibility(View.VISIBLE);
			    		}
			    		if (album_text_view != null)
			    		{
			    			album_text_view.setText(trackInfoAlbum);
			        		album_text_view.setVisibility(View.VISIBLE);
			    		}
					}
		    	}
				
	    		{
					// Get the heading (TextView), line (View) and text (TextView) TrackInfo widgets.
			
					View year_heading = trackInfoView.findViewById(R.id.year_heading);
					View year_line = trackInfoView.findViewById(R.id.year_line);
					TextView year_text_view = (TextView) trackInfoView.findViewById(R.id.year_text);
			
					if (trackInfoYear == null || !(trackInfoYear.length() > 0))
					{
						// Hide these widgets.
			
			    		if (year_heading != null)
			    		{
			    			year_heading.setVisibility(View.GONE);
			    		}
			    		if (year_line != null)
			    		{
			    			year_line.setVisibility(View.GONE);
			    		}
			    		if (year_text_view != null)
			    		{
			    			year_text_view.setVisibility(View.GONE);
			    		}
					}
					else
					{
			    		// Set the text of the text widget and show all widgets.
			    		
			    		if (year_heading != null)
			    		{
			    			year_heading.setVisibility(View.VISIBLE);
			    		}
			    		if (year_line != null)
			    		{
			    			year_line.setVisibility(View.VISIBLE);
			    		}
			    		if (year_text_view != null)
			    		{
			    			year_text_view.setText(trackInfoYear);
			        		year_text_view.setVisibility(View.VISIBLE);
			    		}
					}
		    	}
				
	    		{
					// Get the heading (TextView), line (View) and text (TextView) TrackInfo widgets.
			
					View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast_text_view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (trackInfoShoutcast == null || !(trackInfoShoutcast.length() > 0))
					{
						// Hide these widgets.
			
			    		if (shoutcast_heading != null)
			    		{
			    			shoutcast_heading.setVisibility(View.GONE);
			    		}
			    		if (shoutcast_line != null)
			    		{
			    			shoutcast_line.setVisibility(View.GONE);
			    		}
			    		if (shoutcast_text_view != null)
			    		{
			    			shoutcast_text_view.setVisibility(View.GONE);
			    		}
					}
					else
					{
			    		// Set the text of the text widget and show all widgets.
			    		
			    		if (shoutcast_heading != null)
			    		{
			    			shoutcast_heading.setVisibility(View.VISIBLE);
			    		}
			    		if (shoutcast_line != null)
			    		{
			    			shoutcast_line.setVisibility(View.VISIBLE);
			    		}
		    			if (shoutcast_text_view != null)
			    		{
			    			shoutcast_text_view.setText(trackInfoShoutcast);
			        		shoutcast_text_view.setVisibility(View.VISIBLE);
			    		}
					}
		    	}
				
	    		{
					// Get the heading (TextView), line (View) and text (TextView) TrackInfo widgets.
			
					View description_heading = trackInfoView.findViewById(R.id.description_heading);
					View description_line = trackInfoView.findViewById(R.id.description_line);
					TextView description_text_view = (TextView) trackInfoView.findViewById(R.id.description_text);
					
					if (trackInfoDescription == null || !(trackInfoDescription.length() > 0))
					{
						// Hide these widgets.
			
			    		if (description_heading != null)
			    		{
			    			description_heading.setVisibility(View.GONE);
			    		}
			    		if (description_line != null)
			    		{
			    			description_line.setVisibility(View.GONE);
			    		}
						if (description_text_view != null)
			    		{
			    			description_text_view.setVisibility(View.GONE);
			    		}
					}
					else
					{
			    		// Set the text of the text widget and show all widgets.
			    		
			    		if (description_heading != null)
			    		{
			    			description_heading.setVisibility(View.VISIBLE);
			    		}
			    		if (description_line != null)
			    		{
			    			description_line.setVisibility(View.VISIBLE);
			    		}
		    			if (description_text_view != null)
			    		{
			    			description_text_view.setText(trackInfoDescription);
			        		description_text_view.setVisibility(View.VISIBLE);
							
			        		ScrollView scroll_view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			        		if (scroll_view != null)
			        		{
								// The scroll is posted rather than applied at once, so it runs
								// after the dialog has been laid out and the saved offset can take
								// effect.
								scroll_view.post(new Audio23805_ScrollToPositionRunnable(this, scroll_view));
			        		}
			    		}
					}
		    	}
			}
		}
		else if (id == 3)	// DIALOG_GETTING_TRACK_INFO
		{
			AudioItem current_audio_item = trackInfoItem;

	    	if (current_audio_item != null)
	    	{
	    		// Live streams are read from their URI by a stream metadata task; assets are
	    		// opened from the APK; any other item goes through a file info task with its URI.
	    		// Each task is stored in trackInfoTask so onDestroy can cancel it.
	    		if (current_audio_item.getType().isLiveStream())
	    		{
	    			trackInfoItem = current_audio_item;
	    			
	    	        StreamMetadataTask streamTask = new StreamMetadataTask(new Audio23805_StreamMetadataCallback(this, current_audio_item));
	    	        trackInfoTask = streamTask;
	    			
	    	        streamTask.execute(new String[]{current_audio_item.getUri()});
	    		}
	    		else
	    		{
	    			trackInfoItem = current_audio_item;

	    	        Audio23805_TrackInfoCallback callback = new Audio23805_TrackInfoCallback(this, current_audio_item);
	    			
	    	        if (current_audio_item.isAsset())
	    	        {
	    	        	MetadataLoader metadataLoader = new MetadataLoader(callback);
	    	        	trackInfoTask = metadataLoader;
		    	        try
		    	        {
		    				String current_audio_item_uri = current_audio_item.getUri();
		    				// Without a playlist, the folder this activity builds playlists from
		    				// is used.
		    				String playlist_folder = (playlist != null) ? playlist.getFolder() : "Audio23805" + '/' + "playlist_233633_62321_23805";
		    	        	// The asset path is the folder and the URI joined by '/'. For example,
		    	        	// folder "f" and URI "a.mp3" give "f/a.mp3"; an empty or null folder
		    	        	// uses the URI alone.
		    	        	AssetFileDescriptor afd = getAssets().openFd((playlist_folder == null || "".equals(playlist_folder))
		    	        			? current_audio_item_uri
		    	        			: playlist_folder + '/' + current_audio_item_uri);
		    	        	metadataLoader.execute(new AssetFileDescriptor[]{afd});
		    	        }
						catch (IOException e)
						{
			    			// If the asset cannot be opened, the task and item are cleared and the
			    			// result runnable is posted anyway, so the progress dialog is not left
			    			// waiting.
			    			e.printStackTrace();
	
	    					trackInfoTask = null;
		    	    	    trackInfoItem = null;

		    	    	    if (handler != null)
		    	    	    {
						        handler.post(new Audio23805_ShowTrackInfoRunnable(this, current_audio_item));
		    	    	    }
						}
	    	        }
	    	        else
	    	        {
		    	        FileInfoTask fileInfoTask = new FileInfoTask(callback);
		    	        trackInfoTask = fileInfoTask;
		    	        
	        	        fileInfoTask.execute(new String[]{current_audio_item.getUri()});
	    	        }
	    		}
	    	}
	    	else
	    	{
		    	if (handler != null)
		    	{
			        // Without an item there is nothing to fetch, so the error runnable is posted
			        // instead.
			        handler.post(new Audio23805_TrackInfoErrorRunnable(this));
	    	    }
	    	}
		}
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
        	SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
        	if (shuffleModeMenu != null)
        	{
        		boolean sequential = (getShuffleMode() == PlaylistMode.SEQUENTIAL);
            	MenuItem shuffleMode = shuffleModeMenu.findItem(sequential
            			? R.id.shuffle_mode_off
            			: R.id.shuffle_mode_on);
            	if (shuffleMode != null)
            	{
            		shuffleMode.setChecked(true);
            	}
        	}
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
        	SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
        	if (repeatModeMenu != null)
        	{
        		RepeatMode repeatMode = getRepeatMode();
        		int repeatModeId;
        		switch (repeatMode)
        		{
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    default:
                    	repeatModeId = R.id.repeat_mode_off;
                        break;
        		}
            	MenuItem repeatItem = repeatModeMenu.findItem(repeatModeId);
            	if (repeatItem != null)
            	{
            		repeatItem.setChecked(true);
            	}
        	}
        }

    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
	protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
        	ActivityLifecycleHelper.onRestart();

        	PlaylistStatus status = Audio23805_PlaylistManager.readStatus(this);
        	if (status == PlaylistStatus.EXPANDED)
        	{
	            expandPlaylist();
        	}
        	else if (status == PlaylistStatus.SAVED)
        	{
        		long maxAgeMillis = 24*60*60*1000L;	// 1 day
        		requestPlaylistLoad(maxAgeMillis);
        	}
        }
    }

    @Override
	protected void onRestoreInstanceState(Bundle state)
	{
	    super.onRestoreInstanceState(state);
	    
	    // Kept until onResume, which runs after this and applies the state to the list.
	    listState = state.getParcelable("listState");
	}

    @Override
	protected void onResume()
	{
		super.onResume();
		
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityLifecycleHelper.onResume(this);
	}
	
	@Override
    public Object onRetainNonConfigurationInstance()
	{
		// Marks the configuration change and keeps the default retained object.
		retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
	public void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	    
	    // The state is also kept in the field, so an onResume without a restore can still apply
	    // it.
	    listState = getListView().onSaveInstanceState();
	    outState.putParcelable("listState", listState);
	    
	    if (trackInfoItem != null)
	    {
	    	outState.putParcelable("GettingTrackInfo", trackInfoItem);
	    }
	    
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			android.view.View scroll_view = trackInfoView.findViewById(R.id.scrollview);
			if (scroll_view != null)
			{
				trackInfoScrollY = scroll_view.getScrollY();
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
	protected void onStart()
	{
		super.onStart();
		
		ActivityLifecycleHelper.onStart(this);
		
		ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeId);
        
		playerType = PodcastPreferences.getPlayerType(this);
	    
        if (!serviceBound && !bindRequested)
        {
    		bindRequested = true;
            Intent serviceIntent = new Intent("fr.evdaro.sourateyassen.audio.action.START", null, this, AudioService.class);
    		// The START intent carries PLAYER_TYPE 0, the same value that the play button sends.
    		serviceIntent.putExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
		
		// Listen for service status broadcasts.
		
        if (audioServiceReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED");
	        filter.addAction("fr.evdaro.sourateyassen.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED");
	        filter.addAction("fr.evdaro.sourateyassen.broadcast.TRACK_CHANGED");
	        filter.addAction("fr.evdaro.sourateyassen.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        audioServiceReceiver = new Audio23805_AudioServiceReceiver(this);
	        if (audioServiceReceiver != null)
	        {
	        	registerReceiver(audioServiceReceiver, filter);
	        }
        }
		
		// Listen for set ringtone broadcasts.
		
        if (setRingtoneReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("fr.evdaro.sourateyassen.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        setRingtoneReceiver = new Audio23805_SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
            {
            	registerReceiver(setRingtoneReceiver, filter);
            }
        }
		
		// Listen for playlist manager broadcasts.
		
        if (playlistManagerReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        playlistManagerReceiver = new Audio23805_PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
            {
            	registerReceiver(playlistManagerReceiver, filter);
            }
        }
		
        updateSeekBar();
    }

	@Override
    protected void onStop()
    {
    	super.onStop();
    	
    	if (playlistExpandable && !Audio23805_PlaylistManager.isSavingOrExpanding(this))
    	{
            savePlaylist();
    	}
    	
    	if (loadTask != null)
    	{
    		loadTask.cancel(true);
    		loadTask = null;
    	}
    	
        // Checking bindRequested as well as serviceBound means a bind that has not connected yet
        // is still released. Both flags are reset, so the next onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        if (audioServiceReceiver != null)
        {
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
        	unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        
        // Dropping cached views makes the next updateSeekBar or setTrackTitle look them up again.
        trackTitle = null;
        
        seekBar = null;
        
        hideRefreshProgress();
        
		ActivityLifecycleHelper.onStop(this);
    }
	
    /**
     * An empty override that does not call the superclass.
     */
    @Override
	protected void onUserLeaveHint()
	{
	}
}
