/*
 * Runs the three track info loaders, MetadataLoader for an asset, FileInfoTask for a file path and
 * StreamMetadataTask for a stream URL, each reporting to a callback that stores its result in a
 * field. The shadow metadata retriever supplies tags or a read failure, and a local HTTP server
 * answers the stream status request. finish waits for each task and then runs the main looper, so
 * the callback has fired before the field is checked. SetRingtoneService is tested against
 * MediaProvider, registered in place of the media store, with one asset that exists and one that
 * does not.
 */
package fr.evdaro.sourateyassen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info loaders (asset tags, file tags, SHOUTcast status) through their callbacks, and
 * SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {
	/**
	 * Asset folder and file that exist in the test assets; both the loader and the ringtone tests
	 * use them.
	 */
	private static final String FOLDER = "Audio23801/playlist_233633_62321_23801";
	private static final String ASSET = "yassine_1.wav";
	/**
	 * Prefix shared by the ringtone service's extra names and broadcast actions.
	 */
	private static final String EXTRA = "fr.evdaro.sourateyassen.SetRingtoneService.";
	/**
	 * Written by the callbacks in the lambdas, so it holds whatever the last finished task
	 * delivered.
	 */
	private TrackInfo info;
	private StreamMetadata metadata;

	/** Stands in for the system's media provider: keeps the row SetRingtoneService inserts. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static so the test can read the values inserted by the service after it has run.
		 */
		static ContentValues inserted;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return "audio/x-wav"; }
		/**
		 * Always assigns id 7, which the test later finds in the default notification URI.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { inserted = values; return ContentUris.withAppendedId(uri, 7); }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Waits for the task's background work, then runs its onPostExecute. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		task.get();
		// Without this idle the callback never runs and the field keeps its previous value.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetAndFileTagsReachTheCallback() throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/" + ASSET);
		// Tags are registered under the same descriptor, offset and length as afd, the asset then
		// given to the loader.
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(asset, 2, "Reciter"); // artist
		ShadowMediaMetadataRetriever.addMetadata(asset, 1, "Yassin"); // album
		ShadowMediaMetadataRetriever.addMetadata(asset, 8, "2012"); // year
		MetadataLoader loader = new MetadataLoader(i -> info = i);
		loader.execute(afd);
		finish(loader);
		assertEquals("Reciter Yassin 2012", info.getArtist() + " " + info.getAlbum() + " " + info.getYear());

		// A file without an artist tag shows its album artist (key 13)
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/sdcard/a.mp3"), 13, "Album artist");
		FileInfoTask task = new FileInfoTask(i -> info = i);
		task.execute("/sdcard/a.mp3");
		finish(task);
		assertEquals("Album artist", info.getArtist());

		// A file that cannot be read gives the empty info
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/b.mp3"), new IllegalArgumentException());
		task = new FileInfoTask(i -> info = i);
		task.execute("/sdcard/b.mp3");
		finish(task);
		// assertSame shows a failed read yields the one shared empty info, not a new empty object.
		assertSame(TrackInfo.empty(), info);
	}

	@Test
	public void shoutcastStatusIsReadFromTheServer() throws Exception {
		// Port 0 lets the system choose a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Like SHOUTcast: the status page for browsers on /7.html, the stream for others
			String agent = exchange.getRequestHeaders().getFirst("User-Agent");
			// Only a GET of /7.html with a browser-like User-Agent gets the status line; any other
			// request gets "stream", so the assertions below pass only if the task asks that way.
			byte[] body = ("/7.html".equals(exchange.getRequestURI().getPath()) && agent != null && agent.contains("Mozilla")
					? "<html><body>3,1,9,100,2,128,Reciter - Yassin, part 1</body></html>" : "stream").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		try {
			StreamMetadataTask task = new StreamMetadataTask(m -> metadata = m);
			// The URL names the stream path, yet the status must still come from /7.html on the
			// same host and port.
			task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
			finish(task);
		} finally {
			server.stop(0);
		}
		assertEquals("Reciter - Yassin, part 1", metadata.getStreamTitle());
		// The comma fields 3,1,9,100,2,128 come out as current listeners 3, status 1, peak 9, max
		// 100, unique 2 and bitrate 128, and the rest after the sixth comma is the title.
		assertEquals("1 3 2 9 100 128", metadata.getStatus() + " " + metadata.getCurrentListeners() + " "
				+ metadata.getUniqueListeners() + " " + metadata.getPeakListeners() + " "
				+ metadata.getMaxListeners() + " " + metadata.getBitrate());

		// A server that does not answer gives the empty status
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Closing the socket leaves a port with nothing listening, so the connection is refused.
		closed.close();
		StreamMetadataTask task = new StreamMetadataTask(m -> metadata = m);
		task.execute("http://127.0.0.1:" + closed.getLocalPort() + "/");
		finish(task);
		assertSame(StreamMetadata.empty(), metadata);
	}

	@Test
	public void setRingtoneServiceSetsAnAssetAsNotification() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Registers MediaProvider under the media store's authority, so the service's insert lands
		// in it.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		Intent intent = new Intent(app, SetRingtoneService.class);
		// Only the file name, the title and the ASSET player type are set; the other text fields
		// are empty.
		intent.putExtra(EXTRA + "AUDIO_ITEM", new AudioItem(ASSET, "Yassin", "", "", "", "", PlayerType.ASSET));
		intent.putExtra(EXTRA + "AUDIO_FOLDER", FOLDER);
		intent.putExtra(EXTRA + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
		// The intent is handled directly on the test thread after create, so its results can be
		// checked as soon as this returns.
		service.onHandleIntent(intent);

		// The asset must be copied whole into the public notifications folder, with the same
		// length as the asset.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), ASSET);
		assertEquals(app.getAssets().openFd(FOLDER + "/" + ASSET).getLength(), copy.length());
		assertEquals(copy.getAbsolutePath(), MediaProvider.inserted.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(MediaProvider.inserted.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
		// The default notification sound must point at the row MediaProvider returned, id 7.
		assertEquals(7, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(EXTRA + "RINGTONE_SET", sent.get(sent.size() - 1).getAction());

		// A track missing from the assets is reported with a message
		intent.putExtra(EXTRA + "AUDIO_ITEM", new AudioItem("missing.wav", "Missing", "", "", "", "", PlayerType.ASSET));
		service.onHandleIntent(intent);
		sent = shadowOf(app).getBroadcastIntents();
		Intent error = sent.get(sent.size() - 1);
		assertEquals(EXTRA + "ERROR", error.getAction());
		// The error broadcast's message must name the file that was not found.
		assertTrue(error.getStringExtra("fr.evdaro.sourateyassen.extra.ERROR_MESSAGE").contains("missing.wav"));
	}
}
