package fr.evdaro.sourateyassen;

/**
 * Kind of an audio item, which decides how it is played, cached and shared. The track type
 * arrays name it in lower case ("asset", "file", "stream", "shoutcast").
 */
public enum PlayerType {
	/** A file in the app's assets, under the playlist folder */
	ASSET,
	/** A file or URL that can be downloaded to the cache */
	FILE,
	/** A live stream */
	STREAM,
	/** A live shoutcast stream, whose URI is shown beside its title */
	SHOUTCAST;

	/**
	 * Live streams are neither cached, set as ringtones nor read as files.
	 */
	public boolean isLiveStream() {
		// Track type arrays and saved playlist files hold these names, so renaming a constant
		// breaks both. Any new live kind belongs in this test.
		return (this == STREAM) || (this == SHOUTCAST);
	}
}
