package fr.evdaro.sourateyassen;

/**
 * Receives the stream status read by StreamMetadataTask.
 */
interface StreamMetadataCallback {

	/**
	 * Called from onPostExecute, and never after the task is cancelled.
	 */
	void onMetadataLoaded(StreamMetadata metadata);
}
