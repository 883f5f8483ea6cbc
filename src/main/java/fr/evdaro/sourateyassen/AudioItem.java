package fr.evdaro.sourateyassen;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Screens put it in Bundles and service intents, so it is Parcelable.
 * The URI of an asset is relative to the playlist folder.
 */
public class AudioItem implements Parcelable {

	private final String uri;
	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	private final String description;
	/**
	 * Decides the source: ASSET tracks are read from the app's assets, all others by their URI.
	 */
	private final PlayerType type;

	public AudioItem(String uri, String title, String artist, String album, String year, String description, PlayerType type) {
		this.uri = uri;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.description = description;
		this.type = type;
	}

	/**
	 * An item with no URI, which is the same track as no other item.
	 */
	public static AudioItem empty() {
		// Empty strings rather than null, so its getters never return null; its FILE type makes it
		// count as cacheable.
		return new AudioItem("", "", "", "", "", "", PlayerType.FILE);
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	public String getDescription() {
		return description;
	}

	public PlayerType getType() {
		return type;
	}

	public boolean isAsset() {
		return type == PlayerType.ASSET;
	}

	/**
	 * Shoutcast streams show their URI beside the title.
	 */
	public boolean isShoutcast() {
		return type == PlayerType.SHOUTCAST;
	}

	/**
	 * Anything that is not an asset is fetched by URI, so it can go through the cache.
	 */
	public boolean isCacheable() {
		return type != PlayerType.ASSET;
	}

	/**
	 * Two items are the same track when both exist and their URIs are equal and not empty.
	 */
	public static boolean isSameTrack(AudioItem item1, AudioItem item2) {
		// Only item1's URI is tested for null or empty. Two items with empty URIs are never the
		// same track, and a null item1 URI never matches.
		return (item1 != null) && (item2 != null) && (item1.uri != null) && (item1.uri.length() > 0)
				&& item1.uri.equals(item2.uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(description);
		// The type travels as its enum name and is read back with valueOf, so type must not be
		// null and a renamed constant no longer reads back.
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so these reads follow the order
			// writeToParcel wrote them in.
			return new AudioItem(source.readString(), source.readString(), source.readString(), source.readString(),
					source.readString(), source.readString(), PlayerType.valueOf(source.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
