/*
 * Tests AudioCacheService against an in-process HTTP server on a free loopback port that answers
 * every path with the same audio bytes, labelling paths that start with /page as HTML and holding
 * back a second copy for /slow until the test releases it. Robolectric does not run started
 * services by itself, so runNext takes the next started intent, checks its class, calls
 * onHandleIntent directly and then drains the main looper so broadcasts are delivered. The
 * assertions read the service's cache state, the files on disk and the last broadcast action.
 */
package fr.evdaro.sourateyassen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService as the screens use it, with its downloader, saver, loader and delete task,
 * against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Bytes written for each response; the downloaded file's length is checked against this to
	 * show that exactly one full copy arrived.
	 */
	private static final byte[] AUDIO = "ID3 not really an mp3".getBytes();
	private HttpServer server;
	private String base;
	/**
	 * Holds back the second half of a /slow answer; tearDown counts it down too, so a handler
	 * still waiting does not hold the server thread for the full ten seconds.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private Application app;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base once the server
		// has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				try {
					String path = exchange.getRequestURI().getPath();
					// The content type is the only difference: /page answers text/html, which lets
					// the downloader be tested on refusing a non-audio answer.
					exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
					// A length of 0 selects chunked transfer, so the client cannot know the size
					// in advance and the body ends only when out is closed.
					exchange.sendResponseHeaders(200, 0);
					OutputStream out = exchange.getResponseBody();
					out.write(AUDIO);
					if (path.startsWith("/slow")) {
						// The rest comes once the test has cancelled
						out.flush();
						release.await(10, TimeUnit.SECONDS);
						out.write(AUDIO);
					}
					out.close();
				} catch (Exception e) {
					exchange.close();
				}
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	/** Runs the next service that was started, which must be of the given class. */
	private void runNext(Class<? extends IntentService> type) throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Builds a fresh service with the same intent and invokes onHandleIntent on it by
		// reflection, so the work runs synchronously on the test thread.
		type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(Robolectric.buildService(type, intent).create().get(), intent);
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent lastBroadcast() {
		java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void downloadsServesFromCacheAndDeletes() throws Exception {
		String uri = base + "track1.mp3";
		assertTrue(service.startDownload(uri, false, true));
		assertEquals(CacheState.QUEUED, service.getStatus(uri));
		runNext(FileDownloader.class);

		assertEquals("fr.evdaro.sourateyassen.AudioCache.broadcast.DOWNLOADED", lastBroadcast().getAction());
		assertTrue(lastBroadcast().getBooleanExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", false));
		assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
		assertTrue(service.isDownloaded(uri));
		File file = new File(service.getPath(uri));
		assertEquals(AUDIO.length, file.length());
		// After a successful download, nothing remains at the temp path.
		assertFalse(new File(service.getTempPath(uri)).exists());

		// Already in cache: no download, the file is handed over at once
		assertTrue(service.startDownload(uri, false, false));
		assertEquals("fr.evdaro.sourateyassen.AudioCache.broadcast.ALREADY_IN_CACHE", lastBroadcast().getAction());
		assertEquals(file.getPath(), lastBroadcast().getStringExtra("fr.evdaro.sourateyassen.extra.TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());

		assertTrue(service.deleteAudio(uri));
		// Deletion completes asynchronously, so this polls up to 500 times at 10 ms intervals,
		// about five seconds, idling the looper each time so the completion is delivered.
		for (int i = 0; i < 500 && service.isDownloaded(uri); i++) {
			Thread.sleep(10);
			idle();
		}
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(uri));
		assertEquals("fr.evdaro.sourateyassen.AudioCache.broadcast.DELETED", lastBroadcast().getAction());
	}

	@Test
	public void refusesAnHtmlAnswer() throws Exception {
		String uri = base + "page.mp3";
		service.startDownload(uri, false, false);
		runNext(FileDownloader.class);

		assertEquals(CacheState.ERROR, service.getStatus(uri));
		assertFalse(service.isDownloaded(uri));
		assertFalse(new File(service.getPath(uri)).exists());
		assertEquals("fr.evdaro.sourateyassen.AudioCache.broadcast.ERROR", lastBroadcast().getAction());
	}

	@Test
	public void cancelsARunningDownload() throws Exception {
		final String uri = base + "slow.mp3";
		service.startDownload(uri, false, false);
		final Intent download = shadowOf(app).getNextStartedService();
		final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
		// onHandleIntent blocks on the /slow answer, so it runs on a worker thread while the test
		// thread watches the status and sends the cancel.
		Thread worker = new Thread() {
			@Override
			public void run() {
				downloader.get().onHandleIntent(download);
			}
		};
		worker.start();
		// Waits until the first bytes have moved the item to DOWNLOADING, so the cancel reaches a
		// running download rather than a queued one.
		for (int i = 0; i < 500 && service.getStatus(uri) != CacheState.DOWNLOADING; i++) {
			Thread.sleep(10);
			idle();
		}

		service.cancelDownload(uri);
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
		// The cancel goes through startCommand on the same downloader instance that is running;
		// only then is the server released, so the blocked read can end.
		downloader.withIntent(cancel).startCommand(0, 2);
		release.countDown();
		worker.join(10000);
		idle();

		assertEquals(CacheState.CANCELLED, service.getStatus(uri));
		assertFalse(new File(service.getPath(uri)).exists());
		assertFalse(new File(service.getTempPath(uri)).exists());
	}

	@Test
	public void savesAndLoadsTheCacheAcrossInstances() throws Exception {
		String uri = base + "track2.mp3";
		// A separate instance saves its cache to the named file when destroyed, and the shared
		// service then loads that file, so the state is shown to survive across instances.
		ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
		first.get().selectCache("Audio23801_cache.dat");
		runNext(AudioCacheLoader.class);
		first.get().setPath(uri, "/somewhere/track2.mp3");
		first.get().setDownloaded(uri, true);
		first.get().setProgress(uri, 1234);
		first.destroy();
		runNext(AudioCacheSaver.class);
		assertTrue(new File(app.getFilesDir(), "Audio23801_cache.dat").exists());

		service.selectCache("Audio23801_cache.dat");
		runNext(AudioCacheLoader.class);
		assertEquals("fr.evdaro.sourateyassen.AudioCache.broadcast.LOADED", lastBroadcast().getAction());
		assertTrue(service.isDownloaded(uri));
		assertEquals("/somewhere/track2.mp3", service.getPath(uri));
		assertEquals(1234, service.getItem(uri).progress);
	}
}
