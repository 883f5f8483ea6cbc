package fr.evdaro.sourateyassen;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.webkit.URLUtil;

import java.io.IOException;

/**
 * Bound and started service that plays the tracks of the playlist the screens hand it, with one
 * MediaPlayer per track. The screens start it with the play, pause, stop, previous and next
 * actions and follow it through the broadcasts their AudioServiceReceivers handle.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Set by the screens; while null, play, previous and next do nothing.
	 */
	private Playlist playlist;
	private AudioItem currentItem;
	// The playlist the current track was started from: screens share track names in their folders
	private Playlist currentPlaylist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * When set, a track starts where the cache saved its position. The screens clear it before
	 * an explicit choice, so that the chosen track starts at its beginning.
	 */
	private boolean continuePlaying;
	/**
	 * True only when the track plays from a network URL, never for an asset or a cached file.
	 */
	private boolean streaming;
	/**
	 * PLAYER_TYPE extra of the last start intent, sent back with each state change.
	 */
	private int playerType;
	/**
	 * Holds the downloaded files and the saved position of each track; null until bound.
	 */
	AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service instanceof ServiceBinder) {
				// Any other binder leaves cacheService null.
				cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Until onServiceConnected runs, cacheService is null: tracks play from their URI, and
		// positions are neither saved nor restored.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		// Positions are not saved here; only pause, stop, a track change and completion update
		// them.
		releasePlayer();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// A start intent without PLAYER_TYPE keeps the previous value.
			playerType = intent.getIntExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", playerType);

			if (getPlayAction().equals(action)) {
				if (playlist != null) {
					// Without TRACK_INDEX, the playlist's current index is played.
					int index = intent.getIntExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX", playlist.getCurrentIndex());
					// No track chosen yet (-1): the play button starts at the first track
					if (index == -1) {
						index = 0;
					}
					// The paused track asked for again is resumed, any other track starts
					if ((state == PlaybackState.Paused) && playlist.isSamePlaylist(currentPlaylist) && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
						// Paused is only reached by pausing a live player, and every release sets
						// another state, so player is not null here.
						player.start();
						setState(PlaybackState.Playing);
					} else {
						playTrack(index);
					}
				}
			} else if (getPauseAction().equals(action)) {
				if (state == PlaybackState.Playing) {
					player.pause();
					// Saved while the state is still Playing: hasStarted holds, and the position
					// is the one just paused at.
					savePosition();
					setState(PlaybackState.Paused);
				}
			} else if (getStopAction().equals(action)) {
				// Saved before the release, because savePosition reads the player; a track still
				// preparing saves nothing.
				savePosition();
				releasePlayer();
				setState(PlaybackState.Stopped);
			} else if (getPreviousAction().equals(action)) {
				if ((playlist != null) && (playlist.moveToPrevious())) {
					playTrack(playlist.getCurrentIndex());
				}
			} else if (getNextAction().equals(action)) {
				if ((playlist != null) && (playlist.moveToNext(AdvanceMode.MANUAL))) {
					playTrack(playlist.getCurrentIndex());
				}
			}
		}

		// A killed service is not restarted by the system; it runs again only on the next start
		// intent.
		return START_NOT_STICKY;
	}

	/**
	 * Makes the track at index the current track and starts preparing it: an asset from the
	 * playlist's folder, else the file the cache holds for it, else its URI (file or stream).
	 */
	private void playTrack(int index) {
		// An out-of-range index leaves the track, the player and the state as they were.
		if (!playlist.isValidIndex(index)) {
			return;
		}
		// The old track's position is saved while its player still exists, before it is released.
		savePosition();
		releasePlayer();

		playlist.setCurrentIndex(index);
		currentItem = playlist.getCurrentItem();
		currentPlaylist = playlist;
		// STATE_CHANGED goes out before the text and track broadcasts, so listeners see the new
		// track as preparing.
		setState(PlaybackState.Preparing);
		Intent intent = new Intent("fr.evdaro.sourateyassen.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("fr.evdaro.sourateyassen.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
		broadcast(new Intent("fr.evdaro.sourateyassen.broadcast.TRACK_CHANGED"));

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			String uri = currentItem.getUri();
			streaming = false;
			if (currentItem.isAsset()) {
				// An asset path is relative to the playlist folder when the folder is set
				String folder = playlist.getFolder();
				AssetFileDescriptor afd = getAssets().openFd(((folder == null) || ("".equals(folder))) ? uri : folder + "/" + uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player no longer needs the descriptor once setDataSource returns.
				afd.close();
			} else if ((cacheService != null) && (cacheService.isDownloaded(uri))) {
				// A downloaded copy is preferred over the URI, so the track plays without the
				// network.
				player.setDataSource(cacheService.getPath(uri));
			} else {
				// A local path or other non-network URI leaves streaming false.
				streaming = URLUtil.isNetworkUrl(uri);
				player.setDataSource(uri);
			}
			// onPrepared or onError follows later; meanwhile the state stays Preparing.
			player.prepareAsync();
		} catch (IOException e) {
			// An IOException from openFd or setDataSource ends the same way as a playback error:
			// player released, state Stopped, error broadcast.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if ((continuePlaying) && (cacheService != null)) {
			int position = cacheService.getItem(currentItem.getUri()).progress;
			// A saved position of 0 starts at the beginning with no seek.
			if (position > 0) {
				mp.seekTo(position);
			}
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * The completed track starts at its beginning next time. The playlist then moves on as its
	 * repeat mode and play order say, or playback stops after its last track.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		releasePlayer();
		if (cacheService != null) {
			// Reset before moving on, so this track starts at its beginning next time.
			cacheService.setProgress(currentItem.getUri(), 0);
		}
		if ((playlist != null) && (playlist.moveToNext(AdvanceMode.AUTOMATIC))) {
			playTrack(playlist.getCurrentIndex());
		} else {
			setState(PlaybackState.Stopped);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		Intent intent = new Intent("fr.evdaro.sourateyassen.broadcast.ERROR");
		intent.putExtra("fr.evdaro.sourateyassen.extra.ERROR_MESSAGE", getString(R.string.error_playing_track));
		broadcast(intent);
		// Handled: no completion follows
		return true;
	}

	// Saves where the current track was left, for a later start with continuePlaying
	private void savePosition() {
		// Nothing is saved before the track is prepared, after it is released, or while the cache
		// is unbound.
		if ((player != null) && (hasStarted()) && (cacheService != null)) {
			cacheService.setProgress(currentItem.getUri(), player.getCurrentPosition());
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// The playlist takes the new state before listeners hear of it.
		updatePlaylist();
		Intent intent = new Intent("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED");
		intent.putExtra("fr.evdaro.sourateyassen.extra.STATE", newState.name());
		intent.putExtra("fr.evdaro.sourateyassen.extra.PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// The receivers' filters ask for the default category
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Brings the playlist in step with the service: it takes the service's playback state, which
	 * its rows show.
	 */
	public void updatePlaylist() {
		if (playlist != null) {
			playlist.setState(state);
		}
	}

	public void setContinuePlaying(boolean continuePlaying) {
		this.continuePlaying = continuePlaying;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	// Preparing, playing or paused
	public boolean isActive() {
		return state != PlaybackState.Stopped;
	}

	// The current track is prepared: its duration and position are known
	public boolean hasStarted() {
		return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
	}

	// The current track is played from a network URI
	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * In milliseconds, -1 when unknown.
	 */
	public int getDuration() {
		// Also -1 while preparing or stopped, when player may be null.
		return hasStarted() ? player.getDuration() : -1;
	}

	/**
	 * In milliseconds, -1 when unknown.
	 */
	public int getCurrentPosition() {
		return hasStarted() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		// A seek before preparation is dropped, and no POSITION_CHANGED is sent.
		if (hasStarted()) {
			player.seekTo(position);
			Intent intent = new Intent("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED");
			intent.putExtra("fr.evdaro.sourateyassen.extra.SEEK_POSITION", position);
			broadcast(intent);
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		// Before any track has been chosen, the no_track text is shown.
		return (currentItem != null) ? currentItem.getTitle() : getString(R.string.no_track);
	}

	public RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	public PlaylistMode getPlaylistMode() {
		return (playlist != null) ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return "fr.evdaro.sourateyassen.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "fr.evdaro.sourateyassen.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "fr.evdaro.sourateyassen.audio.action.STOP";
	}

	public String getPreviousAction() {
		return "fr.evdaro.sourateyassen.audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return "fr.evdaro.sourateyassen.audio.action.NEXT";
	}
}
