package fr.evdaro.sourateyassen;

/**
 * The status a SHOUTcast server gives for its stream: the title now playing, the stream status
 * (0 offline), the listener counts and the bitrate.
 */
final class StreamMetadata {

	// Shared instance for a server that did not answer; the callbacks compare with it by identity
	private static final StreamMetadata EMPTY = new StreamMetadata("", 0, 0, 0, 0, 0, 0);

	private final String streamTitle;
	private final int status;
	private final int currentListeners;
	private final int uniqueListeners;
	private final int peakListeners;
	private final int maxListeners;
	private final int bitrate;

	/**
	 * The arguments run title, status, current, unique, peak, max, bitrate, which is not the
	 * 7.html order, so the task maps each value by index.
	 */
	StreamMetadata(String streamTitle, int status, int currentListeners, int uniqueListeners,
			int peakListeners, int maxListeners, int bitrate) {
		this.streamTitle = streamTitle;
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
	}

	/**
	 * Always returns the one instance. A new StreamMetadata with the same values would fail the
	 * identity check.
	 */
	static StreamMetadata empty() {
		return EMPTY;
	}

	String getStreamTitle() {
		return streamTitle;
	}

	int getStatus() {
		return status;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getBitrate() {
		return bitrate;
	}
}
