/*
 * An IntentService that loads a playlist from a file, expands it with string arrays taken from app
 * resources, and saves it back, handling one request at a time on its worker thread. Each step
 * records its progress as a PlaylistStatus, both in a field and in a private SharedPreferences
 * entry, so that the static readStatus helpers can report it without a service instance. Results
 * go out as broadcasts carrying a filename, playlist ID or status name. The playlist itself is
 * kept in a static field: LOAD and EXPAND set it, and EXPAND and SAVE read it, so those two need
 * an earlier LOAD or setCurrentPlaylist call. CANCEL is acted on in onStartCommand, where it
 * raises a flag and cancels whatever store or builder is in use.
 */
package fr.evdaro.sourateyassen;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio23809_PlaylistManager extends IntentService {

    // Current playlist only in memory to avoid
    // passing an entire playlist inside a Parcelable _Intent_'s extra.
    private static Playlist currentPlaylist;

    /**
     * Written by setStatus on the worker thread and read by main-thread callbacks such as
     * onDestroy, hence volatile. Broadcasts also send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file handler of the latest load or save, replaced by each one. onStartCommand and
     * onDestroy set its cancelReason from the main thread while the worker may be using it.
     */
    private volatile PlaylistFile playlistStore;
    /**
     * The builder of the latest EXPAND. It stays set after that request ends, so its cancelled
     * state still counts in later LOAD checks.
     */
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Set only by CANCEL in onStartCommand and not reset anywhere in this class. For the rest of
     * this instance, each LOAD then reports itself cancelled and each EXPAND stops before
     * building.
     */
    private volatile boolean cancelled;

    public Audio23809_PlaylistManager() {
        super("Audio23809_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component that has a
     * context, even when no service instance is alive.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Null until a LOAD succeeds or setCurrentPlaylist is called. Both EXPAND and SAVE treat null
     * as an error.
     */
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Missing preferences or a missing key both give UNKNOWN. valueOf throws if the stored text is
     * not a constant name, but setStatus only ever stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                ctx.getSharedPreferences("fr.evdaro.sourateyassen.Audio23809.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String statusStr = prefs.
                        getString("STATUS",
                                PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusStr);
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A running store gets a cancel reason only when no save is under way, so a write is allowed
     * to finish. A pending or running builder is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.cancelReason = CancelReason.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and the status is left as it was.
        if(intent != null)
        {
            final String action = intent.getAction();
            if("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.action.LOAD".equals(action))
            {
                // Set first so that isLoadingOrExpanding returns true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME");
                // Passed to loadPlaylist as the staleness threshold. A value of zero or less turns
                // the age check off there.
                final long plFileMaxAge =
                        intent.getLongExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                // A missing or empty filename skips the file entirely and goes straight to
                // ERROR_LOADING.
                if (playlistFilename != null &&
                        !"".equals(playlistFilename))
                {
                    final Playlist playlist = loadPlaylist(playlistFilename, plFileMaxAge);
                    // Since && binds tighter than ||, this is true if the flag is set, or if
                    // either the store or a builder left by an earlier EXPAND reports itself
                    // cancelled.
                    final boolean loadingCancelled =
                            cancelled ||
                            playlistStore != null &&
                            playlistStore.isCancelled() ||
                            playlistExpander != null &&
                            playlistExpander.isCancelled();

                    if (!loadingCancelled) {
                        // there is a playlist and no error when loading
                        if (playlist != null) {
                            // playlist was actually loaded
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // this way playlist is not passed through Intents,
                                // but just saved in memory
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", playlistFilename);
                                sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // A null playlist here means the status is STALE, NOT_FOUND or
                            // ERROR_LOADING, or read returned nothing. The status extra
                            // tells receivers which of these happened.
                            final Intent broadcast = new Intent();
                            broadcast.setAction("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // The cancelled case goes out as an ERROR broadcast whose status extra
                        // reads CANCELLED_LOADING, with the filename attached.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // didn't even have time to estimate playlist ID
                    broadcastError(playlistFilename, null);
                }
            }
            else if("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.action.EXPAND".equals(action))
            {
                // Set before the input check, so a missing playlist still leaves EXPANDING briefly
                // in preferences.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist inputPlaylist = getCurrentPlaylist();

                if (inputPlaylist != null) {
                    Playlist expandedPlaylist = null;

                    // keep here instead of passing
                    // entire playlist within parcelable extra
                    final String inputPlaylistId = inputPlaylist.getId();

                    boolean savePlaylistAfterExpanding = false;

                    // Each ID defaults to 0, which names no resource, and getStringArray throws
                    // Resources.NotFoundException for it. Callers therefore have to supply all
                    // four IDs.
                    final int filesResId =
                            intent.getIntExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILES_RES_ID", 0);

                    final int titlesResId =
                            intent.getIntExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TITLES_RES_ID", 0);

                    final int descriptionsResId =
                            intent.getIntExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    final int trackTypesResId =
                            intent.getIntExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String outputFilename =
                            intent.getStringExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME");

                    // A null filename also passes this test because "".equals(null) is false. If
                    // the flag is true, savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(outputFilename)) {
                        savePlaylistAfterExpanding =
                                intent.getBooleanExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Checked before any resources are read, so a CANCEL that came in earlier
                    // stops this request without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.getId());
                        return;
                    }
                    else if (inputPlaylist != null) {
                        Resources resources =
                                getResources();
                        if (resources != null) {
                            // The builder is seeded with the input's ID and folder. The chain then
                            // copies the current tracks, index, state and options before passing
                            // in the four resource arrays, and build returns the expanded
                            // playlist.
                            playlistExpander =
                                    new PlaylistBuilder(
                                            inputPlaylist.getId(),
                                            inputPlaylist.getFolder());
                            if (playlistExpander != null) {

                                final String[] filenames =
                                        resources.getStringArray(filesResId);

                                final String[] titles =
                                        resources.getStringArray(titlesResId);

                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);

                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                expandedPlaylist =
                                        playlistExpander.
                                                addTracks(inputPlaylist.getTracks()).
                                                setPosition(inputPlaylist.getCurrentIndex()).
                                                setState(inputPlaylist.getState()).
                                                setOptions(inputPlaylist.getOptions()).
                                                addResourceTracks(
                                                    filenames,
                                                    titles,
                                                    descriptions,
                                                    trackTypes).
                                                build();
                            }
                        }
                    }

                    // A cancellation that lands during build wins even if build returned a
                    // playlist. In that case the static playlist is left as the input.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before sendBroadcast, so receivers that call
                                // getCurrentPlaylist get the expanded playlist.
                                setCurrentPlaylist(expandedPlaylist);
                                broadcast.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                                sendBroadcast(broadcast);
                            }

                            // The save runs after the EXPANDED broadcast, moving the status on to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            if (savePlaylistAfterExpanding) {
                                savePlaylist(expandedPlaylist, outputFilename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, inputPlaylistId);
                        }
                    }
                }
                else {
                    // With no in-memory playlist there is neither a filename nor an ID to report,
                    // so both extras are left out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is held in memory. A null playlist or filename ends in
                // ERROR_SAVING inside savePlaylist.
                Playlist playlist = getCurrentPlaylist();
                final String outputFilename = intent.getStringExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, outputFilename);
            }
            else if ("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.action.CANCEL".equals(action)) {
                // done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if ("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.cancelReason = CancelReason.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a fresh store for each load and returns null unless the file opens, is neither
     * cancelled nor failed, and passes the age check. The time is taken before open, so the age is
     * measured against the moment the load began.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long plFileOldThres) {
        Playlist playlist = null;
        playlistStore = new PlaylistFile();

        if(playlistStore != null) {
            try {
                final long currTime = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    final long timeDiff = currTime - playlistStore.timestamp;
                    // A threshold of zero or less turns the age check off. A timestamp in the
                    // future, giving a negative difference, also counts as stale. For example,
                    // with the default 86400000 ms (one day), a file saved 25 hours ago is STALE:
                    // read is not called and null is returned.
                    if (plFileOldThres > 0 && (timeDiff < 0 || timeDiff > plFileOldThres)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise it reports ERROR_SAVING with
     * whatever filename it was given, possibly none.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because the EXPAND path arrives with EXPANDED as the status. Having
            // SAVING in the field keeps onDestroy from cancelling this write.
            setStatus(PlaylistStatus.SAVING);

            // Replaces any store left from a load, so main-thread cancellation now targets this
            // writer.
            playlistStore = new PlaylistFile(playlist);

            if (playlistStore != null) {
                try {
                    playlistStore.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcast = new Intent();
                    broadcast.setAction("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The failure goes out as an ERROR broadcast with status ERROR_SAVING and the
                    // target filename. No PLAYLIST_SAVED broadcast is sent.
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and then the preference. commit writes synchronously, so a readStatus call
     * made right after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences prefs =
                getSharedPreferences("fr.evdaro.sourateyassen.Audio23809.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR action with the current status name. The filename and ID extras are added
     * only when non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("fr.evdaro.sourateyassen.Audio23809.PlaylistManager.broadcast.ERROR");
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
}
