/*
 * Queues playlist requests on an IntentService worker: a load reads a PlaylistFile and keeps it
 * only if it is recent enough, an expand rebuilds the shared playlist with string-array resource
 * tracks through a PlaylistBuilder, and a save writes the shared playlist to a file. The static
 * currentPlaylist carries the result from load to expand and save, and out to callers through
 * getCurrentPlaylist. Each step persists a PlaylistStatus under its own preferences file and ends
 * with a broadcast. Cancellation arrives through onStartCommand, which flags the running file or
 * builder while the worker is busy.
 */
package fr.evdaro.sourateyassen;

import static fr.evdaro.sourateyassen.PlaylistStatus.*;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio23808_PlaylistManager
		extends IntentService
{
	/**
	 * Name includes the Audio23808 prefix, keeping this service's single "STATUS" key apart from
	 * the other manager's.
	 */
	private static final String SHARED_PREFERENCES_FILE     = "fr.evdaro.sourateyassen.Audio23808.PlaylistManager";

	/**
	 * Incoming actions, matched by equals in onHandleIntent; unmatched actions are ignored.
	 */
	private static final String INTENT_LOAD_PLAYLIST        = "fr.evdaro.sourateyassen.Audio23808.PlaylistManager.action.LOAD";
	private static final String INTENT_EXPAND_PLAYLIST      = "fr.evdaro.sourateyassen.Audio23808.PlaylistManager.action.EXPAND";
	private static final String INTENT_SAVE_PLAYLIST        = "fr.evdaro.sourateyassen.Audio23808.PlaylistManager.action.SAVE";
	private static final String INTENT_CANCEL_LOAD_EXPAND   = "fr.evdaro.sourateyassen.Audio23808.PlaylistManager.action.CANCEL";

	/**
	 * Outgoing broadcasts, each sent with CATEGORY_DEFAULT.
	 */
	private static final String INTENT_PLAYLIST_LOADED      = "fr.evdaro.sourateyassen.Audio23808.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String INTENT_PLAYLIST_NOT_LOADED  = "fr.evdaro.sourateyassen.Audio23808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_PLAYLIST_EXPANDED    = "fr.evdaro.sourateyassen.Audio23808.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_PLAYLIST_SAVED       = "fr.evdaro.sourateyassen.Audio23808.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String INTENT_PLAYLIST_ERROR       = "fr.evdaro.sourateyassen.Audio23808.PlaylistManager.broadcast.ERROR";

	/**
	 * Same key strings as in Audio23807_PlaylistManager, without a per-service prefix.
	 */
	private static final String EXTRA_FILENAME              = "fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS                = "fr.evdaro.sourateyassen.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID           = "fr.evdaro.sourateyassen.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS     = "fr.evdaro.sourateyassen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID          = "fr.evdaro.sourateyassen.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = "fr.evdaro.sourateyassen.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = "fr.evdaro.sourateyassen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = "fr.evdaro.sourateyassen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = "fr.evdaro.sourateyassen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// One day
	private static final long   DEFAULT_MAX_AGE             = 86400000L;

	/**
	 * Set on the main thread and read on the worker thread, hence volatile; it is never reset, so
	 * it keeps cancelling later loads and expands in this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The latest expand's builder, left in place afterwards, so a cancelled builder also turns a
	 * later load into CANCELLED_LOADING.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Latest status passed to setStatus, read directly by the broadcasts and by onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Latest PlaylistFile used by a load or save; the cancel paths set its cancelReason.
	 */
	private volatile PlaylistFile storage;

	/**
	 * Written by a successful load or expand or by setCurrentPlaylist, and consumed by expand and
	 * save.
	 */
	private static Playlist currentPlaylist;

	public Audio23808_PlaylistManager()
	{
		super("Audio23808_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Gives back a playlist only for a file that opens without cancel or failure and passes the
	 * age test; in every other case null is returned and status names the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist loadedPlaylist = null;
		storage = new PlaylistFile();

		if(storage != null)
		{
			try { long now = System.currentTimeMillis();
				storage.open(this, filename);

				// A failed file sets ERROR_LOADING; a cancelled one leaves status at LOADING and
				// the caller reports the cancel.
				if(!storage.isCancelled() && !storage.isFailed())
				{
					long age = now - storage.timestamp;

					// Zero or negative maxAge accepts any age. For a timestamp 1000 ms before now,
					// maxAge 1000 gives FRESH and maxAge 999 gives STALE; a timestamp later than
					// now gives a negative age and STALE.
					if(maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						loadedPlaylist = storage.read(this);
						setStatus(FRESH);
					}
					else
						setStatus(STALE);
				}
				else if(storage.isFailed())
					setStatus(ERROR_LOADING);
			}

			catch(FileNotFoundException fnfe)
			{
				// Must precede the IOException catch, since FileNotFoundException extends it and a
				// later catch would not compile.
				setStatus(NOT_FOUND);
			}

			catch(IOException ioe)
			{
				ioe.printStackTrace();

				setStatus(ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Falls back to UNKNOWN when the key was never written; an unrecognised stored name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences
				(SHARED_PREFERENCES_FILE,
				 MODE_PRIVATE);

		if((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * On success sets SAVED, broadcasts PLAYLIST_SAVED and returns early; invalid input or a write
	 * IOException leaves saved false or skips the block, reaching ERROR_SAVING and the error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave,
							  String   filename)
	{
		boolean saved = true;

		if((playlistToSave != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(SAVING);

			// While status is SAVING, onDestroy does not flag this storage, so an in-progress
			// write is not cancelled at teardown.
			storage = new PlaylistFile(playlistToSave);

			if(storage != null)
			{ try
				{
					storage.write(this, filename);
					setStatus(SAVED);
				}

				catch(IOException ioe)
				{
					saved = false;
					ioe.printStackTrace();
				}

				if(saved)
				{
					Intent savedIntent = new Intent();
					savedIntent.setAction(INTENT_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(savedIntent);
					return;
				}
			}
		}

		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set before persisting; commit writes synchronously, so status pollers see the
	 * change once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs =
			getSharedPreferences
				(SHARED_PREFERENCES_FILE, MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads status from the field, so setStatus must come first; null filename or playlist ID
	 * leaves that extra out.
	 */
	private void broadcastError(String filename,
							    String playlistId)
	{
		Intent brdIntent = new Intent();
		brdIntent.setAction(INTENT_PLAYLIST_ERROR);
		brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
		brdIntent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
			brdIntent.putExtra(EXTRA_FILENAME, filename);

		if(playlistId != null)
			brdIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(brdIntent);
	}

	// Static service status methods

	static boolean isExpanding(ContextWrapper context)
	{
		// Based on the persisted value, so it answers without a running service and may reflect a
		// previous run.
		return (readStatus(context) == EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == LOADING) || (status == EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == SAVING) || (status == EXPANDING));
	}

	// Overriding IntentService methods

	@Override public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Cancels a pending or running load or expand at teardown, except a PlaylistFile while status
	 * is SAVING.
	 */
	@Override public void onDestroy()
	{
		if((status != SAVING)  && (storage != null)
		&& (storage.isPending() || storage.isRunning()))
			storage.cancelReason = CancelReason.CANCELLED;

		if((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Handled one intent at a time on the worker thread; a null intent is ignored.
	 */
	@Override protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();

			if(INTENT_LOAD_PLAYLIST.equals(action))
			{
				// Loading
			
				setStatus(LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to one day when absent; zero or less disables the age check.
				long maxAge = intent.getLongExtra
					(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

				if((filename != null) && !"".equals(filename))
				{
					Playlist loadedPlaylist
						= loadPlaylist(filename, maxAge);

					// The outcome is reported as cancelled if a cancel came in, the file was
					// cancelled, or an earlier expand was cancelled.
					if(!cancelled
					   && (storage == null || !storage.isCancelled())
					   && (expander == null || !expander.isCancelled()))
					{
						// Remains true whenever loadPlaylist returned null, selecting NOT_LOADED.
						boolean errorLoading = true;

						if(loadedPlaylist != null)
						{
							if(loadedPlaylist != null)
							{
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(INTENT_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before broadcasting so receivers calling
								// getCurrentPlaylist get the loaded playlist.
								currentPlaylist = loadedPlaylist;
								errorLoading = false;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						}
	
						// The NOT_LOADED broadcast carries the status loadPlaylist left, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						if(errorLoading)
						{
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(INTENT_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notLoadedIntent);
						}
					}

					else
					{
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				
				else
				{
					// Null or empty filename: ERROR_LOADING follows the LOADING already persisted
					// above.
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			else if(INTENT_EXPAND_PLAYLIST.equals(action))
			{
				// Expanding
			
				setStatus(EXPANDING);

				String playlistId = null;
				Playlist expandedPlaylist = null;

				if(currentPlaylist != null)
				{
					playlistId = currentPlaylist.getId();

					// Missing extras default to 0; each must be a string-array resource ID or
					// getStringArray throws Resources.NotFoundException.
					int filesResourceId       = intent.getIntExtra    (EXTRA_FILES_RES_ID, 0);
					int titlesResourceId      = intent.getIntExtra    (EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId= intent.getIntExtra    (EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId  = intent.getIntExtra    (EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename           = intent.getStringExtra (EXTRA_FILENAME);
                    // True only with the extra set and a filename other than empty; a null
                    // filename passes, then savePlaylist sends ERROR_SAVING.
                    boolean saveAfterExpanding=(!"".equals(filename)
												&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// An earlier cancel skips building and returns straight away.
					if(cancelled)
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
						return;
					}

					else if(currentPlaylist != null)
					{
						Resources resources = getResources();

						if(resources != null)
						{
							// Assigned before building so onStartCommand can cancel it mid-build.
							expander = new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getFolder());

							if(expander != null)
							{
								String[] files        = resources.getStringArray(filesResourceId);
								String[] titles       = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes   = resources.getStringArray(trackTypesResourceId);
								// Builds on the current tracks, position, state and options, then
								// adds the resource tracks.
								expandedPlaylist      = expander.addTracks(currentPlaylist.getTracks())
																.setPosition(currentPlaylist.getCurrentIndex())
												  				.setState(currentPlaylist.getState())
												  				.setOptions(currentPlaylist.getOptions())
												  				.addResourceTracks(files, titles, descriptions, trackTypes)
																.build();
							}
						}
					}

					// Checked before the result so a cancelled build is never published.
					if((expander != null) && expander.isCancelled())
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}

					else if(expandedPlaylist != null)
					{
						setStatus(EXPANDED);

						if(expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(INTENT_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(expandedIntent);
						}

						// Saves to the expand intent's filename, sending SAVED or ERROR after
						// EXPANDED.
						if(saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
						
					else
					{
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

				else
				{
					// No current playlist to expand; the error broadcast has neither filename nor
					// ID.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if(INTENT_SAVE_PLAYLIST.equals(action))
			{
				// Saving

				setStatus(SAVING);
				// Saves the current playlist as it stands when this intent runs; null input ends
				// as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			
			else if(INTENT_CANCEL_LOAD_EXPAND.equals(action))
			{
				// Cancelling load or expand

				return;
			}
		}
	}

	/**
	 * Runs on the main thread while the worker may be busy, so the volatile flags carry a cancel
	 * to the running job; all intents still go on to the queue.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if((intent != null) && INTENT_CANCEL_LOAD_EXPAND.equals(intent.getAction()))
		{
			cancelled = true;
			
			if(storage != null)
				storage.cancelReason = CancelReason.CANCELLED;

			if(expander != null)
				expander.cancel();
		}

		// The cancel intent is queued too, and onHandleIntent returns on it without effect.
		return super.onStartCommand(intent, flags, startId);
	}
}
