/*
 * Drives the screens Audio23807, Audio23808 and Audio23809 under Robolectric against the
 * AudioService that ScreenHarness binds. It checks the list, the start intents, the options menu,
 * the saved modes, the track info dialog and the player controls. Most tests open all three
 * screens with openAll and repeat the same steps on each, while the restore test uses Audio23809
 * alone. Robolectric only records intents sent with startService, so runServiceIntents hands them
 * to the service itself and lets the main looper run before a screen is checked.
 */
package fr.evdaro.sourateyassen;

import static fr.evdaro.sourateyassen.ScreenHarness.awaitTrackInfo;
import static fr.evdaro.sourateyassen.ScreenHarness.bindServices;
import static fr.evdaro.sourateyassen.ScreenHarness.contextItem;
import static fr.evdaro.sourateyassen.ScreenHarness.idle;
import static fr.evdaro.sourateyassen.ScreenHarness.open;
import static fr.evdaro.sourateyassen.ScreenHarness.restoreWhileTrackInfoLoads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Screens Audio23807 and Audio23808 (playlists built from their arrays) and Audio23809 (its stream
 * makes it expandable: the playlist comes through Audio23809_PlaylistManager), bound to a real
 * AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens789Test {
	private Application app;
	/**
	 * The service is shared by all three screens of a test; tests read its playlist and playback
	 * position directly instead of going through the screens.
	 */
	private AudioService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		service = bindServices();
	}

	/**
	 * The order is fixed and the index-based tests rely on it: index 2 is Audio23809, the screen
	 * whose playlist is expandable.
	 */
	private SherlockListActivity[] openAll() {
		return new SherlockListActivity[] { open(Audio23807.class), open(Audio23808.class), open(Audio23809.class) };
	}

	@Test
	public void listShowsThePlaylistFromTheArrays() {
		int[] titles = { R.array.Audio23807_track_titles, R.array.Audio23808_track_titles, R.array.Audio23809_track_titles };
		SherlockListActivity[] screens = openAll();
		for (int i = 0; i < screens.length; i++) {
			String[] expected = app.getResources().getStringArray(titles[i]);
			// Compares the row count and the title of row 1 with the screen's own string array, so
			// a screen wired to another screen's array fails here.
			assertEquals(expected.length, screens[i].getListAdapter().getCount());
			assertEquals(expected[1], ((AudioItem) screens[i].getListAdapter().getItem(1)).getTitle());
		}
	}

	@Test
	public void tappingARowOrPlayStartsTheServiceOnThatTrack() {
		for (SherlockListActivity screen : openAll()) {
			shadowOf(screen.getListView()).performItemClick(1);
			// The click only records the start intent; it must carry the service's own play action
			// and the tapped row, 1, as TRACK_INDEX.
			Intent play = shadowOf(app).getNextStartedService();
			assertEquals(service.getPlayAction(), play.getAction());
			assertEquals(1, play.getIntExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX", -1));
			// The service's current index is already 1 before any intent is delivered, so the tap
			// also sets the playlist position on the bound service.
			assertEquals(1, service.getPlaylist().getCurrentIndex());
			// The play button resumes from the current track
			screen.findViewById(R.id.play).performClick();
			// The play button sends index 1 again because the current track is still the row
			// tapped above.
			assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX", -1));
		}
	}

	@Test
	public void optionsMenuOffersRefreshOnlyForAnExpandablePlaylist() {
		SherlockListActivity[] screens = openAll();
		for (int i = 0; i < screens.length; i++) {
			MenuBuilder menu = new MenuBuilder(screens[i]);
			assertTrue(screens[i].onCreateOptionsMenu(menu));
			assertNotNull(menu.findItem(R.id.share));
			assertNotNull(menu.findItem(R.id.goto_current_track));
			// Share and goto-current-track must be on every screen, and refresh only where i is 2,
			// the expandable Audio23809.
			assertEquals(i == 2, menu.findItem(R.id.refresh) != null);
		}
	}

	@Test
	public void shuffleAndRepeatBoxesAreKeptInPreferences() {
		// All three screens write to this one preferences file.
		SharedPreferences prefs = app.getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", 0);
		String[] repeat = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
		String[] shuffle = { "SHUFFLE", "SEQUENTIAL", "SHUFFLE" };
		SherlockListActivity[] screens = openAll();
		// The same two clicks give different expected values per screen because the file is
		// shared: each screen's clicks follow the values left by the screen before it, giving
		// SHUFFLE then SEQUENTIAL then SHUFFLE, and ONE_TRACK, ALL_TRACKS, OFF.
		for (int i = 0; i < screens.length; i++) {
			screens[i].findViewById(R.id.indicator_shuffle_box).performClick();
			screens[i].findViewById(R.id.indicator_repeat_box).performClick();
			assertEquals(shuffle[i], prefs.getString("PLAYLIST_MODE", null));
			assertEquals(repeat[i], prefs.getString("REPEAT_MODE", null));
		}
	}

	@Test
	public void trackInfoShowsTheItemsTitleAndDescription() throws InterruptedException {
		for (SherlockListActivity screen : openAll()) {
			// Opens track info for row 1 from the context menu; the dialog must show that row's
			// title and description on every screen.
			screen.onContextItemSelected(contextItem(6, 1));
			Dialog dialog = awaitTrackInfo();
			assertEquals("Sourate Yassine, part 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
			assertEquals("Verses 41 to 83", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
			dialog.dismiss();
			// Clears Robolectric's record of shown dialogs so the next screen starts with none
			// recorded.
			ShadowDialog.reset();
		}
	}

	@Test
	public void trackInfoRestoredBeforeThePlaylistLoadsStillShows() throws InterruptedException {
		// Recreated while an asset's info loads: the info dialog is restored before the manager
		// has delivered the new instance's playlist
		Audio23809 first = (Audio23809) open(Audio23809.class);
		first.onContextItemSelected(contextItem(6, 1));
		Bundle state = new Bundle();
		// The saved bundle is taken while the first instance's info request is open;
		// restoreWhileTrackInfoLoads rebuilds a new instance from it.
		first.onSaveInstanceState(state);
		Dialog info = restoreWhileTrackInfoLoads(Audio23809.class, state);
		assertEquals("Sourate Yassine, part 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void controlsFollowTheServiceThroughPlaySeekPauseAndStop() throws Exception {
		// An asset source is a file descriptor with an offset: name it by its offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Each pass registers a media file for the screen, plays row 1, seeks, pauses and stops,
		// checking the screen's views after every step.
		for (SherlockListActivity screen : openAll()) {
			String n = screen.getClass().getSimpleName();
			// The asset path is built from the class name: for Audio23807, substring(5) is
			// "23807", giving "Audio23807/playlist_233633_62321_23807/yassine_2.wav".
			AssetFileDescriptor afd = app.getAssets().openFd(n + "/playlist_233633_62321_" + n.substring(5) + "/yassine_2.wav");
			// Declares a duration of 20000 ms with no preparation delay for that asset, so the
			// total time must read 0:20.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), new MediaInfo(20000, 0));
			shadowOf(screen.getListView()).performItemClick(1);
			runServiceIntents();
			assertEquals("Sourate Yassine, part 2", text(screen, R.id.track_title));
			assertEquals("0:20", text(screen, R.id.time_total));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
			SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
			// A user seek to 8000 ms must reach the service and show as 0:08 once the looper has
			// run.
			shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 8000, true);
			idle();
			assertEquals(8000, service.getCurrentPosition());
			assertEquals("0:08", text(screen, R.id.time_current));
			// Paused: play shows again and the current time blinks
			screen.findViewById(R.id.pause).performClick();
			runServiceIntents();
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			View time = screen.findViewById(R.id.time_current);
			int shown = time.getVisibility();
			// After 500 ms the current time's visibility must have flipped while paused; the
			// screen's name is the failure message.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertTrue(n, shown != time.getVisibility());
			MenuBuilder menu = new MenuBuilder(screen);
			screen.onCreateOptionsMenu(menu);
			// Stop comes from the options menu, so the menu is built first to get the item.
			screen.onOptionsItemSelected(menu.findItem(R.id.stop));
			runServiceIntents();
			// After stop, the time resets to 0:00 and the blinking view is left visible.
			assertEquals("0:00", text(screen, R.id.time_current));
			assertEquals(View.VISIBLE, time.getVisibility());
		}
	}

	/**
	 * Drains every recorded start intent in arrival order, passing each to the bound service and
	 * idling after it so work it posts runs before the next one.
	 */
	private void runServiceIntents() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// No flags and a constant start id of 1 are passed for every intent.
			service.onStartCommand(intent, 0, 1);
			idle();
		}
	}

	private static String text(SherlockListActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
