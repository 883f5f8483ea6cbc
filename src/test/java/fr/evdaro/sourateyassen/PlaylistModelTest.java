/*
 * Tests a Playlist built from the Audio23803 resource arrays: its index moves under each repeat
 * mode, shuffling, the parcelling of AudioItem and the rows of PlaylistAdapter. The manager tests
 * call onHandleIntent directly with action intents named after the manager's prefix and extras
 * under a shared extra prefix, then read the status and the last broadcast. A CANCEL sent through
 * onStartCommand beforehand makes the next load or expand end cancelled. The last test walks all
 * nine managers through the same broken-file load and the same cancelled expand.
 */
package fr.evdaro.sourateyassen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist model: building from a screen's arrays, the moves and modes, the adapter rows, and
 * the JSON file through a PlaylistManager's expand, save and load.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {

	/**
	 * Three tracks, the first an asset and the last a live stream.
	 */
	private static final String FOLDER = "Audio23803/playlist_233633_62321_23803";
	/**
	 * Extras share one prefix across every manager, while actions and broadcasts carry the
	 * manager's own prefix, here Audio23801's.
	 */
	private static final String EXTRA = "fr.evdaro.sourateyassen.PlaylistManager.extra.";
	private static final String MANAGER = "fr.evdaro.sourateyassen.Audio23801.PlaylistManager.";

	private final Application app = RuntimeEnvironment.getApplication();

	private Playlist build(String folder) {
		return new PlaylistBuilder(app).setFolder(folder)
				.setTracks(app, R.array.Audio23803_track_files, R.array.Audio23803_track_titles,
						R.array.Audio23803_track_descriptions, R.array.Audio23803_track_types)
				.build();
	}

	@Test
	public void buildsTheTracksOfAScreenAndParcelsThem() {
		Playlist playlist = build(FOLDER);
		assertEquals(3, playlist.size());
		// A freshly built playlist has no current track, shown by index -1.
		assertEquals(-1, playlist.getCurrentIndex());
		AudioItem asset = playlist.getItem(0);
		assertEquals("yassine_1.wav", asset.getUri());
		assertTrue(asset.isAsset() && !asset.isCacheable() && !asset.getType().isLiveStream());
		AudioItem stream = playlist.getItem(2);
		assertTrue(stream.getType().isLiveStream() && stream.isCacheable() && !stream.isShoutcast());
		assertTrue(Playlist.isExpandable(app, R.array.Audio23803_track_types, R.array.Audio23803_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio23801_track_types, R.array.Audio23801_track_files));

		Parcel parcel = Parcel.obtain();
		stream.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertTrue(AudioItem.isSameTrack(copy, stream));
		assertEquals(stream.getTitle(), copy.getTitle());
		assertEquals(PlayerType.STREAM, copy.getType());
		// Two empty items never count as the same track.
		assertFalse(AudioItem.isSameTrack(AudioItem.empty(), AudioItem.empty()));
	}

	@Test
	public void movesThroughTheTracksByRepeatMode() {
		Playlist playlist = build(FOLDER);
		playlist.setCurrentIndex(2);
		// With the default repeat mode neither move wraps: next at the last index and previous at
		// the first both return false and leave the index where it was.
		assertFalse(playlist.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertFalse(playlist.moveToPrevious());
		assertEquals(0, playlist.getCurrentIndex());

		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		// ONE_TRACK keeps the index on an automatic advance, but a manual next still moves, here
		// from 0 to 1.
		assertTrue(playlist.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.moveToNext(AdvanceMode.MANUAL));
		assertTrue(playlist.isCurrentIndex(1));

		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
		assertTrue(playlist.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.moveToPrevious());
		assertEquals(2, playlist.getCurrentIndex());

		// An index outside 0..2 is stored as -1, leaving no current item.
		playlist.setCurrentIndex(3);
		assertEquals(-1, playlist.getCurrentIndex());
		assertEquals(null, playlist.getCurrentItem());
	}

	@Test
	public void shuffleKeepsTheTracksAndSamePlaylistComparesIds() {
		Playlist playlist = build(FOLDER);
		playlist.setCurrentIndex(1);
		AudioItem current = playlist.getCurrentItem();
		playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
		playlist.shuffle();
		// The rows keep their tracks; next follows the shuffled order through every track
		assertSame(current, playlist.getCurrentItem());
		assertEquals("yassine_2.wav", playlist.getItemUri(1));
		// Starting from -1, the loop runs until manual next returns false, and by then the set
		// must hold all three URIs.
		playlist.setCurrentIndex(-1);
		HashSet<String> uris = new HashSet<String>();
		while (playlist.moveToNext(AdvanceMode.MANUAL)) {
			uris.add(playlist.getCurrentItem().getUri());
		}
		assertEquals(3, uris.size());
		playlist.setCurrentIndex(1);
		assertEquals(playlist.getCurrentIndex(), playlist.indexOf(current));
		assertEquals(playlist.getCurrentIndex(), playlist.indexOfUri("yassine_2.wav"));
		assertEquals(-1, playlist.indexOfUri("missing.wav"));

		// Switching back to SEQUENTIAL keeps index 1 and shows the first file at row 0 again.
		playlist.setPlaylistMode(PlaylistMode.SEQUENTIAL);
		assertEquals("yassine_1.wav", playlist.getItemUri(0));
		assertEquals(1, playlist.getCurrentIndex());

		Playlist other = build(FOLDER);
		// Two playlists built the same way match by id and by tracks, yet are not equal objects.
		assertTrue(other.isSamePlaylist(playlist) && other.hasSameTracks(playlist));
		assertFalse(other.equals(playlist));
		// A different folder gives a different playlist.
		assertFalse(build("Audio23806/playlist_233633_62321_23806").isSamePlaylist(playlist));
	}

	@Test
	public void adapterRowsShowTitlesAndMarkTheCurrentTrack() {
		Playlist playlist = build(FOLDER);
		playlist.setCurrentIndex(1);
		PlaylistAdapter adapter = new PlaylistAdapter(app, playlist, R.layout.audio_list_row_audio23803);
		FrameLayout parent = new FrameLayout(app);
		// Row 1 is the current track, so its marker is visible; when the view is reused for row 2,
		// the marker becomes INVISIBLE and the description view GONE.
		View row = adapter.getView(1, null, parent);
		assertEquals("Sourate Yassine, part 2", ((TextView) row.findViewById(R.id.list_row_title)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_row_current).getVisibility());
		row = adapter.getView(2, row, parent);
		assertEquals(View.GONE, row.findViewById(R.id.list_row_description).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.list_row_current).getVisibility());
		assertSame(playlist.getItem(2), adapter.getItem(2));
	}

	// An expand request naming Audio23803's track arrays
	private static Intent withArrays(Intent expand) {
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio23803_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio23803_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio23803_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio23803_track_types);
		return expand;
	}

	private Intent request(String action, String filename) {
		Intent intent = new Intent(MANAGER + "action." + action);
		intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	@Test
	public void managerExpandsSavesAndLoadsTheJsonFile() throws Exception {
		// The current playlist is held statically on the manager class, so what setCurrentPlaylist
		// sets here is what the expand reads, and getCurrentPlaylist afterwards returns the
		// result.
		Audio23801_PlaylistManager manager = Robolectric.buildIntentService(Audio23801_PlaylistManager.class).create().get();
		Audio23801_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(app).setFolder(FOLDER)
				.setRepeatMode(RepeatMode.ALL_TRACKS).build());
		Intent expand = withArrays(request("EXPAND", "model.json"));
		// SAVE_AFTER_EXPANDING makes the expand also write model.json, so the status ends as
		// SAVED, and the repeat mode set before expanding survives.
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		manager.onHandleIntent(expand);
		assertEquals(PlaylistStatus.SAVED, Audio23801_PlaylistManager.getStatus(manager));
		Playlist expanded = Audio23801_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertEquals(RepeatMode.ALL_TRACKS, expanded.getRepeatMode());

		expanded.setPlaylistMode(PlaylistMode.SHUFFLE);
		expanded.shuffle();
		expanded.setCurrentIndex(2);
		expanded.setState(PlaybackState.Paused);
		// Records the shuffled order, so the load can be checked for keeping it, at least at row
		// 0.
		List<String> order = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			order.add(expanded.getItemUri(i));
		}
		manager.onHandleIntent(request("SAVE", "model.json"));
		manager.onHandleIntent(request("LOAD", "model.json"));
		// The file just written loads as FRESH and replaces the current playlist with a new object
		// that keeps the index, state, mode and folder.
		assertEquals(PlaylistStatus.FRESH, Audio23801_PlaylistManager.getStatus(manager));
		Playlist loaded = Audio23801_PlaylistManager.getCurrentPlaylist();
		assertNotSame(expanded, loaded);
		assertTrue(loaded.isSamePlaylist(expanded) && loaded.hasSameTracks(expanded));
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(PlaybackState.Paused, loaded.getState());
		assertEquals(PlaylistMode.SHUFFLE, loaded.getPlaylistMode());
		assertEquals(FOLDER, loaded.getFolder());
		assertEquals(order.get(0), loaded.getItemUri(0));
		assertEquals(PlayerType.STREAM, loaded.getItem(loaded.indexOfUri("http://127.0.0.1:8000/sourate_yassine")).getType());
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", broadcasts.get(broadcasts.size() - 1).getAction());

		// Sleeping 5 ms makes sure the file is older than the 1 ms MAX_AGE_MILLISECS given next,
		// so the load is STALE, broadcasts NOT_LOADED with that status and keeps the current
		// playlist.
		Thread.sleep(5);
		Intent stale = request("LOAD", "model.json");
		stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
		manager.onHandleIntent(stale);
		assertEquals(PlaylistStatus.STALE, Audio23801_PlaylistManager.getStatus(manager));
		broadcasts = shadowOf(app).getBroadcastIntents();
		Intent notLoaded = broadcasts.get(broadcasts.size() - 1);
		assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
		assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertSame(loaded, Audio23801_PlaylistManager.getCurrentPlaylist());

		manager.onHandleIntent(request("LOAD", "missing.json"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio23801_PlaylistManager.getStatus(manager));

		// After a CANCEL, a load that reads a fresh file still leaves the current playlist alone
		manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(request("LOAD", "model.json"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio23801_PlaylistManager.getStatus(manager));
		assertSame(loaded, Audio23801_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void everyManagerReportsABrokenFileAndACancelledExpandOnce() throws Exception {
		FileOutputStream broken = app.openFileOutput("broken.json", 0);
		broken.write("not a playlist".getBytes("UTF-8"));
		broken.close();
		// Managers Audio23801 to Audio23809 are loaded by name, and each must behave the same way.
		for (int n = 1; n <= 9; n++) {
			String prefix = "fr.evdaro.sourateyassen.Audio2380" + n + ".PlaylistManager";
			Class<? extends IntentService> type = Class.forName("fr.evdaro.sourateyassen.Audio2380" + n + "_PlaylistManager")
					.asSubclass(IntentService.class);
			IntentService manager = Robolectric.buildIntentService(type).create().get();
			Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
			// onHandleIntent is protected in IntentService, so reflection makes it callable here.
			handle.setAccessible(true);
			// Each manager keeps its status under STATUS in preferences named by its prefix.
			SharedPreferences status = app.getSharedPreferences(prefix, 0);

			handle.invoke(manager, new Intent(prefix + ".action.LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
			assertEquals(prefix, "ERROR_LOADING", status.getString("STATUS", null));
			List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
			Intent notLoaded = broadcasts.get(broadcasts.size() - 1);
			assertEquals(prefix + ".broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
			assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));

			type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, build(FOLDER));
			manager.onStartCommand(new Intent(prefix + ".action.CANCEL"), 0, 1);
			// Counts the broadcasts before the cancelled expand, which must add exactly one,
			// carrying CANCELLED_EXPANDING.
			int sent = broadcasts.size();
			handle.invoke(manager, withArrays(new Intent(prefix + ".action.EXPAND")));
			assertEquals(prefix, "CANCELLED_EXPANDING", status.getString("STATUS", null));
			broadcasts = shadowOf(app).getBroadcastIntents();
			assertEquals(prefix, sent + 1, broadcasts.size());
			assertEquals("CANCELLED_EXPANDING", broadcasts.get(sent).getStringExtra(EXTRA + "STATUS"));
		}
	}
}
