/*
 * Checks the next three audio screens one at a time, opening each through ScreenHarness.open
 * inside the test's loop so its playlist manager requests have run first. SCREENS and TRACKS are
 * parallel arrays, and a count of 3 marks Audio23806, the expandable screen. A fresh AudioService
 * is set up and bound before each test. Intents a screen starts are passed to its onStartCommand
 * by hand, and the main looper is idled so the service's broadcasts reach the screen's controls.
 */
package fr.evdaro.sourateyassen;

import static fr.evdaro.sourateyassen.ScreenHarness.awaitTrackInfo;
import static fr.evdaro.sourateyassen.ScreenHarness.bindServices;
import static fr.evdaro.sourateyassen.ScreenHarness.contextItem;
import static fr.evdaro.sourateyassen.ScreenHarness.idle;
import static fr.evdaro.sourateyassen.ScreenHarness.nextStarted;
import static fr.evdaro.sourateyassen.ScreenHarness.open;
import static fr.evdaro.sourateyassen.ScreenHarness.restoreWhileTrackInfoLoads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Screens Audio23804, Audio23805 and Audio23806 through their own code: the list from their
 * arrays (Audio23806's stream track makes it expandable, so its manager builds it), play from a
 * row, the controls following AudioService's broadcasts, the options menu, shuffle / repeat kept
 * in preferences, and the row context menu (alarm,
 * track info through each screen's own callback helpers).
 */
@RunWith(RobolectricTestRunner.class)
public class Screens456Test {
	/**
	 * The order fixes the index used with TRACKS.
	 */
	private static final Class<?>[] SCREENS = { Audio23804.class, Audio23805.class, Audio23806.class };
	/**
	 * These are the expected row counts. The 3 of Audio23806 is also the test for expecting a
	 * refresh item.
	 */
	private static final int[] TRACKS = { 2, 2, 3 };

	private Application app;
	private AudioService audioService;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		audioService = bindServices();
	}

	@Test
	public void listShowsThePlaylistOfEachScreen() throws Exception {
		for (int i = 0; i < SCREENS.length; i++) {
			SherlockListActivity activity = open(SCREENS[i]);
			// The screen's simple name is the assertion message, so a failure names the screen.
			assertEquals(SCREENS[i].getSimpleName(), TRACKS[i], activity.getListAdapter().getCount());
		}
	}

	@Test
	public void tappingARowPlaysItsTrack() throws Exception {
		for (Class<?> screen : SCREENS) {
			ListView list = open(screen).getListView();
			// populateItems lays out the list's rows so getChildAt(1) returns a view. The click
			// then reaches the screen's item listener with position and id 1.
			shadowOf(list).populateItems();
			list.performItemClick(list.getChildAt(1), 1, 1);
			Intent play = nextStarted(AudioService.class);
			assertEquals(screen.getSimpleName(), audioService.getPlayAction(), play.getAction());
			assertEquals(1, play.getIntExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX", -1));
			// The service now holds the screen's playlist, moved to that track
			assertEquals(1, audioService.getPlaylist().getCurrentIndex());
		}
	}

	@Test
	public void serviceBroadcastsDriveTheControls() throws Exception {
		// An asset source is keyed by its offset in the apk; each first track lasts 10 s
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (Class<?> screen : SCREENS) {
			String name = screen.getSimpleName();
			// name.substring(5) drops the five letters of "Audio", so Audio23805 gives
			// Audio23805/playlist_233633_62321_23805/yassine_1.wav.
			AssetFileDescriptor afd = app.getAssets().openFd(name + "/playlist_233633_62321_" + name.substring(5) + "/yassine_1.wav");
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
					new ShadowMediaPlayer.MediaInfo(10000, 0));
			SherlockListActivity activity = open(screen);
			ListView list = activity.getListView();
			shadowOf(list).populateItems();
			list.performItemClick(list.getChildAt(0), 0, 0);
			// The recorded play intent is run through the service so playback actually starts and
			// its broadcasts update the screen.
			audioService.onStartCommand(nextStarted(AudioService.class), 0, 1);
			idle();
			assertEquals(name, "Sourate Yassine, part 1", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
			assertEquals("0:10", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
			// While playing, play is gone. After the pause it must be visible again.
			assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
			SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
			// With fromUser true the change is treated as a user seek to 5000 ms, which the screen
			// shows as 0:05.
			shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
			idle();
			TextView time = (TextView) activity.findViewById(R.id.time_current);
			assertEquals("0:05", time.getText().toString());
			activity.findViewById(R.id.pause).performClick();
			audioService.onStartCommand(nextStarted(AudioService.class), 0, 1);
			idle();
			assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
			// The visibility is read now and compared after 500 ms, so the check holds whichever
			// blink phase it starts in.
			int visibility = time.getVisibility();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertNotEquals("the time blinks while paused", visibility, time.getVisibility());
		}
	}

	@Test
	public void optionsMenuAndModesKeptInPreferences() throws Exception {
		SharedPreferences prefs = app.getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", Context.MODE_PRIVATE);
		for (int i = 0; i < SCREENS.length; i++) {
			SherlockListActivity activity = open(SCREENS[i]);
			MenuBuilder menu = new MenuBuilder(activity);
			activity.onCreateOptionsMenu(menu);
			assertNotNull(menu.findItem(R.id.stop));
			// Share must carry an action provider, not just exist as an item.
			assertNotNull(menu.findItem(R.id.share).getActionProvider());
			// Only an expandable playlist can be refreshed
			if (TRACKS[i] == 3) {
				assertNotNull(menu.findItem(R.id.refresh));
			} else {
				assertNull(menu.findItem(R.id.refresh));
			}
			// Clearing the preferences per screen makes each screen start from defaults, so one
			// shuffle click gives SHUFFLE and two repeat clicks give ALL_TRACKS.
			prefs.edit().clear().commit();
			activity.findViewById(R.id.indicator_shuffle_box).performClick();
			activity.findViewById(R.id.indicator_repeat_box).performClick();
			activity.findViewById(R.id.indicator_repeat_box).performClick();
			assertEquals(SCREENS[i].getSimpleName(), "SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
			assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
			// The menu's shuffle-off item must write SEQUENTIAL too, not only the indicator box.
			activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
			assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		}
	}

	@Test
	public void contextMenuSetsAnAlarmAndShowsTrackInfo() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (Class<?> screen : SCREENS) {
			SherlockListActivity activity = open(screen);
			// Group 3 with item id 1 sets row 1 as an alarm tone.
			assertTrue(activity.onContextItemSelected(contextItem(3, 1)));
			Intent ringtone = nextStarted(SetRingtoneService.class);
			assertEquals(RingtoneManager.TYPE_ALARM, ringtone.getIntExtra("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_TYPE", -1));
			// Track info: the progress dialog, then the asset's tags in dialog 2
			activity.onContextItemSelected(contextItem(6, 1));
			// The wait skips the progress dialog and returns the first AlertDialog that is not a
			// ProgressDialog, or whatever is latest after 200 tries.
			Dialog dialog = awaitTrackInfo();
			assertTrue(screen.getSimpleName(), dialog.isShowing());
			assertEquals("Sourate Yassine, part 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
			// Row 1 is track 2, so its description reads Verses 41 to 83.
			assertEquals("Verses 41 to 83", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
			dialog.dismiss();
			// This clears the latest dialog so the next screen's wait cannot return this one.
			ShadowDialog.reset();
		}
	}

	@Test
	public void trackInfoRestoredBeforeThePlaylistLoadsStillShows() throws Exception {
		// Recreated while an asset's info loads: the info dialog is restored before the manager
		// has delivered the new instance's playlist
		Audio23806 first = (Audio23806) open(Audio23806.class);
		// Row 1's info starts loading, and the state is saved while its loading dialog shows. The
		// restored instance therefore gets dialog 3 back before its playlist has arrived.
		first.onContextItemSelected(contextItem(6, 1));
		Bundle state = new Bundle();
		first.onSaveInstanceState(state);
		Dialog info = restoreWhileTrackInfoLoads(Audio23806.class, state);
		// The restored instance must still show track 2's info in dialog 2.
		assertEquals("Sourate Yassine, part 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
	}
}
