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

public class Audio23802 extends SherlockListActivity implements
      View.OnClickListener {
   /**
    * Dialog ids given to showDialog and matched in onCreateDialog and onPrepareDialog; an id
    * handled by neither switch falls through to the superclass.
    */
   private static final int DIALOG_ABOUT = 0;
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   
   /**
    * One file name is passed to the playlist manager for load, save and expand, so all three work
    * on the same stored playlist.
    */
   private static final String PLAYLIST_FILENAME = "Audio23802_playlist.json";
   
   static boolean continuePlaying = true; 
   private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
   /**
    * -1 means the theme is not resolved yet; onCreate fills it once from ActionBarHelper, and it
    * is reused when theming the action bar and looking up the app name.
    */
   int themeId = -1;
   
   /**
    * Overwritten in each onStart from PodcastPreferences, so the initial STREAM value only holds
    * until the first start.
    */
   private PlayerType playerType = PlayerType.STREAM;
   
   /**
    * 24 × 60 × 60 × 1000 = 86,400,000. Sent as the MAX_AGE_MILLISECS extra on load; onCreate sends
    * 0 instead while track info is pending.
    */
   protected static final long FILE_TIMEOUT = 86400000L; // one day in millisecs
   
   private Audio23802_PlaylistManagerReceiver playlistReceiver;
   
   private Audio23802_SetRingtoneReceiver ringtoneReceiver;
   private ImageView backgroundImage;
   /**
    * Play and pause are looked up lazily. updatePlayPauseButtons keeps one of them visible and the
    * other GONE.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   
   /**
    * One Toast is reused, so rapid mode changes replace its text instead of queuing a new toast
    * for each tap.
    */
   private Toast toast = null;
   
   /**
    * Inflated once when the track info dialog is created; onPrepareDialog fills it and
    * onSaveInstanceState reads its scroll position from it.
    */
   private View trackInfoView;
   /**
    * Null until the service connection supplies it and cleared in onDestroy; every use here is
    * guarded by a null check or by isPlayingPlaylist.
    */
   AudioService audioService;
   boolean serviceBound = false;
   /**
    * Set as soon as bindService is called and before the connection arrives, so onStart and
    * playTrack never issue a second bind; onStop unbinds when either this flag or serviceBound is
    * set.
    */
   private boolean serviceBindRequested = false;
   private Audio23802_AudioServiceReceiver audioReceiver;
   Playlist playlist;
   /**
    * Feature switches that gate the context-menu entries and their handlers; the share-menu switch
    * decides whether the options menu keeps the share action.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   SeekBar seekBar; 
   TextView timeCurrentView;
   String statusText;
   /**
    * Added to list positions to get playlist indices. It is private and not assigned anywhere in
    * this class, so it stays 0 and list positions equal playlist indices.
    */
   private int listOffset;
   /**
    * Only set when the options menu keeps a refresh item; null means progress requests are
    * deferred through refreshInProgress.
    */
   private MenuItem refreshMenuItem;
   /**
    * Set true in onRetainNonConfigurationInstance, which runs during a configuration change, and
    * reset to false in onPause.
    */
   private boolean configChanging;
   /**
    * Scroll state of the list, taken in onSaveInstanceState, read back in onRestoreInstanceState
    * and applied once in onResume, then cleared.
    */
   private Parcelable listState;


   /**
    * True when the progress spinner was asked for before the refresh menu item existed;
    * onCreateOptionsMenu replays it. Saved under "StartProgressWhenActionReady".
    */
   private boolean refreshInProgress;
   /**
    * Whether the options menu keeps its refresh item; onCreate sets it true only for expandable
    * playlists.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog content is valid; onPrepareDialog fills the dialog only when
    * it is set.
    */
   boolean showingTrackInfo;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical scroll of the track info description, saved only while the dialog is showing so it
    * can be restored after recreation.
    */
   int trackInfoScrollY;
   /**
    * The item whose info is being fetched or shown; a non-null value after recreation makes
    * onCreate treat track info as pending.
    */
   AudioItem trackInfoItem;
   InfoTask trackInfoTask;
   

   /**
    * Whether the track arrays need expanding by the playlist manager; it decides between loading
    * from file and building in place, and gates saving in onStop and reloading in onRestart.
    */
   private boolean playlistExpandable;
   
   /**
    * Created with the activity on the UI thread; error runnables posted here run after
    * onPrepareDialog returns instead of inside it.
    */
   private final Handler handler = new Handler();
   
   /**
    * Screen rotation captured at the end of onCreate.
    */
   private int displayRotation = -1;

   /**
    * Connection objects are created with the activity and reused for every bind and unbind, since
    * unbindService must receive the same instance that was bound.
    */
   private ServiceConnection audioConnection = new Audio23802_AudioServiceConnection(this);
   
   private ServiceConnection cacheConnection = new Audio23802_CacheServiceConnection(this);
   
   /**
    * Null until bound. Cache actions use its methods when present; otherwise they send Intents
    * that start the service.
    */
   AudioCacheService cacheService;
   boolean cacheServiceBound;
   boolean showCurrentTime = false;
   
   private TextView timeTotalView;
   
   private TextView trackTitleView;

   /**
    * Blinks the current-time view; startTimeBlinking and stopTimeBlinking delegate to it, and
    * stopping also forces the view back to visible.
    */
   Blinker blinker = new Blinker(
         new Audio23802_BlinkRunnable(this));
   
   /**
    * Posted on the seek bar one second after updateSeekBar finds the service playing.
    */
   Runnable progressUpdater = new Audio23802_ProgressUpdater(this); 
   /**
    * Cancelled with interruption and dropped in onStop.
    */
   private Audio23802_CacheSyncTask cacheSyncTask;
   AudioCache audioCache;

   /**
    * onCreate clears it. While it is set, the first updatePlaylistAdapter call that has both a
    * playlist and a connected service may autostart track 0 and then clears it.
    */
   boolean initialSyncPending;
   
   /**
    * Checks in order that external storage is mounted, a playlist exists, the index gives an item,
    * the item is not a live stream and, for TYPE_RINGTONE only, that the device has telephony;
    * each failure shows a long toast. On success the item, the playlist folder and the type go to
    * SetRingtoneService. Its RINGTONE_SET or ERROR broadcast reaches ringtoneReceiver only while
    * the activity is started.
    */
   private void setAsRingtone(int selectedIndex, int ringtoneType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(selectedIndex)) {
               item = playlist.getItem(selectedIndex);
            }
            if (item != null) {
               if (item.getType().isLiveStream()) {
                  String unableToSet = getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType));
                  Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show(); 
               } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE){
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
               } else {
                  // These extra keys are read by SetRingtoneService, so they must match the names
                  // it uses.
                  Intent intent = new Intent(this, SetRingtoneService.class); 
                  intent.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.AUDIO_FOLDER", 
                        playlist.getFolder());
                  intent.putExtra("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_TYPE", 
                        ringtoneType);
                  startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                     Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
         }
      } else {
         String unableToSet = getString(R.string.unable_to_set_no_external_storage,
               getRingtoneTypeName(ringtoneType));
         Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Asks the playlist manager to load the saved playlist file. The outcome comes back as a
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to playlistReceiver.
    */
   private void loadPlaylist(long fileTimeout) {
      Intent i = new Intent("fr.evdaro.sourateyassen.Audio23802.PlaylistManager.action.LOAD", null, this, 
            Audio23802_PlaylistManager.class);
      i.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      i.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.MAX_AGE_MILLISECS", fileTimeout);
      startService(i);
   }


   /**
    * Creates the list adapter on the first call and afterwards only swaps the playlist into the
    * existing adapter. It then restores the scroll position saved by savePlaylistPosition and
    * finally handles the one-time autostart. A null listView makes the whole call a no-op.
    */
   void updatePlaylistAdapter(ListView listView) {
      if (listView != null) {
         if (this.getListAdapter() == null) {
            PlaylistAdapter listAdapter = new PlaylistAdapter(this,
                  playlist, R.layout.audio_list_row_audio23802);
            this.setListAdapter(listAdapter);
         } else {
            // The adapter set here is always a PlaylistAdapter, so the cast holds for adapters
            // made by this method.
            PlaylistAdapter listAdapter = (PlaylistAdapter) this.getListAdapter();
            if (listAdapter != null) {
               listAdapter.setPlaylist(playlist);
            }
         }
         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            // Defaults of 0 and 0 put the first row at the top when no position has been saved
            // yet.
            int index = prefs.getInt("listIndex", 0);
            int top = prefs.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, top);
         }
         // All three must be present. If the service has not connected yet, the flag stays set, so
         // a later call can still autostart.
         if (this.initialSyncPending 
               && this.playlist != null
               && this.audioService != null) {
            boolean audioServicePlaylistIsPlaylist =
               this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Autostart happens when the service is stopped, or when it is active while holding
            // a different playlist. An active service that already holds this playlist is left
            // alone.
            if (this.audioService.isStopped() 
                  || (this.audioService.isActive() 
                     && !audioServicePlaylistIsPlaylist)) {
               // Playback always starts from track 0 here, not from any saved currentTrack.
               playTrack(0);
            }
            // Cleared only inside this branch, so the autostart check runs at most once per
            // pending sync.
            this.initialSyncPending = false;
         }
      }
   }
   

   /**
    * Only SHUFFLE shows the "on" icon; SEQUENTIAL and any other value show "off". A layout without
    * the indicator makes the call do nothing.
    */
   private void updateShuffleIndicator(PlaylistMode playlistMode) {
      ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         switch (playlistMode) {
            case SEQUENTIAL:
               indicator.setImageDrawable(getResources().
                     getDrawable(R.drawable.ic_indicator_shuffle_off));
               break;             
            case SHUFFLE:
               indicator.setImageDrawable(getResources().
                     getDrawable(R.drawable.ic_indicator_shuffle_on));
               break;
            default:
               indicator.setImageDrawable(getResources().
                     getDrawable(R.drawable.ic_indicator_shuffle_off));
               break;
         }
      }
   }
   
   
   /**
    * Applies the mode first to the activity's playlist, shuffling it for SHUFFLE, then to the
    * service's playlist, then updates the indicator, stores the mode and shows the toast.
    * Switching to SEQUENTIAL only changes the mode flag and does not reorder either list.
    */
   private void setPlaylistMode(PlaylistMode playlistMode, String msg) {
      if (this.playlist != null) {
         this.playlist.setPlaylistMode(playlistMode);
         if (playlistMode == PlaylistMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }
      Playlist serviceList;
      if (this.audioService != null) {
         serviceList = this.audioService.getPlaylist();
      } else {
         serviceList = null;
      }
      boolean playlistIsPlaylist = false;
      if (serviceList != null) {
         serviceList.setPlaylistMode(playlistMode);
         if (playlistMode == PlaylistMode.SHUFFLE) {
            if (this.playlist != null) {
               // Compared after this.playlist has already been shuffled above.
               playlistIsPlaylist = serviceList.hasSameTracks(this.playlist);
            }
            if (!playlistIsPlaylist) {
               // Reshuffle the service's list unless it matches this one.
               serviceList.shuffle();
            }
         }
      }
      this.updateShuffleIndicator(playlistMode);
      SharedPreferences prefs = this.getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity",
            Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            // Stored by enum name. getPlaylistMode reads it back with valueOf, which throws
            // IllegalArgumentException for a name that no longer matches a constant.
            ed.putString("PLAYLIST_MODE", playlistMode.name());
            // commit writes synchronously, so a getPlaylistMode call right after, such as from
            // onPrepareOptionsMenu, already sees the new mode.
            ed.commit();
         }
      }
      if (msg != null && msg.length() > 0) {
         this.showToast(msg);
      }
   }
   
   private void updateRepeatIndicator(RepeatMode repeatMode) {
      ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (indicator != null) {
         switch (repeatMode) {
            case OFF:
               indicator.setImageDrawable(getResources().
                     getDrawable(R.drawable.ic_indicator_repeat_off));
               break;             
            case ONE_TRACK:
               indicator.setImageDrawable(getResources().
                     getDrawable(R.drawable.ic_indicator_repeat_one));
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(getResources().
                     getDrawable(R.drawable.ic_indicator_repeat_all));
               break;
            default:
               indicator.setImageDrawable(getResources().
                     getDrawable(R.drawable.ic_indicator_repeat_off));
               break;
         }
      }
   }
   
   /**
    * Pushes the mode to the service and to the playlist, each only when present, then updates the
    * indicator, stores the mode name and shows the optional message. Unlike shuffle, nothing is
    * reordered.
    */
   private void setRepeatMode(RepeatMode repeatMode, String msg) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }
      if (this.playlist != null) {
         this.playlist.setRepeatMode(repeatMode);
      }
      this.updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = this.getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity",
            Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("REPEAT_MODE", repeatMode.name());
            ed.commit();
         }
      }
      if (msg != null && msg.length() > 0) {
         this.showToast(msg);
      }
   }
   
   /**
    * Null or empty text is ignored. Otherwise the single shared toast is created on first use and
    * its text replaced before each show.
    */
   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
         }
      }
   }

   /**
    * Pause shows only when the service is playing and holds this activity's playlist; in every
    * other case play shows. For example, with the service playing another playlist, isPlaying is
    * true but isPlayingPlaylist is false, so play stays visible.
    */
   void updatePlayPauseButtons(boolean isPlaying) {
      boolean isPlayingPlaylist = isPlaying && this.isPlayingPlaylist();
      if (this.playButton == null) {
         this.playButton = (ImageButton)findViewById(R.id.play);
      }
      if (this.playButton != null) {
         if (isPlayingPlaylist) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }
      
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         if (isPlayingPlaylist) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   // Checks whether the cache service has a stored file for the given track.
   boolean isCached(String uri) {
      // False while the cache service is unbound or the uri is null or empty, even if the file
      // exists on disk; the path comes from the service's mapping of the uri.
      return this.cacheService != null && uri != null && uri.length() > 0
            && new File(this.cacheService.getPath(uri)).exists();
   }

   /**
    * Marks the index as current, reads the item through the list adapter, so updatePlaylistAdapter
    * must have set one first, then hands the playlist to the service, turns off continue-playing
    * and starts the service's play action with TRACK_INDEX. If the service is not bound yet it is
    * bound with the same Intent; otherwise the seek bar is refreshed now.
    */
   void playTrack(int selectedIndex) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(selectedIndex);
      }
      AudioItem item = (AudioItem)getListAdapter().getItem(selectedIndex);
      if (item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.updatePlaylist();
         this.audioService.setContinuePlaying(false);
         Intent i = new Intent(this.audioService.getPlayAction(),
            null, Audio23802.this, this.audioService.getClass());
         i.putExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX", selectedIndex);
         this.startService(i);
         // Clearing the cached view makes the next updateSeekBar call setTrackTitle from the
         // service's now-playing text, since it only does so while trackTitleView is null.
         this.trackTitleView = null;
         if (!this.serviceBound) {
            this.serviceBindRequested = true; 
            this.bindService(i, this.audioConnection,
                  BIND_AUTO_CREATE);
         } else {
            this.updateSeekBar();
         }
      }
   }

   // Hands the given playlist to the audio service, keeping the service's current track selected.
   void syncServicePlaylist(Playlist newPlaylist) {
      // When the service holds a different playlist object that is not the same playlist as
      // newPlaylist, it is left alone. When it holds the same playlist, its current track is
      // located in newPlaylist: the service list's index is kept if it still points at the
      // service's current item, otherwise the item is looked up by indexOf, then by uri. For
      // example, if the service list says index 3 but the playing item sits at 5 in newPlaylist,
      // indexOf gives 5 and that index becomes current.
      if (this.audioService != null && newPlaylist != null) {
         Playlist serviceList = this.audioService.getPlaylist();
         if (serviceList != null) {
            Playlist.ensureInitialized();
            if (!serviceList.equals(this.playlist)) {
               if (!serviceList.isSamePlaylist(newPlaylist)) {
                  // A service busy with another playlist keeps it, and newPlaylist is not handed
                  // over.
                  return;
               }
               int latestTrack = serviceList.getCurrentIndex();
               if (latestTrack == -1 
                     || !AudioItem.isSameTrack(serviceList.getItem(latestTrack), 
                           this.audioService.getCurrentItem())) {
                  AudioItem item = this.audioService.getCurrentItem();
                  if (item != null) {
                     latestTrack = newPlaylist.indexOf(item);
                     if (latestTrack == -1) {
                        latestTrack = newPlaylist.indexOfUri(item.getUri());
                     }
                  } else {
                     latestTrack = -1;
                  }
               }
               // An index of -1, or one outside newPlaylist, leaves newPlaylist's current index
               // unchanged.
               if (newPlaylist.isValidIndex(latestTrack)) {
                  newPlaylist.setCurrentIndex(latestTrack);
               }
            }
            // The playback state is copied even when the index search is skipped because the
            // service already holds this.playlist.
            newPlaylist.setState(this.audioService.getState());
         }
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.updatePlaylist();
      }
   }

   /**
    * Looks the view up lazily and skips the update when the layout has no total-time view.
    */
   private void setTotalTime(String totalTime) {
      if (this.timeTotalView == null) {
         this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
      }
      if (this.timeTotalView != null) {
         this.timeTotalView.setText(totalTime);
      }
   }

   /**
    * Maps the three RingtoneManager types to display strings used inside error toasts; any other
    * value throws IllegalArgumentException, so callers must pass only those constants.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      String name;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_ALARM:
            name = this.getString(R.string.alarm_sound);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            name = this.getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_RINGTONE:
            name = this.getString(R.string.ringtone);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return name;
   }

   void setCurrentTime(String currentTime) {
      if (this.timeCurrentView == null) {
         this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      }
      if (this.timeCurrentView != null) {
         this.timeCurrentView.setText(currentTime);
      }
   }

   /**
    * Also records the text in statusText so onSaveInstanceState keeps it and onCreate can show it
    * again after recreation.
    */
   final void setTrackTitle(String title) {
      this.statusText = title;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }
      if (this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }
   }

   /**
    * Builds a playlist that carries only the folder, modes and owner, with no tracks, hands it to
    * the playlist manager, then starts EXPAND with the resource ids of the four track arrays and
    * asks for a save afterwards. The spinner stays up until hideProgressIndicator runs. If the
    * builder returns null, a toast is shown and the adapter is rebound to the existing playlist.
    */
   final void expandPlaylist() {
      Intent i = new Intent("fr.evdaro.sourateyassen.Audio23802.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio23802_PlaylistManager.class);
      PlaylistBuilder builder = new PlaylistBuilder(this);
      Playlist currentPlaylist = builder
            .setFolder("Audio23802/playlist_233633_62321_23802")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwnerClassName(this.getClass().getName())
            .build();
      if (currentPlaylist != null) {
         // The playlist travels through this static setter, not through the Intent, which carries
         // only resource ids and the file name, so it must be set before startService.
         Audio23802_PlaylistManager.setCurrentPlaylist(currentPlaylist);
         i.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILES_RES_ID", 
               R.array.Audio23802_track_files);
         i.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TITLES_RES_ID", 
               R.array.Audio23802_track_titles);
         i.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
               R.array.Audio23802_track_descriptions);
         i.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
               R.array.Audio23802_track_types);
         i.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
         i.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         startService(i);
         this.showProgressIndicator();
      } else {
         Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
            .show();
         this.updatePlaylistAdapter(getListView());
      }
   }
   
   final RepeatMode getRepeatMode() {
      // SharedPreferences.getString returns the OFF default when nothing is stored, so the
      // fallbacks below only apply if getSharedPreferences yields null; in that case the playlist,
      // then the service, then OFF are tried.
      RepeatMode repeatMode = null;
      SharedPreferences prefs = this.getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity",
            Context.MODE_PRIVATE);
      if (prefs != null) {
         String repeatModeName = prefs.getString("REPEAT_MODE",
               RepeatMode.OFF.name());
         repeatMode = RepeatMode.valueOf(repeatModeName);
      }
      if (repeatMode == null) {
         if (this.playlist != null) {
            repeatMode = this.playlist.getRepeatMode();
         } else if (this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = RepeatMode.OFF;
         }
      }
      return repeatMode;
   }
   
   final PlaylistMode getPlaylistMode() {
      // Same lookup as getRepeatMode: the stored name defaults to SEQUENTIAL, and the fallbacks
      // through playlist, service and SEQUENTIAL apply only without a preferences object. valueOf
      // throws on a stored name that matches no constant.
      PlaylistMode playlistMode = null;
      SharedPreferences prefs = this.getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity",
            Context.MODE_PRIVATE);
      if (prefs != null) {
         String playlistModeName = prefs.getString("PLAYLIST_MODE",
               PlaylistMode.SEQUENTIAL.name());
         playlistMode = PlaylistMode.valueOf(playlistModeName);
      }
      if (playlistMode == null) {
         if (this.playlist != null) {
            playlistMode = this.playlist.getPlaylistMode();
         } else if (this.audioService != null) {
            playlistMode = this.audioService.getPlaylistMode();
         } else {
            playlistMode = PlaylistMode.SEQUENTIAL;
         }
      }
      return playlistMode;
   }

   /**
    * Records the first visible row and the pixel offset of its top so updatePlaylistAdapter can
    * restore the exact scroll. For example, row 12 scrolled up by 30 pixels stores listIndex 12
    * and listTop -30. These go to the activity's own preferences, a separate file from the mode
    * settings.
    */
   private void savePlaylistPosition() {
      int index = getListView().getFirstVisiblePosition();
      View v = getListView().getChildAt(0);
      int top = (v == null) ? 0 : v.getTop();
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putInt("listIndex", index);
            ed.putInt("listTop", top);
            if (this.playlist != null) {
               // The player state and current track index are written only when a playlist exists,
               // so keys from an earlier save stay as they were otherwise.
               ed.putString("playerState", 
                     this.playlist.getState().name());
               ed.putInt("currentTrack", 
                     this.playlist.getCurrentIndex());
            }
            ed.commit();
         }
      }
   }
   
   /**
    * True only when the service is connected, a playlist exists and the service holds the same
    * playlist; the seek bar, the play/pause buttons and prev/next all depend on this test.
    */
   final boolean isPlayingPlaylist() {
      return this.audioService != null
            && this.playlist != null
            && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Besides stopping the blinker, it forces the time view visible so a stop during an off phase
    * does not leave the time hidden. Nothing happens if the view has not been looked up yet.
    */
   void stopTimeBlinking() {
      if (this.blinker != null && this.timeCurrentView != null) {
         this.blinker.stopBlinking();
         this.timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   void startTimeBlinking() {
      if (this.blinker != null) {
         this.blinker.startBlinking();
      }
   }

   /**
    * Zeroes the seek bar and the current-time text; the total time is left as it was.
    */
   void resetSeekBar() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }
      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }
      this.setCurrentTime("0:00");
   }

   void updateModeIndicators() {
      this.updateShuffleIndicator(this.getPlaylistMode());
      this.updateRepeatIndicator(this.getRepeatMode());
   }
   
   /**
    * Defaults to true when no TelephonyManager is available, and returns false only for
    * PHONE_TYPE_NONE.
    */
   private boolean hasTelephony() {
      boolean result = true;
      TelephonyManager manager = (TelephonyManager) 
         this.getSystemService(Context.TELEPHONY_SERVICE);
      if (manager != null) {
         int phoneType = manager.getPhoneType();
         if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
         }
      }
      return result;
   }

   /**
    * Once the service has started, the message is "listening to" plus the now-playing text,
    * skipped when it equals the no_track string, followed by the uri for cacheable items. Without
    * a started service it uses buildTrackTitle on the playlist's current item. If neither yields
    * text, the app name is used. For example, a started service with no title text and a
    * non-cacheable item leaves the message empty, so the app-name fallback applies.
    */
   private Intent createShareIntent() {
      String message = "";
      if (this.audioService != null && this.audioService.hasStarted()) {
         String title = this.audioService.getNowPlayingText();
         if (title != null && title.length() > 0 
               && !title.equals(this.getString(R.string.no_track))) {
            message = this.getString(R.string.listening_to, title);
         }
         AudioItem item = this.audioService.getCurrentItem();
         if (item != null && item.isCacheable()) {
            if (message.length() > 0) {
               message += " ";
            }
            message += item.getUri();
         }
      } else if (this.playlist != null 
            && this.playlist.getCurrentIndex() != -1) {
         AudioItem item = this.playlist.getCurrentItem();
         message = this.buildTrackTitle(item);
      }
      if (message.length() == 0) {
         String app = ActionBarHelper.getAppName(this, this.themeId);
         message = this.getString(R.string.listening_to, app);
      }
      Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
      return shareIntent;
   }
   
   /**
    * If the refresh item exists, the spinner is shown now. Otherwise refreshInProgress records the
    * request so onCreateOptionsMenu shows it once the item exists.
    */
   private void showProgressIndicator() { 
      if (this.refreshMenuItem != null) {
         this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
         this.refreshInProgress = false;
      } else {
         this.refreshInProgress = true;
      }
   }

   /**
    * Also clears any deferred request, so a spinner asked for before the menu existed is not shown
    * later.
    */
   final void hideProgressIndicator() {
      if (this.refreshMenuItem != null) {
         this.refreshMenuItem.setActionView(null);
      }
      this.refreshInProgress = false;
   }

   /**
    * Appends album, artist and year in parentheses after the title, skipping empty parts, then the
    * uri for cacheable items, and wraps the result in the listening_to string. For example, title
    * "T", no album, artist "R" and year "Y" give "T (R, Y)". Without a title, the uri alone, or an
    * empty string, is used. A null item gives an empty title inside the same string.
    */
   private String buildTrackTitle(AudioItem item) {
      String trackTitle = "";
      String title;
      if (item != null) {
         title = item.getTitle();
         if (title != null && title.length() > 0) {
            String album = item.getAlbum();
            String artist = item.getArtist();
            String year = item.getYear();
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
               title += " (";
               if (hasAlbum) {
                  title += album;
                  if (hasArtist) {
                     title += ", " + artist;
                  }
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasArtist) {
                  title += artist;
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasYear) {
                  title += year;
               }
               title += ")";
            }
            if (item.isCacheable()) {
               // The title is non-empty in this branch, so a space always separates it from the
               // uri.
               if (title.length() > 0) {
                  title += " ";
               }
               title += item.getUri();
            }
         } else {
            title = item.getUri();
            if (title == null || title.length() <= 0) {
               title = "";
            } else {
               title = item.getUri();
            }
         }
      } else {
         title = "";
      }
      trackTitle = this.getString(R.string.listening_to, title);
      return trackTitle;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }
   
   @Override
   public void onBackPressed() {
      // The helper runs before the superclass, which may finish the activity.
      ActivityLifecycleHelper.onBackPressed(this);
      super.onBackPressed();
   }
   
   /**
    * Play hands the playlist to the service and starts from the playlist's current index, or 0
    * without a playlist. Pause and stop only send the service's actions. Prev and next go to the
    * service only when it holds this playlist; otherwise they move the list's current index
    * locally and redraw the list. The shuffle box toggles the mode and the repeat box cycles OFF,
    * ONE_TRACK, ALL_TRACKS and back to OFF.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         final int id = v.getId();
         if (id == R.id.play) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.updatePlaylist();
               Intent i = new Intent(this.audioService.getPlayAction(),
                  null, Audio23802.this, this.audioService.getClass());
               int index;
               if (this.playlist != null) {
                  index = this.playlist.getCurrentIndex();
               } else {
                  index = 0;
               }
               i.putExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX", index);
               // Player type is sent as the constant 0, the same value onStart uses when binding.
               i.putExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
               startService(i);
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               Intent i = new Intent(this.audioService.getPauseAction(),
                  null, Audio23802.this, this.audioService.getClass());
               this.startService(i);
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               Intent i = new Intent(this.audioService.getStopAction(),
                  null, Audio23802.this, this.audioService.getClass());
               this.startService(i);
            }
         } else if (id == R.id.prev) {
            if (this.isPlayingPlaylist()) {
               Intent i = new Intent(
                     this.audioService.getPreviousAction(),
                  null, Audio23802.this, this.audioService.getClass());
               this.startService(i);
            } else if (this.playlist != null) {
               // Without the service holding this playlist, only the highlighted row changes and
               // no audio starts.
               this.playlist.moveToPrevious();
               BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
               if (baseAdapter != null) {
                  baseAdapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, 
                     Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (this.isPlayingPlaylist()) {
               Intent i = new Intent(
                     this.audioService.getNextAction(),
                  null, Audio23802.this, this.audioService.getClass());
               this.startService(i);
            } else if (this.playlist != null) {
               this.playlist.moveToNext(AdvanceMode.MANUAL);
               BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
               if (baseAdapter != null) {
                  baseAdapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, 
                     Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle_box) {
            PlaylistMode playlistMode = this.getPlaylistMode();
            if (playlistMode == PlaylistMode.SEQUENTIAL) {
               this.setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
            } else {
               this.setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
            }
         } else if (id == R.id.indicator_repeat_box) {
            RepeatMode repeatMode = this.getRepeatMode(); 
            switch (repeatMode) {
            case OFF:
               this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }
   }
   
   /**
    * Item ids are list positions set in onCreateContextMenu, so listOffset is added to get the
    * playlist index, and the group id picks the action. Groups 16 and 17 pause or stop only when
    * the chosen row is the current track of the playlist the service holds. Group 18 rewinds that
    * track and resets its cache progress, or only resets cache progress for any other row. An
    * unknown group returns the superclass's answer directly.
    */
   @Override
   public boolean onContextItemSelected(android.view.MenuItem item) {
      boolean result;
      
      final int itemId = item.getItemId();
      // An item id of -1 carries no row, so it goes straight to the superclass.
      if (itemId != -1) {
         final int selectedIndex = this.listOffset + itemId;
         int groupId = item.getGroupId();
         switch (groupId) {
            case 1:
               if (this.ringtoneEnabled) {
                  this.setAsRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
               }
               break;
            case 2:
               if (this.notificationEnabled) {
                  this.setAsRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
               }
               break;
            case 3:
               if (this.alarmEnabled) {
                  this.setAsRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
               }
               break;
            case 4:
               if (this.shareEnabled) {
                  Intent shareIntent = null;
                  if (this.playlist != null) {
                     AudioItem trackItem = this.playlist.getItem(selectedIndex);
                     if (trackItem != null) {
                        String message = this.buildTrackTitle(trackItem);
                        if (message.length() == 0) {
                           String app = ActionBarHelper.getAppName(this, this.themeId);
                           message = this.getString(R.string.listening_to, app);
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
                  }
                  if (shareIntent != null) {
                     this.startActivity(shareIntent);
                  }
               }
               break;
            case 6:
               if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(selectedIndex);
                  if (audioItem != null) { 
                     audioItem.getType().isLiveStream();
                     trackInfoItem = audioItem;
                     // showDialog leads to onPrepareDialog for this id, which starts the info task
                     // from trackInfoItem.
                     this.showDialog(DIALOG_GETTING_TRACK_INFO);              
                  }
               }
               break;
            case 11:
               if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(selectedIndex);
                  if (audioItem != null
                        && audioItem.isCacheable()
                        && !audioItem.getType().isLiveStream()) {
                     if (this.cacheService != null) {
                        // The third argument matches the AUTOPLAY extra sent by the Intent path
                        // below when the cache service is not bound.
                        this.cacheService.startDownload(audioItem.getUri(), false, true);
                     } else {
                        // With no bound cache service, the download request goes as an Intent,
                        // which starts the service if needed.
                        Intent intent = new Intent("fr.evdaro.sourateyassen.AudioCache.action.DOWNLOAD", null,
                              this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", audioItem.getUri());
                        intent.putExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", true);
                        this.startService(intent);
                     }
                  }
               }
               break;
            case 12:
               if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(selectedIndex);
                  if (audioItem != null 
                        && audioItem.isCacheable() 
                        && !audioItem.getType().isLiveStream()) {
                     if (this.cacheService != null) {
                        this.cacheService.startDownload(audioItem.getUri(), false, false);
                     } else {
                        Intent intent = new Intent("fr.evdaro.sourateyassen.AudioCache.action.DOWNLOAD", null,
                              this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", audioItem.getUri());
                        intent.putExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", false);
                        this.startService(intent);
                     }
                  }
               }
               break;
            case 13:
               if (this.playlist != null && this.cacheService != null) {
                  AudioItem audioItem = this.playlist.getItem(selectedIndex);
                  if (audioItem != null) {
                     this.cacheService.cancelDownload(audioItem.getUri());
                  }
               }
               break;
            case 14:
               this.playTrack(selectedIndex);
               break;
            case 15:
               this.playTrack(selectedIndex);
               break;
            case 16:
               if (this.audioService != null  
                     && this.playlist != null) {
                  if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(selectedIndex)) {
                     this.audioService.updatePlaylist();
                     this.audioService.setContinuePlaying(false);
                     Intent i = new Intent(this.audioService.getPauseAction(),
                        null, Audio23802.this, this.audioService.getClass());
                     this.startService(i);
                  }
               }
               break;
            case 17:
               if (this.audioService != null 
                     && this.playlist != null) {
                  if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(selectedIndex)) {
                     this.audioService.updatePlaylist();
                     this.audioService.setContinuePlaying(false);
                     Intent i = new Intent(this.audioService.getStopAction(),
                           null, Audio23802.this, this.audioService.getClass());
                     this.startService(i);
                  }
               }
               break;
            case 18:
               if (this.audioService != null
                     && this.playlist != null) {
                  boolean updateList = false;
                  if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) 
                        && this.playlist.isCurrentIndex(selectedIndex)) {
                     this.audioService.updatePlaylist(); 
                     this.audioService.setContinuePlaying(false);
                     // Rewinds the playing track as well as zeroing its stored cache progress.
                     this.audioService.seekTo(0);
                     updateList = true;
                     if (this.cacheService != null) {
                        this.cacheService.setProgress(
                              this.playlist.getItemUri(selectedIndex),
                            0);
                     }
                  } else {
                     // For a row that is not playing, only the cache progress is reset, and the
                     // list is redrawn only if the cache service was there to do it.
                     if (this.cacheService != null) {
                        this.cacheService.setProgress(
                              this.playlist.getItemUri(selectedIndex),
                            0);
                        updateList = true;
                     }
                  }
                  if (updateList) {
                     BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case 19:
               if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(selectedIndex);
                  if (audioItem != null) {
                     if (this.cacheService != null) {
                        // Deletes the cached file for this uri, directly when the service is bound
                        // or through a DELETE Intent otherwise.
                        this.cacheService.deleteAudio(audioItem.getUri());
                     } else {
                        Intent intent = new Intent("fr.evdaro.sourateyassen.AudioCache.action.DELETE", null,
                              this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", audioItem.getUri());
                        this.startService(intent);
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
         }
         result = true;
      } else {
         result = super.onContextItemSelected(item);
      }
      return result;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.audio_list);
      
      ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
         stub.setInflatedId(View.NO_ID);
         View musicControls = stub.inflate();
         if (musicControls == null) {
            stub.setVisibility(View.GONE);
         } else {
            TextView trackTitleView = (TextView) musicControls.findViewById(R.id.track_title);
            if (trackTitleView != null) {
               try {
                  trackTitleView.setTextColor(ColorParser.parseColor("#bebebe"));
               } catch (IllegalArgumentException iae) {
                  // Leave at default color from theme if invalid
               }
            }
         }
      }
      
      if (this.playButton == null) {
         this.playButton = (ImageButton)findViewById(R.id.play);
      }
      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      
      View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }
      View repeatIndicator = findViewById(R.id.indicator_repeat_box);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }
      
      // Resolved only once per instance, so later calls keep the first theme id.
      if (this.themeId == -1) {
         this.themeId = ActionBarHelper.getThemeId(this);
      }
      ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         String theme = "classic";
         boolean displayHomeAsUp = homeAsUpHelper.shouldUseHomeAsUp(this, theme);
         ActionBarHelper.setupActionBar(actionBar, false, displayHomeAsUp);
         ActionBarHelper.applyTheme(this, actionBar, this.themeId);
      }
                      
      final ListView listView = this.getListView();
      // Long presses on rows open the menu built by onCreateContextMenu.
      this.registerForContextMenu(listView);
      
      this.backgroundImage = (ImageView)this.findViewById(
            R.id.background_image);
      if (this.backgroundImage != null) {
         ImageLoader.loadImage(this.backgroundImage, this.getResources(),
               R.drawable.audio23802_background_image);
      }
      
      boolean trackInfoPending = false;
      if (savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState
               .getBoolean("ShowingTrackInfo");
         this.trackInfoItem = (AudioItem) savedInstanceState
               .getParcelable("GettingTrackInfo");
         // A saved item or a showing dialog both count as pending, and either makes the load below
         // pass a max age of 0.
         trackInfoPending = this.trackInfoItem != null || this.showingTrackInfo;
         this.trackInfoTitle = savedInstanceState
               .getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState
               .getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState
               .getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState
               .getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState
               .getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState
               .getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState
               .getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState
               .getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }
         // Restored so that a spinner requested before the menu existed is still shown once the
         // menu is created.
         this.refreshInProgress = savedInstanceState
               .getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState
               .getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState
               .getBoolean("PlaylistIsExpandable");
      }

      this.initialSyncPending = false;
      // Only starts a load when the manager is neither loading nor expanding. An expandable list
      // is requested from the saved file and the list appears when the load broadcast arrives. A
      // fixed list is built here and shown at once.
      if (!Audio23802_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(
               this,
               R.array.Audio23802_track_types,
               R.array.Audio23802_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            
            long fileTimeout;
            if (this.showingTrackInfo || trackInfoPending) {
               fileTimeout = 0;
            } else {
               fileTimeout = FILE_TIMEOUT;
            }
            this.loadPlaylist(fileTimeout);
         } else {
            PlaylistBuilder plistBuilder = new PlaylistBuilder(this);
            this.playlist = plistBuilder
                  .setFolder("Audio23802/playlist_233633_62321_23802")
                  .setTracks(this, R.array.Audio23802_track_files,
                     R.array.Audio23802_track_titles, 
                     R.array.Audio23802_track_descriptions,
                     R.array.Audio23802_track_types)
                  .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                  .setPlaylistMode(this.getPlaylistMode())
                  .setRepeatMode(this.getRepeatMode())
                  .setOwnerClassName(this.getClass().getName())
                  .build();
            // The adapter is set at once for a fixed list; it is called before the service
            // connects, so any autostart must wait for a later call.
            this.updatePlaylistAdapter(listView);
         }
      } else {
         if (savedInstanceState == null) {
            // App just launched
            this.playlistExpandable = Playlist.isExpandable(
                  this,
                  R.array.Audio23802_track_types,
                  R.array.Audio23802_track_files);
            // After recreation these values come from the bundle instead, and the playlist arrives
            // through the manager's broadcast.
            this.needRefreshAction = this.playlistExpandable;
         }
         // An expansion already running shows the spinner, deferred through refreshInProgress if
         // the menu is not built yet.
         if (Audio23802_PlaylistManager.isExpanding(this)) {
            this.showProgressIndicator();
         }
      }
      
      // Volume keys adjust the music stream while this activity is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      ActivityLifecycleHelper.onCreate(this);
      ActivityHelper.init(this);
      
      WindowManager windowManager = (WindowManager)this
            .getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      if (display != null) {
         this.displayRotation = display.getRotation();
      }
   }
   
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v,
         ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      AudioItem item = null;
      int selectedIndex = this.listOffset + info.position;
      if (this.playlist != null && this.playlist.isValidIndex(selectedIndex)) {
         item = this.playlist.getItem(selectedIndex);
         if (item != null) {
            menu.setHeaderTitle(item.getTitle());
            // The track info entry is added only when the row gives an item; the other entries
            // only need a valid index.
            menu.add(6, info.position, 
                  ContextMenu.NONE, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);                  
         }
         
         if (this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, info.position, 
                  ContextMenu.NONE, R.string.audio_context_menu_ringtone);
         }
         if (this.notificationEnabled) {
            menu.add(2, info.position, 
                  ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
         }
         if (this.alarmEnabled) {
            menu.add(3, info.position, 
                  ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
         }
         if (this.shareEnabled) {
            menu.add(4, info.position, ContextMenu.NONE,
               R.string.audio_context_menu_share);
         }
      }
   }
   
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case DIALOG_ABOUT:
            dialog = AboutDialogFactory.createAboutDialog(this);
            break;
         case DIALOG_TRACK_INFO:
            // Kept in a field because onPrepareDialog and onSaveInstanceState read views from it
            // later.
            this.trackInfoView = LayoutInflater.from(this).inflate(
                  R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(this.trackInfoView)
                  .setPositiveButton(android.R.string.ok,
                        new Audio23802_TrackInfoOkListener(this))
                  .setOnCancelListener(new Audio23802_TrackInfoCancelListener(this))
                  .create();
            break;
         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(this.getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the progress dialog goes through this listener, which receives the
            // activity so it can act on the running track-info task.
            pd.setOnCancelListener(new Audio23802_LoadTaskCancelListener(this));
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getSupportMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            ShareActionProvider mShareActionProvider = (ShareActionProvider) shareItem
                  .getActionProvider();
            // Share history is kept in this file name, which the provider uses to rank share
            // targets.
            mShareActionProvider.setShareHistoryFileName("share_history.xml");
            
            Intent shareIntent = this.createShareIntent();
            mShareActionProvider.setShareIntent(shareIntent);
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // The default menu is inflated after the list menu, so its items follow the list items in
      // the menu.
      inflater.inflate(R.menu.default_options_menu, menu);
      if (this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.refreshInProgress) {
            this.showProgressIndicator();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      boolean result = super.onCreateOptionsMenu(menu);
      return result;
   }
   
   @Override
   protected void onDestroy() {
      ActivityLifecycleHelper.onDestroy(this);
      super.onDestroy();
      AudioService service = this.audioService;
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true); 
         this.trackInfoTask = null;
      }
      this.trackInfoItem = null;
      this.audioService = null;
      if (this.backgroundImage != null) {
         this.backgroundImage.setImageDrawable(null);
         this.backgroundImage.setBackgroundDrawable(null);
         this.backgroundImage = null;
      }
   }

   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {
      final int selectedIndex = this.listOffset + position;
      if (selectedIndex >= 0) {
         this.playTrack(selectedIndex);
      }
      super.onListItemClick(l, v, position, id);
   }

   /**
    * Shuffle items run their action but return unhandled, so ActionBarHelper and super see them too.
    * Repeat items count as handled only when a playlist exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Starts as true, so stop, refresh, share and goto_current_track count as handled without a
      // further assignment.
      boolean handled = true;
      final int itemId = item.getItemId();
      switch (itemId) {
         case R.id.stop:
            if (this.audioService != null) {
               Intent i = new Intent(this.audioService
                     .getStopAction(),
                  null, Audio23802.this, this.audioService.getClass());
               this.startService(i);
            }
            break;
         case R.id.refresh:
            // The scroll position is saved first so the list returns to the same place once the
            // expanded playlist is shown.
            this.savePlaylistPosition();
            this.expandPlaylist();
            break;
         case R.id.share:
            Intent shareIntent = this.createShareIntent();
            this.startActivity(shareIntent);
            break;
         case R.id.shuffle_mode_on:
            this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.shuffle_mode_off:
            this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.repeat_mode_off:
            if (this.playlist != null) {
               this.setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               this.setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.goto_current_track:
            if (this.playlist != null) {
               AudioService service = this.audioService;
            }
            Toast.makeText(this, R.string.no_current_track,
               Toast.LENGTH_LONG).show();
            break;
         default:
            handled = false;
            break;
      }
      // Anything not handled by this switch is offered to ActionBarHelper, then to super.
      return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
   }
   
   @Override
   protected void onPause() {
      ActivityLifecycleHelper.onPause(this);
      super.onPause();
      this.savePlaylistPosition();
      this.configChanging = false;
   }
   
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_TRACK_INFO) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleTextView = (TextView) this.trackInfoView
                  .findViewById(R.id.title_text);
            if (titleTextView != null) {
               if (this.trackInfoTitle != null
                     && this.trackInfoTitle.length() > 0) {
                  titleTextView.setText(this.trackInfoTitle);
               } else {
                  titleTextView.setText(this
                        .getString(R.string.track_has_no_title));
               }
            }
            
            View artistHeadingView = this.trackInfoView
                  .findViewById(R.id.artist_heading);
            View artistLineView = this.trackInfoView
                  .findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) this.trackInfoView
                  .findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (artistHeadingView != null) {
                  artistHeadingView.setVisibility(View.VISIBLE);
               }
               if (artistLineView != null) {
                  artistLineView.setVisibility(View.VISIBLE);
               }
               if (artistTextView != null) {
                  artistTextView.setText(this.trackInfoArtist);
                  artistTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeadingView != null) {
                  artistHeadingView.setVisibility(View.GONE);
               }
               if (artistLineView != null) {
                  artistLineView.setVisibility(View.GONE);
               }
               if (artistTextView != null) {
                  artistTextView.setVisibility(View.GONE);
               }
            }

            View albumHeadingView = this.trackInfoView
                  .findViewById(R.id.album_heading);
            View albumLineView = this.trackInfoView
                  .findViewById(R.id.album_line);
            TextView albumTextView = (TextView) this.trackInfoView
                  .findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (albumHeadingView != null) {
                  albumHeadingView.setVisibility(View.VISIBLE);
               }
               if (albumLineView != null) {
                  albumLineView.setVisibility(View.VISIBLE);
               }
               if (albumTextView != null) {
                  albumTextView.setText(this.trackInfoAlbum);
                  albumTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeadingView != null) {
                  albumHeadingView.setVisibility(View.GONE);
               }
               if (albumLineView != null) {
                  albumLineView.setVisibility(View.GONE);
               }
               if (albumTextView != null) {
                  albumTextView.setVisibility(View.GONE);
               }
            }

            View yearHeadingView = this.trackInfoView
                  .findViewById(R.id.year_heading);
            View yearLineView = this.trackInfoView
                  .findViewById(R.id.year_line);
            TextView yearTextView = (TextView) this.trackInfoView
                  .findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (yearHeadingView != null) {
                  yearHeadingView.setVisibility(View.VISIBLE);
               }
               if (yearLineView != null) {
                  yearLineView.setVisibility(View.VISIBLE);
               }
               if (yearTextView != null) {
                  yearTextView.setText(this.trackInfoYear);
                  yearTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeadingView != null) {
                  yearHeadingView.setVisibility(View.GONE);
               }
               if (yearLineView != null) {
                  yearLineView.setVisibility(View.GONE);
               }
               if (yearTextView != null) {
                  yearTextView.setVisibility(View.GONE);
               }
            }
            
            View shoutcastHeadingView = this.trackInfoView
                  .findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = this.trackInfoView
                  .findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) this.trackInfoView
                  .findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null 
                  && this.trackInfoShoutcast.length() > 0) {
               if (shoutcastHeadingView != null) {
                  shoutcastHeadingView.setVisibility(View.VISIBLE);
               }
               if (shoutcastLineView != null) {
                  shoutcastLineView.setVisibility(View.VISIBLE);
               }
               if (shoutcastTextView != null) {
                  shoutcastTextView.setText(this.trackInfoShoutcast);
                  shoutcastTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeadingView != null) {
                  shoutcastHeadingView.setVisibility(View.GONE);
               }
               if (shoutcastLineView != null) {
                  shoutcastLineView.setVisibility(View.GONE);
               }
               if (shoutcastTextView != null) {
                  shoutcastTextView.setVisibility(View.GONE);
               }
            }
            
            View descriptionHeadingView = this.trackInfoView
                  .findViewById(R.id.description_heading);
            View descriptionLineView = this.trackInfoView
                  .findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) this.trackInfoView
                  .findViewById(R.id.description_text);
            if (this.trackInfoDescription != null 
                  && this.trackInfoDescription.length() > 0) {
               if (descriptionHeadingView != null) {
                  descriptionHeadingView.setVisibility(View.VISIBLE);
               }
               if (descriptionLineView != null) {
                  descriptionLineView.setVisibility(View.VISIBLE);
               }
               if (descriptionTextView != null) {
                  descriptionTextView.setText(this.trackInfoDescription);
                  descriptionTextView.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView
                        .findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Posting runs the runnable after the current UI pass, once the description
                     // text just set is in place.
                     scrollView.post(new Audio23802_ScrollToPositionRunnable(this, scrollView));   
                  }
               }
               
            } else {
               if (descriptionHeadingView != null) {
                  descriptionHeadingView.setVisibility(View.GONE);
               }
               if (descriptionLineView != null) {
                  descriptionLineView.setVisibility(View.GONE);
               }
               if (descriptionTextView != null) {
                  descriptionTextView.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == DIALOG_GETTING_TRACK_INFO) {
         // Preparing the progress dialog starts the fetch, so a dialog recreated after rotation
         // restarts it from trackInfoItem.
         AudioItem item = this.trackInfoItem;
         if (item != null) {
            // Live streams are read through Audio23802_StreamMetadataCallback. Asset items are opened through
            // an AssetFileDescriptor. Any other item goes to FileInfoTask by its uri.
            if (item.getType().isLiveStream()) {
               // Kept in the field so a recreated activity can restart the same fetch.
               this.trackInfoItem = item;
               Audio23802_StreamMetadataCallback mc = new Audio23802_StreamMetadataCallback(this, item);
               StreamMetadataTask streamMetadataTask = new StreamMetadataTask(mc);
               this.trackInfoTask = streamMetadataTask;
               streamMetadataTask.execute(item.getUri());
            } else {
               this.trackInfoItem = item;
               Audio23802_TrackInfoCallback callback = new Audio23802_TrackInfoCallback(this, item);
               if (item.isAsset()) {
                  MetadataLoader loader = new MetadataLoader(callback);
                  this.trackInfoTask = loader;
                  try {
                     String filename = item.getUri();
                     // Asset uris are relative to the playlist folder, or to the literal folder
                     // when there is no playlist. For example, folder "F" and uri "t.mp3" give
                     // "F/t.mp3"; an empty folder leaves the uri as it is.
                     String folder = (this.playlist != null) ? this.playlist.getFolder() : "Audio23802/playlist_233633_62321_23802";
                     if (folder != null) {
                        if (!"".equals(folder)) {
                           filename = folder + "/" + filename;
                        }
                     }
                     AssetFileDescriptor afd = 
                        this.getAssets().openFd(filename);
                     loader.execute(afd);
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.trackInfoItem = null;
                     Handler h = this.handler;
                     if (h != null) {
                        h.post(new Audio23802_TrackInfoErrorRunnable(this));
                     }
                  }
               } else {
                  FileInfoTask fileInfoTask = new FileInfoTask(callback);
                  this.trackInfoTask = fileInfoTask;
                  fileInfoTask.execute(item.getUri());
               }
            }
         } else {
            // With no item to fetch, the error runnable is posted the same way.
            Handler h = this.handler;
            if (h != null) {
               h.post(new Audio23802_TrackInfoErrorRunnable(this));
            }
         }
      }
   }
   
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            PlaylistMode playlistMode = this.getPlaylistMode();
            int itemId;
            if (playlistMode == PlaylistMode.SEQUENTIAL) {
               itemId = R.id.shuffle_mode_off;
            } else {
               itemId = R.id.shuffle_mode_on;
            }
            MenuItem item = subMenu.findItem(itemId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         if (repeatMenu != null) {
            RepeatMode repeatMode = this.getRepeatMode();
            int repeatId;
            switch (repeatMode) {
            case OFF:
               repeatId = R.id.repeat_mode_off;
               break;
            case ONE_TRACK:
               repeatId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               repeatId = R.id.repeat_mode_all;
               break;
            default:
               repeatId = R.id.repeat_mode_off;
               break;
            }
            MenuItem item = repeatMenu.findItem(repeatId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      boolean result = super.onPrepareOptionsMenu(menu);
      return result;
   }
   
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         ActivityLifecycleHelper.onRestart();
         PlaylistStatus status = Audio23802_PlaylistManager
               .getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(FILE_TIMEOUT);
         }
      }
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle state) {
      super.onRestoreInstanceState(state);
      // Read here and applied in onResume, after the list has an adapter again.
      listState = state.getParcelable("listState");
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
      // Marks the teardown as a configuration change; onPause resets the flag.
      this.configChanging = true;
      return super.onRetainNonConfigurationInstance();
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      listState = getListView().onSaveInstanceState();
      outState.putParcelable("listState", listState);
      if (this.trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo",
               this.trackInfoItem);
      }
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView
               .findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY(); 
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }
   
   @Override
   protected void onStart() {
      super.onStart();
      ActivityLifecycleHelper.onStart(this);
      ActionBarHelper.applyActionBarTheme(this.getSupportActionBar(), this.themeId);
      this.playerType = PodcastPreferences.getPlayerType(this);
      if (!this.serviceBound && !this.serviceBindRequested) {
         this.serviceBindRequested = true; 
         // Binding with BIND_AUTO_CREATE creates the service if it is not running; the connection
         // object then supplies audioService.
         Intent startService = new Intent("fr.evdaro.sourateyassen.audio.action.START", 
               null, this, AudioService.class);
         startService.putExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", 0);
         this.bindService(startService, this.audioConnection,
               BIND_AUTO_CREATE);
      }
      if (!this.cacheServiceBound) {
         // cacheServiceBound is not set here; the cache connection object is given the activity,
         // and onStop unbinds only when the flag is set.
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
      }
      if (this.audioReceiver == null) {
         IntentFilter filter = new IntentFilter("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED");
         filter.addAction("fr.evdaro.sourateyassen.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED");
         filter.addAction("fr.evdaro.sourateyassen.broadcast.TRACK_CHANGED");
         filter.addAction("fr.evdaro.sourateyassen.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioReceiver = new Audio23802_AudioServiceReceiver(this);
         if (this.audioReceiver != null) {
            this.registerReceiver(this.audioReceiver, filter);
         }
      }
      if (this.ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_SET");
         filter.addAction("fr.evdaro.sourateyassen.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.ringtoneReceiver = new Audio23802_SetRingtoneReceiver(this);
         if (this.ringtoneReceiver != null) {
            this.registerReceiver(this.ringtoneReceiver, filter);
         }
      }
      if (this.playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("fr.evdaro.sourateyassen.Audio23802.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("fr.evdaro.sourateyassen.Audio23802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
         filter.addAction("fr.evdaro.sourateyassen.Audio23802.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
         filter.addAction("fr.evdaro.sourateyassen.Audio23802.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
         filter.addAction("fr.evdaro.sourateyassen.Audio23802.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistReceiver = new Audio23802_PlaylistManagerReceiver(this);
         if (this.playlistReceiver != null) {
            this.registerReceiver(this.playlistReceiver, filter);
         }
      }              
      this.updateSeekBar();
   }
   
   @Override
   protected void onStop() {
      super.onStop();
      
      if (this.playlistExpandable 
            && !Audio23802_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }
      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }
      // Unbinds even when the connection has not arrived yet, because bindService was already
      // called for this connection.
      if (this.serviceBound || this.serviceBindRequested) {
         this.unbindService(this.audioConnection);
         this.serviceBound = false;
         this.serviceBindRequested = false;
      }
      if (this.cacheServiceBound) {
         this.unbindService(this.cacheConnection);
         this.cacheServiceBound = false;
      }
      if (this.audioReceiver != null) {
         this.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }
      if (this.ringtoneReceiver != null) {
         this.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }
      if (this.playlistReceiver != null) {
         this.unregisterReceiver(this.playlistReceiver);  
         this.playlistReceiver = null;
      }
      // Views are looked up again after the next start; a null trackTitleView also lets
      // updateSeekBar take the title from the service.
      this.trackTitleView = null;
      this.seekBar = null; 
      this.hideProgressIndicator();
      ActivityLifecycleHelper.onStop(this);
   }



   final void savePlaylist() {
      // Hands the current playlist to the manager through its static setter before starting SAVE,
      // since the Intent carries only the file name.
      Intent i = new Intent("fr.evdaro.sourateyassen.Audio23802.PlaylistManager.action.SAVE", null, this, 
            Audio23802_PlaylistManager.class);
      i.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Audio23802_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(i);
   }
   
   final void updateSeekBar() {
      // Looks up the seek bar on every call. It is enabled only while the service holds this
      // playlist; then its maximum is the track duration, a position of -1 shows 0:00, and the
      // progress updater is scheduled one second ahead while playing. For example, a position of
      // 65000 ms sets progress 65000 and shows the value TimeFormatter gives. The change listener
      // and play/pause buttons are refreshed each time.
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null
               && this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasStarted()) {
               this.seekBar.setMax(this.audioService.getDuration());
               if (this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }
               int currentTime = this.audioService.getCurrentPosition();
               if (currentTime != -1) {
                  this.seekBar.setProgress(currentTime);
                  this.setCurrentTime(TimeFormatter.format(currentTime));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }
               int totalTime = this.audioService.getDuration();
               if (totalTime != -1) {
                  this.setTotalTime(TimeFormatter.format(totalTime));
               } else {
                  this.setTotalTime("0:00");
               }
               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               this.seekBar.setProgress(0);
            }
            // A new listener is attached on every call, replacing the previous one.
            this.seekBar.setOnSeekBarChangeListener(new Audio23802_SeekBarListener(this));
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }
   }

   @Override
   protected void onUserLeaveHint() {
      AudioService service = this.audioService;
   }
   
}
