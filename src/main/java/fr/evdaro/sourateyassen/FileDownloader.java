package fr.evdaro.sourateyassen;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Service that downloads FROM_URI to TO_PATH over HTTP, one download at a time, writing to a
 * temporary file that is moved to TO_PATH once complete. It broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {
	
	/**
	 * URI of the download to stop, set by the CANCEL action as soon as it arrives and read by the
	 * worker thread between reads.
	 */
	private volatile String cancelUri = "";

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "fr.evdaro.sourateyassen.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A CANCEL without FROM_URI sets null, which matches no download. A cancel that
			// arrives before its download starts still applies, because cancelUri stays set until
			// a matching download consumes it.
			cancelUri = intent.getStringExtra("fr.evdaro.sourateyassen.extra.FROM_URI");
		}
		// The CANCEL intent is still queued so that the service stops once its queue is done
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("fr.evdaro.sourateyassen.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Already handled in onStartCommand
			return;
		}
		String from = intent.getStringExtra("fr.evdaro.sourateyassen.extra.FROM_URI");
		String to = intent.getStringExtra("fr.evdaro.sourateyassen.extra.TO_PATH");
		String accept = intent.getStringExtra("fr.evdaro.sourateyassen.extra.ACCEPT_HEADER");
		boolean autoplay = intent.getBooleanExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", false);
		boolean overwrite = intent.getBooleanExtra("fr.evdaro.sourateyassen.extra.OVERWRITE", false);
		ArrayList<String> unacceptables = intent.getStringArrayListExtra("fr.evdaro.sourateyassen.extra.UNACCEPTABLE_MIME_TYPES");

		File target = new File(to);
		// A kept file is reported as DOWNLOADED with no DOWNLOADING before it.
		if (target.exists() && !overwrite) {
			// The file is already there and is kept
			broadcast("fr.evdaro.sourateyassen.FileDownloader.broadcast.DOWNLOADED", from, to, autoplay, null);
			return;
		}

		broadcast("fr.evdaro.sourateyassen.FileDownloader.broadcast.DOWNLOADING", from, to, autoplay, null);
		// Partial data never sits at TO_PATH; it is moved there only once complete.
		File temp = new File(to + ".tmp");
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(from).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			try {
				int code = connection.getResponseCode();
				// Any other status fails the download, including a redirect that HttpURLConnection
				// did not follow.
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + from);
				}
				// Example: "audio/mpeg; charset=UTF-8" is compared as "audio/mpeg", ignoring case.
				String type = connection.getContentType();
				if (type != null && unacceptables != null) {
					// Parameters such as the charset are left out of the comparison
					String mimeType = type.split(";")[0].trim();
					for (String unacceptable : unacceptables) {
						if (unacceptable.equalsIgnoreCase(mimeType)) {
							throw new IOException("Unacceptable content type " + type + " for " + from);
						}
					}
				}

				boolean cancelled = false;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						// Checked after each read, so a cancel takes effect within one buffer of
						// at most 8192 bytes, or once the blocked read returns.
						if (from.equals(cancelUri)) {
							cancelled = true;
							break;
						}
						out.write(buffer, 0, n);
					}
				} finally {
					// Both streams are closed before the temporary file is deleted or renamed.
					out.close();
					in.close();
				}

				if (cancelled) {
					// Cleared so that a later download of the same URI is not cancelled as well.
					cancelUri = "";
					temp.delete();
					broadcast("fr.evdaro.sourateyassen.FileDownloader.broadcast.CANCELLED", from, to, autoplay, null);
					return;
				}
				// The old file is removed first for the overwrite case, where renameTo onto an
				// existing file may fail.
				target.delete();
				if (!temp.renameTo(target)) {
					throw new IOException("Unable to move " + temp + " to " + to);
				}
			} finally {
				connection.disconnect();
			}
			broadcast("fr.evdaro.sourateyassen.FileDownloader.broadcast.DOWNLOADED", from, to, autoplay, null);
		} catch (IOException e) {
			// This is also reached when the rename fails, so no temporary file is left. A null
			// exception message leaves ERROR without ERROR_MESSAGE, and the cache receiver then
			// sends its generic error.
			temp.delete();
			broadcast("fr.evdaro.sourateyassen.FileDownloader.broadcast.ERROR", from, to, autoplay, e.getMessage());
		}
	}

	private void broadcast(String action, String from, String to, boolean autoplay, String error) {
		Intent broadcast = new Intent(action);
		// The default category is added because the receivers filter on it.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", from);
		broadcast.putExtra("fr.evdaro.sourateyassen.extra.TO_PATH", to);
		broadcast.putExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", autoplay);
		if (error != null) {
			broadcast.putExtra("fr.evdaro.sourateyassen.extra.ERROR_MESSAGE", error);
		}
		sendBroadcast(broadcast);
	}
}
