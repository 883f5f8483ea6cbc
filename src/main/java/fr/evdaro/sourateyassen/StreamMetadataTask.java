package fr.evdaro.sourateyassen;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a SHOUTcast stream off the main thread and passes it to the listener unless
 * the task was cancelled. The status comes from the server's 7.html page, whose body reads
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song".
 */
final class StreamMetadataTask extends AsyncTask<String, Void, StreamMetadata> implements InfoTask {

	private StreamMetadataCallback listener;

	StreamMetadataTask(StreamMetadataCallback listener) {
		super();
		this.listener = listener;
	}

	/**
	 * Only the first stream URI is read. A server that does not answer, or an answer that cannot
	 * be parsed, yields StreamMetadata.empty().
	 */
	@Override
	protected StreamMetadata doInBackground(String... uris) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
			// Each timeout is 10 s, so a silent server ends in the empty result rather than
			// blocking.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// The server sends the page to browsers only, and the stream itself to anything else.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder page = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					page.append(line);
				}
				reader.close();
				// The song title comes last and may itself hold commas.
				String[] values = page.toString().replaceAll("<[^>]*>", "").split(",", 7);
				return new StreamMetadata(values[6].trim(), Integer.parseInt(values[1].trim()),
						Integer.parseInt(values[0].trim()), Integer.parseInt(values[4].trim()),
						Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
						Integer.parseInt(values[5].trim()));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return StreamMetadata.empty();
	}

	@Override
	protected void onCancelled() {
		// Clearing the listener makes a later onPostExecute do nothing.
		listener = null;
	}

	@Override
	protected void onPostExecute(StreamMetadata result) {
		// Checks both, so a cancel that arrives after the result is ready still stops the
		// callback.
		if (!isCancelled() && listener != null) {
			listener.onMetadataLoaded(result);
		}
	}
}
