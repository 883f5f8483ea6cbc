package fr.evdaro.sourateyassen;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and hands the result to its callback.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; File.delete reports failure by returning false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// onPostExecute runs on the main thread, so the callback updates the cache there.
		callback.onDeleted(deleted);
	}
}
