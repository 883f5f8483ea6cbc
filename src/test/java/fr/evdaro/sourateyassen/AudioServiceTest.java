/*
 * Tests AudioService through its start intents on the main looper. ShadowMediaPlayer is given a
 * fixed duration for each data source, so playback time advances only when the test idles the
 * looper. Each test sets up the service with a playlist, sends play, pause, stop, next and
 * previous actions, and checks the state, the position, the duration and the extras of the
 * broadcasts in the order they were sent. Completions and errors are produced by idling the looper
 * past a track's length or past a scheduled error offset.
 */
package fr.evdaro.sourateyassen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService driven as the screens drive it: start intents with the track index, bound calls,
 * and the broadcasts that the AudioServiceReceivers handle. ShadowMediaPlayer plays the sources.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String FOLDER = "Audio23801/playlist_233633_62321_23801";

	private Application app;
	private AudioService service;
	private Playlist playlist;
	// The two asset tracks of Audio23801, lasting 10 s and 20 s
	private MediaInfo first = new MediaInfo(10000, 0);
	private MediaInfo second = new MediaInfo(20000, 0);

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// An asset source is a file descriptor with an offset: name it by its offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		addAssetInfo("yassine_1.wav", first);
		addAssetInfo("yassine_2.wav", second);
		playlist = new PlaylistBuilder(app).setFolder(FOLDER)
				.setTracks(app, R.array.Audio23801_track_files, R.array.Audio23801_track_titles,
						R.array.Audio23801_track_descriptions, R.array.Audio23801_track_types)
				.build();
	}

	private void addAssetInfo(String file, MediaInfo info) throws Exception {
		AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + file);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), info);
	}

	private void startService() {
		// setupService creates and starts the service; the playlist is set and updatePlaylist is
		// called before any action is sent.
		service = Robolectric.setupService(AudioService.class);
		service.setPlaylist(playlist);
		service.updatePlaylist();
	}

	private void send(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative index leaves out the TRACK_INDEX extra, as the pause, stop, next and previous
		// sends do.
		if (index >= 0) {
			intent.putExtra("fr.evdaro.sourateyassen.extra.TRACK_INDEX", index);
		}
		// onStartCommand is called directly, and the looper then runs its pending tasks without
		// moving the clock.
		service.onStartCommand(intent, 0, 1);
		idle(0);
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<String> extras(String action, String extra) {
		List<String> values = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				// Every broadcast with that action must carry the default category.
				assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
				// Each matching broadcast adds one entry in the order sent: the extra as text,
				// "null" when that extra is absent, or null when the intent has no extras at all.
				values.add((intent.getExtras() != null) ? String.valueOf(intent.getExtras().get(extra)) : null);
			}
		}
		return values;
	}

	private List<String> states() {
		return extras("fr.evdaro.sourateyassen.broadcast.STATE_CHANGED", "fr.evdaro.sourateyassen.extra.STATE");
	}

	private String currentTitle() {
		return service.getCurrentItem().getTitle();
	}

	@Test
	public void playsPausesResumesAndStopsAnAssetPlaylist() {
		startService();
		assertTrue(service.isStopped());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
		// With nothing prepared, getDuration reports -1.
		assertEquals(-1, service.getDuration());

		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals(Arrays.asList("Sourate Yassine, part 1"),
				extras("fr.evdaro.sourateyassen.broadcast.NOW_PLAYING_TEXT_CHANGED", "fr.evdaro.sourateyassen.extra.NOW_PLAYING_TEXT"));
		assertEquals(1, extras("fr.evdaro.sourateyassen.broadcast.TRACK_CHANGED", "none").size());
		assertEquals(PlaybackState.Playing, playlist.getState());
		assertEquals(10000, service.getDuration());
		assertFalse(service.isStreaming());

		// Idling 3000 ms moves the shadow player from 0 to 3000; the next 3000 ms spent paused
		// must not count, so the resumed position is still 3000.
		idle(3000);
		send(service.getPauseAction(), -1);
		assertEquals(PlaybackState.Paused, service.getState());
		idle(3000);
		send(service.getPlayAction(), 0);
		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals("a paused track resumes", 3000, service.getCurrentPosition());

		send(service.getStopAction(), -1);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void honoursTheTrackIndexAndMovesToNextAndPrevious() {
		startService();
		send(service.getPlayAction(), 1);
		assertEquals("Sourate Yassine, part 2", service.getNowPlayingText());
		assertEquals(20000, service.getDuration());

		send(service.getNextAction(), -1);
		assertEquals("no track after the last one", "Sourate Yassine, part 2", currentTitle());
		send(service.getPreviousAction(), -1);
		assertEquals("Sourate Yassine, part 1", currentTitle());
		assertEquals(0, playlist.getCurrentIndex());
		send(service.getNextAction(), -1);
		assertEquals("Sourate Yassine, part 2", currentTitle());
		assertTrue(service.isPlaying());
	}

	@Test
	public void completionFollowsTheRepeatMode() {
		startService();
		send(service.getPlayAction(), 0);
		// Idling the first track's 10000 ms lets it complete and, with repeat OFF, the service
		// moves on; the next 20000 ms then finishes the last track.
		idle(10000);
		assertEquals("OFF: on to the next track", "Sourate Yassine, part 2", currentTitle());
		assertTrue(service.isPlaying());
		idle(20000);
		assertEquals("OFF: stops after the last track", PlaybackState.Stopped, service.getState());

		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 1);
		idle(20000);
		assertEquals("ALL_TRACKS: back to the first track", "Sourate Yassine, part 1", currentTitle());

		service.setRepeatMode(RepeatMode.ONE_TRACK);
		assertEquals(RepeatMode.ONE_TRACK, playlist.getRepeatMode());
		idle(10000);
		assertEquals("ONE_TRACK: the same track again", "Sourate Yassine, part 1", currentTitle());
		assertTrue(service.isPlaying());
	}

	@Test
	public void seeksAndReportsPlayerErrors() {
		// An error is scheduled 5000 ms into the first track; the seek to 1500 followed by 4000 ms
		// of play brings the position to 5500, past the error.
		first.scheduleErrorAtOffset(5000, 1, 0);
		startService();
		send(service.getPlayAction(), 0);
		service.seekTo(1500);
		idle(0);
		assertEquals(Arrays.asList("1500"),
				extras("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED", "fr.evdaro.sourateyassen.extra.SEEK_POSITION"));
		assertEquals(1500, service.getCurrentPosition());

		idle(4000);
		assertEquals(Arrays.asList(app.getString(R.string.error_playing_track)),
				extras("fr.evdaro.sourateyassen.broadcast.ERROR", "fr.evdaro.sourateyassen.extra.ERROR_MESSAGE"));
		assertEquals(PlaybackState.Stopped, service.getState());
	}

	@Test
	public void playsCachedFilesAndContinuesWhereTheCacheSavedTheTrack() {
		AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
		// Binding to AudioCacheService from the app returns this instance, so the audio service
		// reads the cache state set below.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), new ServiceBinder<AudioCacheService>(cache));
		String cached = "http://127.0.0.1/cached.mp3";
		String streamed = "http://127.0.0.1/streamed.mp3";
		// The cached track has a local path, the downloaded flag and a saved progress of 4000 ms;
		// the streamed track has no cache entry and plays from its URL.
		cache.setPath(cached, "/data/cache/cached.mp3");
		cache.setDownloaded(cached, true);
		cache.setProgress(cached, 4000);
		// Each source gets its own duration, 30000 for the cached file and 40000 for the URL, so
		// getDuration shows which of the two was played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/data/cache/cached.mp3"), new MediaInfo(30000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamed), new MediaInfo(40000, 0));
		playlist = new PlaylistBuilder("podcasts", "").addTracks(Arrays.asList(
				new AudioItem(cached, "Cached", "", "", "", "", PlayerType.FILE),
				new AudioItem(streamed, "Streamed", "", "", "", "", PlayerType.FILE))).build();
		startService();
		// Runs pending main-looper work before the first action is sent.
		idle(0);

		service.setContinuePlaying(true);
		send(service.getPlayAction(), 0);
		assertEquals("played from the cached file", 30000, service.getDuration());
		assertFalse(service.isStreaming());
		assertEquals("continues at the saved position", 4000, service.getCurrentPosition());
		idle(1000);
		send(service.getPauseAction(), -1);
		// The 4000 ms saved plus 1000 ms of play gives the 5000 that pausing writes back into the
		// cache item.
		assertEquals("pausing saves the position", 5000, cache.getItem(cached).progress);

		service.setContinuePlaying(false);
		send(service.getPlayAction(), 1);
		assertTrue(service.isStreaming());
		assertEquals(40000, service.getDuration());
		send(service.getPlayAction(), 0);
		assertEquals("an explicit choice starts at the beginning", 0, service.getCurrentPosition());
	}
}
