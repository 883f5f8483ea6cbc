/*
 * Keeps the audio cache entries in a HashMap keyed by URI and flattens them into a Parcel for
 * storage. Setters create missing entries through entry() and then notify the single listener, if
 * one is set. Getters never add entries and fall back to CacheItem.empty() for unknown URIs. The
 * CREATOR reads fields back in the same order that writeToParcel writes them.
 */
package fr.evdaro.sourateyassen;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The AudioCache held in memory: a map from audio URI to CacheItem. It is Parcelable so that it can
 * be handed to AudioCacheSaver and back from AudioCacheLoader in intents.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
	
	static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	/**
	 * Only the entries are parcelled, not the listener, so a map read back has no listener until
	 * setListener is called.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private AudioCacheListener listener;
	
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap cache = new AudioCacheMap();
			// The layout is the entry count first, then for each entry: URI, path, progress,
			// status name, and the downloaded flag as 0 or 1.
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				String uri = in.readString();
				CacheItem item = new CacheItem();
				item.path = in.readString();
				item.progress = in.readInt();
				// The status is stored as the enum constant name; valueOf throws
				// IllegalArgumentException for a name that is not a CacheState constant.
				item.status = CacheState.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
				cache.items.put(uri, item);
			}
			return cache;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeInt(item.progress);
			// An entry whose status is null cannot be written, since name() would throw a
			// NullPointerException.
			out.writeString(item.status.name());
			out.writeInt(item.downloaded ? 1 : 0);
		}
	}

	@Override
	public void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the entry for the URI, adding it when the URI is new.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// Unknown URIs get CacheItem.empty() rather than null, so isDownloaded, getStatus and
		// getPath read its defaults without a null check.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The app's own folder on the external storage.
	 */
	@Override
	public String getCacheFolder() {
		return Environment.getExternalStorageDirectory().getPath() + "/Android/data/fr.evdaro.sourateyassen/cache";
	}

	@Override
	public boolean isKnown(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isDownloaded(String uri) {
		return getItem(uri).downloaded;
	}

	@Override
	public CacheState getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public String getPath(String uri) {
		return getItem(uri).path;
	}

	/**
	 * The file a download is written to before it is moved to its path.
	 */
	@Override
	public String getTempPath(String uri) {
		// For example, path /x/a.mp3 gives /x/a.mp3.tmp.
		return getPath(uri) + ".tmp";
	}

	@Override
	public void setProgress(String uri, int progress) {
		// setProgress and setStatus report just the changed field. setPath and setDownloaded
		// report the whole entry through onItemChanged.
		entry(uri).progress = progress;
		if (listener != null) {
			listener.onProgressChanged(uri, progress);
		}
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		entry(uri).status = status;
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	@Override
	public void setPath(String uri, String path) {
		CacheItem item = entry(uri);
		item.path = path;
		if (listener != null) {
			listener.onItemChanged(uri, item.progress, item.status);
		}
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded) {
		CacheItem item = entry(uri);
		item.downloaded = downloaded;
		if (listener != null) {
			listener.onItemChanged(uri, item.progress, item.status);
		}
	}

	@Override
	public void updateItem(String uri, int progress, CacheState status) {
		CacheItem item = entry(uri);
		item.progress = progress;
		item.status = status;
		if (listener != null) {
			listener.onItemChanged(uri, progress, status);
		}
	}

	@Override
	public String makePath(String from) {
		// Only the last path segment is kept. For example, a URI whose path ends in /audio/36.mp3
		// gives the cache folder plus /36.mp3, so two URIs ending in the same name map to the same
		// file.
		return getCacheFolder() + "/" + Uri.parse(from).getLastPathSegment();
	}
}
