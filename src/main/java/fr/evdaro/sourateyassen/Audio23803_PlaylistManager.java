/*
 * Runs playlist load, expand and save requests one queued intent at a time on the IntentService
 * worker thread, and reports each outcome through broadcasts. Each step records a PlaylistStatus
 * in a field and in a private preference file, so other components can poll it through the static
 * readStatus helpers. A LOAD puts the file's playlist into the static currentPlaylist, an EXPAND
 * builds a larger playlist from it plus string-array resources, and a SAVE writes it back, so
 * EXPAND and SAVE rely on an earlier LOAD or setCurrentPlaylist. A CANCEL is caught in
 * onStartCommand on the main thread and flags the running file or builder.
 */
package fr.evdaro.sourateyassen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio23803_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives each service instance and is shared with any caller in the
     * same process; only a successful LOAD or EXPAND, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist = null;

    // controlled concurrency
    private volatile boolean cancelled;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread; status holds the last value given
     * to setStatus and is what every broadcast sends as STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * expander and playlistFile hold the job in progress so a cancel can reach it; each is
     * replaced, never cleared, when a new job starts, so afterwards they still point at the last
     * job.
     */
    private volatile PlaylistBuilder expander;
    private volatile PlaylistFile playlistFile;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio23803_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the status that setStatus committed, returning UNKNOWN while the preference file has
     * no STATUS key; valueOf would throw IllegalArgumentException for a name that is no
     * PlaylistStatus constant, which setStatus cannot store since it writes nextStatus.name().
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs =
                cw.getSharedPreferences("fr.evdaro.sourateyassen.Audio23803.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Judged from the persisted value, so a LOADING or EXPANDING written by a process that died
     * mid-step is still read as busy until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field first, then stores the name with commit(), which writes synchronously, so
     * a readStatus call after this returns sees the new value; callers must set the status before
     * broadcastError because that method copies this.status into the broadcast.
     */
    private void setStatus(PlaylistStatus nextStatus) {
        status = nextStatus;
        SharedPreferences statusPrefs =
                getSharedPreferences("fr.evdaro.sourateyassen.Audio23803.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null) {

            SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
            if(statusPrefsEditor !=null) {
                statusPrefsEditor.putString("STATUS", nextStatus.name());
                statusPrefsEditor.commit();
            }
        }
    }

    /**
     * The name passed to super is used for the worker thread that IntentService creates.
     */
    public Audio23803_PlaylistManager() {
        super("Audio23803_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Flags any unfinished load or expand when the service is torn down; a file held while status
     * is SAVING is left alone so a write in progress is not marked cancelled.
     */
    @Override
    public void onDestroy() {

        // request cancellation
        if(this.status != PlaylistStatus.SAVING &&
                this.playlistFile != null &&
                (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.cancelReason = CancelReason.CANCELLED;
        }
        if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one by one in arrival order, so an EXPAND queued after a LOAD sees
        // the playlist that LOAD stored, if it succeeded.
        if (intent != null) {
            final String action = intent.getAction();
            if ("fr.evdaro.sourateyassen.Audio23803.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Instruction : load playlist
                final String filename =
                        intent.getStringExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 86400000 ms, one day (24 × 60 × 60 ×
                // 1000); a value of 0 or less turns the age check in loadPlaylist off.
                final long maxFileAgeMillisecs =
                        intent.getLongExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                // A missing or empty name fails before any file object is made; with a null name
                // the error broadcast carries no FILENAME extra, with an empty one it carries "".
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxFileAgeMillisecs);
                // Checked after loadPlaylist returns, so a CANCEL that arrived during the read
                // overrides whatever was loaded; cancelled is never cleared on this instance and a
                // builder cancelled in an earlier EXPAND also counts, so later LOADs in the same
                // queue end as CANCELLED_LOADING too.
                if(this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(playlist != null) {
                    if (playlist != null) {
                        final Intent loadedBroadcastIntent = new Intent();
                        loadedBroadcastIntent.setAction("fr.evdaro.sourateyassen.Audio23803.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending so a receiver that calls getCurrentPlaylist on
                        // this broadcast already gets the new playlist; the status stays FRESH as
                        // loadPlaylist set it.
                        currentPlaylist = playlist;
                        loadedBroadcastIntent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedBroadcastIntent);
                    }
                }else {
                    // playlist not loaded: not found, stale, cancelled or read error
                    final Intent notLoadedBroadcastIntent = new Intent();
                    notLoadedBroadcastIntent.setAction("fr.evdaro.sourateyassen.Audio23803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notLoadedBroadcastIntent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedBroadcastIntent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notLoadedBroadcastIntent);
                }
            }
            else if ("fr.evdaro.sourateyassen.Audio23803.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Instruction : expand playlist with the tracks from the resource arrays
                final Playlist basic = currentPlaylist;
                // Without a playlist from an earlier LOAD or setCurrentPlaylist there is nothing
                // to extend, and the error carries neither filename nor playlist id.
                if(basic == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String basicPlaylistId = basic.getId();
                // Each resource ID falls back to 0 when its extra is missing.
                final int fileNamesResId =
                        intent.getIntExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId =
                        intent.getIntExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId =
                        intent.getIntExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId =
                        intent.getIntExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME");
                // Only an empty string turns saving off here; a null filename passes this test,
                // and savePlaylist then rejects it and reports ERROR_SAVING after the EXPANDED
                // broadcast.
                final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(
                                "fr.evdaro.sourateyassen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // single-pass block: break leaves expandedPlaylist null
                Playlist expandedPlaylist = null;
                do {
                    // Every break leaves expandedPlaylist null. The code after the loop then
                    // decides which status to report; a cancel seen here is reported at once.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basic.getId());
                        return;
                    }
                    if (basic == null) {
                        break;
                    }
                    final Resources resources = getResources();
                    if (resources == null) {
                        break;
                    }
                    // Published in the field before building so a CANCEL in onStartCommand or
                    // onDestroy can call cancel() on it while build() runs.
                    this.expander = new PlaylistBuilder(basic.getId(), basic.getFolder());
                    if (this.expander == null) {
                        break;
                    }

                    // The four arrays are looked up by the IDs from the intent and passed to the
                    // builder together in one call.
                    final String[] fileNamesArray = resources.getStringArray(fileNamesResId);
                    final String[] titlesArray = resources.getStringArray(titlesResId);
                    final String[] descriptionsArray =
                            resources.getStringArray(descriptionsResId);
                    final String[] trackTypesArray =
                            resources.getStringArray(trackTypesResId);

                    // Copies the basic playlist's tracks, current index, state and options, then
                    // appends the resource tracks; the id and folder come from the constructor, so
                    // the result keeps the basic playlist's id.
                    expandedPlaylist =
                    this.expander.
                            addTracks(basic.getTracks()).
                            setPosition(basic.getCurrentIndex()).
                            setState(basic.getState()).
                            setOptions(basic.getOptions()).
                            addResourceTracks(fileNamesArray, titlesArray, descriptionsArray, trackTypesArray).
                            build();
                } while(false);

                // A cancelled builder takes precedence over any result, so a playlist finished
                // just as the cancel landed is dropped and currentPlaylist keeps the basic one.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basicPlaylistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent expandedBroadcastIntent = new Intent();
                            expandedBroadcastIntent.setAction("fr.evdaro.sourateyassen.Audio23803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedBroadcastIntent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(expandedBroadcastIntent);
                        }
                        // Saving comes after the EXPANDED broadcast and the currentPlaylist
                        // update, so a failed save reports ERROR_SAVING while the expanded
                        // playlist stays current.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // no expanded playlist was built
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basicPlaylistId);
                    }
                }
            }
            else if ("fr.evdaro.sourateyassen.Audio23803.PlaylistManager.action.SAVE".equals(action)) {
                // Status passes through SAVING even when savePlaylist then rejects a null playlist
                // or name and ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Instruction : save current playlist
                savePlaylist(currentPlaylist, intent.getStringExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME"));
            }
            else if ("fr.evdaro.sourateyassen.Audio23803.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Opens the named file, checks its age and reads it only when fresh, returning null on every
     * other path with the reason left in status; a cancel seen inside open() returns null with
     * status still LOADING, which the caller turns into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxFileAgeMillisecs) {

        Playlist playlist = null;
        // Instruction : load playlist
        this.playlistFile = new PlaylistFile();

        if(this.playlistFile == null) {
            return playlist;
        }

        try {
            // Taken before open() so the time spent opening is not counted in the file's age.
            final long now = System.currentTimeMillis();
            this.playlistFile.open(this, filename);
            if(this.playlistFile.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if(this.playlistFile.isCancelled()|| this.playlistFile.isFailed()) {
                return playlist;
            }
            // With the default limit of 86400000 ms, a file stamped 90000000 ms before now is
            // stale (90000000 > 86400000), one stamped 3600000 ms before now is read, and a
            // timestamp later than now gives a negative age that also counts as stale.
            final long ageInMillisecs = now - this.playlistFile.timestamp;
            if (maxFileAgeMillisecs > 0 &&
                    (ageInMillisecs < 0 || ageInMillisecs > maxFileAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                // FRESH is set only after read returns; if read throws, the catches below set
                // NOT_FOUND or ERROR_LOADING instead.
                playlist = this.playlistFile.read(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so this narrower catch has to stay first
            // for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes the playlist under the given name and broadcasts PLAYLIST_SAVED with that name,
     * returning early on success; every other path falls through to the single error report at the
     * end, and the file object is kept in playlistFile while status is SAVING so onDestroy leaves
     * it alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new PlaylistFile(playlist);

            if(this.playlistFile == null) {
                return;
            }

            try {
                this.playlistFile.write(this, filename);
                // SAVED is set only once write has returned without throwing.
                setStatus(PlaylistStatus.SAVED);
                final Intent savedBroadcastIntent = new Intent();
                savedBroadcastIntent.setAction("fr.evdaro.sourateyassen.Audio23803.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedBroadcastIntent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(savedBroadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // nothing to save, no file name, or write failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends an ERROR broadcast whose STATUS extra is the status in effect now, adding FILENAME and
     * PLAYLIST_ID only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent playlistErrorBroadcast = new Intent();
        playlistErrorBroadcast.setAction("fr.evdaro.sourateyassen.Audio23803.PlaylistManager.broadcast.ERROR");
        playlistErrorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorBroadcast.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null) {
            playlistErrorBroadcast.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            playlistErrorBroadcast.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(playlistErrorBroadcast);
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so a CANCEL
     * reaches the running job at once instead of waiting its turn; the flags set here stay on this
     * instance, and onHandleIntent does nothing for CANCEL when its turn comes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && "fr.evdaro.sourateyassen.Audio23803.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if(this.playlistFile != null) {
                this.playlistFile.cancelReason = CancelReason.CANCELLED;
            }
            if(this.expander != null) {
                this.expander.cancel();
            }
            // The service stops itself once its queue, this CANCEL included, is handled.
        }
        // The CANCEL is still passed on and queued like every other intent.
        return super.onStartCommand(intent, flags, startId);
    }
}
