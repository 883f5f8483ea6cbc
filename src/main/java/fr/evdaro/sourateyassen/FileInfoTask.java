package fr.evdaro.sourateyassen;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads tags from a file, given by its path, off the main thread and passes the result to the
 * listener unless the task was cancelled.
 */
final class FileInfoTask extends AsyncTask<String, Void, TrackInfo> implements InfoTask {

	private TrackInfoCallback listener;

	FileInfoTask(TrackInfoCallback listener) {
		super();
		this.listener = listener;
	}

	/**
	 * Only the first path is read. A file that cannot be read yields TrackInfo.empty().
	 */
	@Override
	protected TrackInfo doInBackground(String... paths) {
		// A new retriever for each run, so every task owns one and releases it in the finally
		// block whatever happens.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A path that cannot be read throws a RuntimeException here, which the catch below
			// turns into an empty result.
			retriever.setDataSource(paths[0]);
			// When the artist is missing, the album artist is used instead, as MetadataLoader does.
			return new TrackMetadataBuilder()
				.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
				.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
					? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
					: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
				.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
				.setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
				.setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
				.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
		} catch (RuntimeException e) {
			e.printStackTrace();
			return TrackInfo.empty();
		} finally {
			try {
				// Runs on both the success and failure paths, so the native retriever is never
				// kept after the task.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCancelled() {
		// Clearing the listener makes a later onPostExecute do nothing.
		listener = null;
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		// Both checks are needed: once cancelled, a result that is already computed is still
		// dropped.
		if (!isCancelled() && listener != null) {
			listener.onTrackInfoLoaded(result);
		}
	}
}
