/*
 * Handles LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread and
 * reports the outcomes as broadcasts. The working playlist is a static field. LOAD replaces it
 * with a file's contents, EXPAND replaces it with a copy extended by tracks from string-array
 * resources and may save that copy, and SAVE writes it out. Each status change is also persisted
 * in private SharedPreferences for the static query helpers. CANCEL is acted on in onStartCommand
 * on the main thread, so it can flag work that is already running.
 */
package fr.evdaro.sourateyassen;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio23801_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by CANCEL and never cleared, so every later LOAD handled by this instance reports
	 * cancellation, and so does every later EXPAND that has a current playlist.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in a field so CANCEL or onDestroy can set its cancel reason while it is in use.
	 */
	private volatile PlaylistFile store;
	private volatile PlaylistBuilder expander;
	
	/**
	 * Static so the playlist outlives this service, which an IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	public Audio23801_PlaylistManager() {
		super("Audio23801_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Status is set
	 * for every outcome except cancelled, which the caller handles.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		store = new PlaylistFile();
		if (store != null) {
			try {
				long now = System.currentTimeMillis();
				store.open(this, filename);
				// If open is cancelled but not failed, no status is set here; onHandleIntent then
				// sees store.isCancelled() and reports CANCELLED_LOADING.
				if (!store.isCancelled() && !store.isFailed()) {
					// With the default limit of 86400000 ms, a file stamped 90000000 ms ago is
					// STALE and one stamped 3600000 ms ago is read. A timestamp in the future
					// gives a negative age, which is also STALE.
					long age = now - store.timestamp;
					// A non-positive maximum age disables the staleness check
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must precede the IOException catch, since FileNotFoundException is its subclass
				// and the other order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads what setStatus stored, so any component can query it without a running service. It
	 * returns UNKNOWN if nothing is stored, and valueOf throws on a stored name that is not a
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("fr.evdaro.sourateyassen.Audio23801.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Yields ERROR_SAVING and an ERROR broadcast on a null playlist, a null or empty filename, or
	 * an IOException from write. Success yields SAVED and a PLAYLIST_SAVED broadcast with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		store = new PlaylistFile(playlist);
		if (store == null) {
			return;
		}
		try {
			store.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastSaved = new Intent();
			broadcastSaved.setAction("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastSaved.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcastSaved);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so once this returns, getStatus in this process sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("fr.evdaro.sourateyassen.Audio23801.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so callers set the failing status first; a null
	 * filename or id is left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		
		broadcast.setAction("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcast.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work without a running
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the store is left alone so the write can finish. Otherwise a
		// pending or running store gets the CANCELLED reason, and a pending or running expansion
		// is cancelled.
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
			store.cancelReason = CancelReason.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; a value of 0 or less loads the file
				// whatever its age.
				long maxAge = intent.getLongExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
	                // Cancellation wins over a result: a playlist already read is dropped and
	                // CANCELLED_LOADING is sent. expander may still hold a builder from an earlier
	                // EXPAND in this instance, and that builder is consulted too.
	                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
			        		Intent broadcastLoaded = new Intent();
			        		broadcastLoaded.setAction("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.broadcast.PLAYLIST_LOADED");
			        		broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			        		// Replaced before broadcasting so receivers calling getCurrentPlaylist
			        		// see the loaded playlist.
			        		currentPlaylist = playlist;
			        		broadcastLoaded.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", filename);
			        		sendBroadcast(broadcastLoaded);
			        	}
					} else {
						Intent broadcastNotLoaded = new Intent();
						broadcastNotLoaded.setAction("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND,
						// telling receivers why nothing loaded.
						broadcastNotLoaded.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.STATUS", status.name());
		        		broadcastNotLoaded.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", filename);
		        		sendBroadcast(broadcastNotLoaded);
					}
				}
			} else if ("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String currentPlaylistId = null;
				boolean shouldSave = false;
				Playlist expandedPlaylist = null;
	        	if (playlist != null) {
	        		currentPlaylistId = playlist.getId();
	        		int filesResId = intent.getIntExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILES_RES_ID", 0);
	        		int titlesResId = intent.getIntExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TITLES_RES_ID", 0);
	        		int descriptionsResId = intent.getIntExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        		int trackTypesResId = intent.getIntExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        		String filename = intent.getStringExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME");
	        		// A missing (null) filename passes this test; savePlaylist then reports
	        		// ERROR_SAVING.
	        		shouldSave = (!"".equals(filename)) && intent.getBooleanExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
	            	} else if (playlist != null) {
		        		Resources resources = getResources();
		            	if (resources != null) {
		            		// Stored in the field before build runs, so a CANCEL arriving
		            		// meanwhile can reach it.
		            		expander = new PlaylistBuilder(playlist.getId(), playlist.getFolder());
		            		if (expander != null) {
		            			String[] files = resources.getStringArray(filesResId);
				            	String[] titles = resources.getStringArray(titlesResId);
				            	String[] descriptions = resources.getStringArray(descriptionsResId);
				            	String[] trackTypes = resources.getStringArray(trackTypesResId);
				            	// Keeps the old tracks, current index, state and options, then
				            	// appends the resource tracks.
				            	expandedPlaylist = expander.addTracks(playlist.getTracks()).setPosition(playlist.getCurrentIndex()).setState(playlist.getState()).setOptions(playlist.getOptions()).addResourceTracks(files, titles, descriptions, trackTypes).build();
		            		}
			            }
	            	}
		        	// Checked before the result, so a build cancelled midway reports
		        	// CANCELLED_EXPANDING even if it returned a playlist.
		        	if (expander != null && expander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, currentPlaylistId);
		        	} else if (expandedPlaylist != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
		        		if (expandedPlaylist != null) {
			        		Intent broadcastExpanded = new Intent();
			        		broadcastExpanded.setAction("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			        		broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
			        		currentPlaylist = expandedPlaylist;
			        		broadcastExpanded.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
			        		sendBroadcast(broadcastExpanded);
			        	}
		        		// Runs after the EXPANDED broadcast, so the write gets its own
		        		// PLAYLIST_SAVED or ERROR broadcast.
		        		if (shouldSave) {
		        			savePlaylist(expandedPlaylist, filename);
		        		}
		        	} else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, currentPlaylistId);
		        	}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
			} else if ("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist set, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME");
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if ("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before queuing, which lets CANCEL reach work
	 * in progress. The CANCEL intent is still queued and then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("fr.evdaro.sourateyassen.Audio23801.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (store != null) {
					store.cancelReason = CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
