package fr.evdaro.sourateyassen;

/**
 * The tags of a track, built by TrackMetadataBuilder. Any tag the file does not hold is null.
 */
final class TrackInfo {

	// Shared instance for a track whose tags could not be read
	private static final TrackInfo EMPTY = new TrackInfo("", "", "", "", "", "");

	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	private final String duration;
	private final String genre;

	/**
	 * The argument order matches TrackMetadataBuilder.build. Null tags are kept as they are.
	 */
	TrackInfo(String title, String artist, String album, String year, String duration, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.duration = duration;
		this.genre = genre;
	}

	/**
	 * Holds "" for every tag, whereas a built TrackInfo holds null for each tag it lacks.
	 */
	static TrackInfo empty() {
		return EMPTY;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}
}
