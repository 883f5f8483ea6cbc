/*
 * Drives the first three audio screens end to end under Robolectric, with each test opening all
 * three through ScreenHarness.open so that any playlist manager requests have already run before
 * the assertions. A fresh AudioService is set up and bound before each test. Clicks and broadcasts
 * go through that real service, and the main looper is idled after each step so the screen's views
 * show the result. Screens are indexed 0 to 2 in openAll order, and index 2 is the only expandable
 * one, so every per-screen expectation array lines up with that order.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Screens Audio23801 and Audio23802 (playlists built from their arrays) and Audio23803 (a stream
 * makes it expandable: its playlist comes through Audio23803_PlaylistManager), bound to a real
 * AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens123Test {
	/**
	 * The application is used both for resources and for the started-service queue that
	 * nextStarted and the stream check drain.
	 */
	private Application app;
	/**
	 * Robolectric only records a startService call, so click hands the queued intent to this
	 * instance's onStartCommand to make it act.
	 */
	private AudioService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Registered before any screen opens, so the screens' bind requests reach these service
		// instances.
		service = bindServices();
	}

	private Activity[] openAll() {
		// Tests rely on this order, with Audio23803 at index 2. Each open also drains every queued
		// started service, so one screen's requests are not left for the next screen's checks.
		return new Activity[] { open(Audio23801.class), open(Audio23802.class), open(Audio23803.class) };
	}

	@Test
	public void listShowsThePlaylistFromTheArrays() {
		// This array parallels openAll's order, so titles[i] is the array behind screen i.
		int[] titles = { R.array.Audio23801_track_titles, R.array.Audio23802_track_titles, R.array.Audio23803_track_titles };
		Activity[] screens = openAll();
		for (int i = 0; i < screens.length; i++) {
			String[] expected = app.getResources().getStringArray(titles[i]);
			ListView list = ((com.actionbarsherlock.app.SherlockListActivity) screens[i]).getListView();
			assertEquals(expected.length, list.getAdapter().getCount());
			// Checking row 1's title as well as the count shows that the items follow the array
			// order.
			assertEquals(expected[1], ((AudioItem) list.getAdapter().getItem(1)).getTitle());
		}
		// The expanded playlist is handed to the manager to be saved
		assertNotNull(Audio23803_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void tappingARowPlaysThatTrack() {
		for (Activity screen : openAll()) {
			ListView list = ((com.actionbarsherlock.app.SherlockListActivity) screen).getListView();
			shadowOf(list).performItemClick(1);
			// nextStarted skips other queued intents and returns null if none targets
			// AudioService.
			Intent play = nextStarted(AudioService.class);
			assertEquals(service.getPlayAction(), play.getAction());
			// The default of -1 makes a missing extra fail instead of passing as track 0.
			assertEquals(1, play.getIntExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX", -1));
			// The service now holds the screen's playlist, moved to that track
			assertEquals(1, service.getPlaylist().getCurrentIndex());
		}
	}

	@Test
	public void optionsMenuOffersRefreshOnlyForAnExpandablePlaylist() {
		Activity[] screens = openAll();
		for (int i = 0; i < screens.length; i++) {
			// Each screen gets a fresh ActionBarSherlock MenuBuilder, so items inflated for one
			// screen cannot satisfy another screen's check.
			MenuBuilder menu = new MenuBuilder(screens[i]);
			assertTrue(((com.actionbarsherlock.app.SherlockListActivity) screens[i]).onCreateOptionsMenu(menu));
			assertNotNull(menu.findItem(R.id.share));
			assertNotNull(menu.findItem(R.id.stop));
			// Refresh must be present for i == 2 (Audio23803) and absent for indexes 0 and 1.
			assertEquals(i == 2, menu.findItem(R.id.refresh) != null);
		}
	}

	@Test
	public void shuffleAndRepeatBoxesAreKeptInPreferences() {
		// All screens share one preference file, opened in private mode 0, so each screen's clicks
		// start from whatever the previous screen left.
		SharedPreferences prefs = app.getSharedPreferences("fr.evdaro.sourateyassen.AudioActivity", 0);
		// These arrays hold the expected values after each screen in openAll order. Because the
		// preferences carry over, each shuffle click flips between SHUFFLE and SEQUENTIAL, and
		// each repeat click steps ONE_TRACK, ALL_TRACKS, OFF.
		String[] repeat = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
		String[] shuffle = { "SHUFFLE", "SEQUENTIAL", "SHUFFLE" };
		Activity[] screens = openAll();
		for (int i = 0; i < screens.length; i++) {
			screens[i].findViewById(R.id.indicator_shuffle_box).performClick();
			screens[i].findViewById(R.id.indicator_repeat_box).performClick();
			assertEquals(shuffle[i], prefs.getString("PLAYLIST_MODE", null));
			assertEquals(repeat[i], prefs.getString("REPEAT_MODE", null));
		}
		// After the last toggle the bound service also reports SHUFFLE, so the box reaches the
		// service and not only the preferences.
		assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
	}

	@Test
	public void contextMenuSetsRingtonesButNotFromAStream() {
		// The ringtone checks run with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity[] screens = openAll();
		for (Activity screen : screens) {
			// Group 3 with item id 0 targets row 0, and the asserted ringtone type shows that this
			// group sets an alarm.
			assertTrue(screen.onContextItemSelected(contextItem(3, 0)));
			Intent intent = nextStarted(SetRingtoneService.class);
			assertEquals(RingtoneManager.TYPE_ALARM, intent.getIntExtra("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_TYPE", -1));
		}
		// Row 2 of Audio23803 is its live stream
		screens[2].onContextItemSelected(contextItem(2, 2));
		// Null means the stream row started no service at all, and a toast is shown instead.
		assertNull(shadowOf(app).getNextStartedService());
		// The expected toast is the unable-to-set format string filled with the notification sound
		// label.
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheItemsTitleAndDescription() throws InterruptedException {
		for (Activity screen : openAll()) {
			// Group 6 asks for row 0's info. awaitTrackInfo polls up to 200 times at 10 ms
			// intervals, waiting past the progress dialog.
			screen.onContextItemSelected(contextItem(6, 0));
			Dialog dialog = awaitTrackInfo();
			assertTrue(dialog.isShowing());
			assertEquals("Sourate Yassine, part 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
			assertEquals("Verses 1 to 40", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
			dialog.dismiss();
			// Clearing ShadowDialog's latest dialog keeps the next screen's wait from returning
			// this dismissed one.
			ShadowDialog.reset();
		}
	}

	@Test
	public void pausedServiceMakesTheCurrentTimeBlink() {
		for (Activity screen : openAll()) {
			// Playing a row hands the screen's playlist to the service
			shadowOf(((com.actionbarsherlock.app.SherlockListActivity) screen).getListView()).performItemClick(0);
			// A position of 61000 ms is 61 s, which the time view formats as 1:01.
			broadcast(new Intent("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED").putExtra("fr.evdaro.sourateyassen.extra.SEEK_POSITION", 61000));
			TextView time = (TextView) screen.findViewById(R.id.time_current);
			assertEquals("1:01", time.getText().toString());
			broadcast(new Intent("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED").putExtra("fr.evdaro.sourateyassen.extra.STATE", "Paused"));
			// Right after Paused the time is hidden, and 500 ms of looper time later it shows
			// again, which is one blink step.
			assertEquals(View.INVISIBLE, time.getVisibility());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(View.VISIBLE, time.getVisibility());
			broadcast(new Intent("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED").putExtra("fr.evdaro.sourateyassen.extra.STATE", "Stopped"));
		}
	}

	@Test
	public void controlsDriveTheServiceAndFollowItsBroadcasts() throws Exception {
		// Asset sources are named by their offset; track p of screen n lasts (10 n + p) seconds
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (int n = 1; n <= 3; n++) {
			for (int p = 1; p <= 2; p++) {
				// Paths follow Audio2380n/playlist_233633_62321_2380n/yassine_p.wav. Only tracks 1
				// and 2 of each screen get a registered duration.
				AssetFileDescriptor afd = app.getAssets().openFd("Audio2380" + n + "/playlist_233633_62321_2380" + n + "/yassine_" + p + ".wav");
				// For example, n = 2 and p = 1 registers 21 × 1000 = 21000 ms.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), new MediaInfo((10 * n + p) * 1000, 0));
			}
		}
		Activity[] screens = openAll();
		for (int i = 0; i < screens.length; i++) {
			// The play button of a fresh screen starts its first track, not the one paused elsewhere
			click(screens[i], R.id.play);
			assertEquals("Sourate Yassine, part 1", ((TextView) screens[i].findViewById(R.id.track_title)).getText().toString());
			// i is 0-based while n is 1-based, so screen i's first track lasts 10(i+1)+1 = 10i +
			// 11 s, giving 0:11, 0:21 and 0:31.
			assertEquals("0:" + (10 * i + 11), ((TextView) screens[i].findViewById(R.id.time_total)).getText().toString());
			assertEquals(View.VISIBLE, screens[i].findViewById(R.id.pause).getVisibility());
			click(screens[i], R.id.next);
			assertEquals("Sourate Yassine, part 2", ((TextView) screens[i].findViewById(R.id.track_title)).getText().toString());
			click(screens[i], R.id.prev);
			SeekBar bar = (SeekBar) screens[i].findViewById(R.id.seekbar);
			// The listener is called with fromUser true, as a drag would call it, and the test
			// expects a seek to 5000 ms. Idling lets the new position reach time_current.
			shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
			idle();
			assertEquals("0:05", ((TextView) screens[i].findViewById(R.id.time_current)).getText().toString());
			// After prev the first track is current again, so the pause leaves track index 0
			// paused, which the reopen check below relies on.
			click(screens[i], R.id.pause);
			assertEquals(View.VISIBLE, screens[i].findViewById(R.id.play).getVisibility());
		}
		// Audio23803 opened again loads its saved playlist and leaves the paused track as it is
		open(Audio23803.class);
		assertTrue(service.isPaused());
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		// A screen keeps its own playlist while the service holds another one
		assertTrue(((Audio23801) open(Audio23801.class)).playlist.getFolder().startsWith("Audio23801/"));
	}

	// Clicks a control and runs the intent that it sends through the bound service
	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// The intent goes in with flags 0 and start id 1.
		service.onStartCommand(nextStarted(AudioService.class), 0, 1);
		idle();
	}

	private void broadcast(Intent intent) {
		// Every broadcast gets the default category, and the looper is idled so the screen's
		// receivers run before the caller asserts.
		app.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
		idle();
	}

	@Test
	public void trackInfoRestoredBeforeThePlaylistLoadsStillShows() throws InterruptedException {
		// Recreated while an asset's info loads: the info dialog is restored before the manager
		// has delivered the new instance's playlist
		Audio23803 first = (Audio23803) open(Audio23803.class);
		// Group 6 on row 1 starts loading track 2's info, and the state is saved while its loading
		// dialog is still showing.
		first.onContextItemSelected(contextItem(6, 1));
		Bundle state = new Bundle();
		// onSaveInstanceState is called directly to capture the screen's own state.
		// restoreWhileTrackInfoLoads then adds the saved dialog entries before recreating the
		// screen.
		first.onSaveInstanceState(state);
		Dialog info = restoreWhileTrackInfoLoads(Audio23803.class, state);
		assertEquals("Sourate Yassine, part 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
	}
}
