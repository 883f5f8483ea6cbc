package fr.evdaro.sourateyassen;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved as JSON in the app's files dir, with the time it was saved. A manager opens
 * the file to read its timestamp, then reads the playlist if the file is fresh enough. Setting
 * cancelReason from another thread stops an open or a read that has not started yet; a failed
 * file (not JSON, or not a playlist) reads as no playlist.
 */
public class PlaylistFile {

	/**
	 * When the file was written, in milliseconds; set by open.
	 */
	long timestamp;
	/**
	 * Any non-null reason counts as cancelled; the reason itself is not read here.
	 */
	volatile CancelReason cancelReason;

	private final Playlist playlist;
	private JSONObject json;
	private volatile boolean running;
	private volatile boolean done;
	private volatile boolean failed;

	/**
	 * A file to open and read.
	 */
	public PlaylistFile() {
		this.playlist = null;
	}

	/**
	 * A file to write this playlist to.
	 */
	public PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Throws FileNotFoundException when there is no such file.
	 */
	public void open(Context context, String filename) throws IOException {
		// A cancelled open reads nothing, so json stays null and read returns null.
		if (isCancelled()) {
			return;
		}
		running = true;
		// Opened outside the try, so a missing file throws FileNotFoundException to the caller.
		FileInputStream input = context.openFileInput(filename);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			// Malformed JSON or a missing timestamp sets failed. timestamp then keeps its earlier
			// value, 0 for a new object.
			json = new JSONObject(bytes.toString("UTF-8"));
			timestamp = json.getLong("timestamp");
		} catch (JSONException e) {
			failed = true;
		} finally {
			input.close();
			running = false;
			done = true;
		}
	}

	/**
	 * The playlist of the opened file, or null when it was cancelled or failed.
	 */
	public Playlist read(Context context) {
		if (isCancelled() || failed || (json == null)) {
			return null;
		}
		try {
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			JSONArray jsonTracks = json.getJSONArray("tracks");
			for (int i = 0; i < jsonTracks.length(); i++) {
				JSONObject track = jsonTracks.getJSONObject(i);
				tracks.add(new AudioItem(track.getString("uri"), track.getString("title"), track.getString("artist"),
						track.getString("album"), track.getString("year"), track.getString("description"),
						PlayerType.valueOf(track.getString("type"))));
			}
			List<AudioItem> items = new ArrayList<AudioItem>();
			JSONArray order = json.getJSONArray("order");
			for (int i = 0; i < order.length(); i++) {
				// order holds built positions. Example: [2, 0, 1] plays the third track first,
				// then the first, then the second.
				items.add(tracks.get(order.getInt(i)));
			}
			// folder and ownerClassName may be absent and read back as null; every other key is
			// required.
			Playlist playlist = new Playlist(json.getString("id"), json.optString("folder", null), tracks, items,
					PlaylistLoadMode.valueOf(json.getString("loadMode")), json.optString("ownerClassName", null));
			// SEQUENTIAL resets play order to the built order, while SHUFFLE keeps the saved order
			// instead of shuffling again.
			playlist.setPlaylistMode(PlaylistMode.valueOf(json.getString("playlistMode")));
			playlist.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
			playlist.setState(PlaybackState.valueOf(json.getString("state")));
			// Set last. A saved index that is out of range gives no current track.
			playlist.setCurrentIndex(json.getInt("currentIndex"));
			return playlist;
		} catch (JSONException e) {
			failed = true;
		}
		return null;
	}

	/**
	 * Writes the playlist with the current time as its timestamp.
	 */
	public void write(Context context, String filename) throws IOException {
		if (isCancelled()) {
			return;
		}
		running = true;
		try {
			List<AudioItem> tracks = playlist.getTracks();
			JSONArray jsonTracks = new JSONArray();
			for (AudioItem item : tracks) {
				JSONObject track = new JSONObject();
				track.put("uri", item.getUri());
				track.put("title", item.getTitle());
				track.put("artist", item.getArtist());
				track.put("album", item.getAlbum());
				track.put("year", item.getYear());
				track.put("description", item.getDescription());
				track.put("type", item.getType().name());
				jsonTracks.put(track);
			}
			JSONArray order = new JSONArray();
			for (AudioItem item : playlist.playOrder) {
				// Each play-order item is saved as its position in the built list, which read maps
				// back to the track.
				order.put(tracks.indexOf(item));
			}
			JSONObject json = new JSONObject();
			// The save time, which a manager later compares to decide whether the file is fresh.
			json.put("timestamp", System.currentTimeMillis());
			json.put("id", playlist.getId());
			// put with a null value leaves the key out; read restores it as null through
			// optString.
			json.put("folder", playlist.getFolder());
			json.put("loadMode", playlist.getOptions().getString("loadMode"));
			json.put("ownerClassName", playlist.getOptions().getString("ownerClassName"));
			json.put("playlistMode", playlist.getPlaylistMode().name());
			json.put("repeatMode", playlist.getRepeatMode().name());
			json.put("state", playlist.getState().name());
			json.put("currentIndex", playlist.getCurrentIndex());
			json.put("tracks", jsonTracks);
			json.put("order", order);
			FileOutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				// Written as UTF-8, the charset that open decodes with.
				output.write(json.toString().getBytes("UTF-8"));
			} finally {
				output.close();
			}
		} catch (JSONException e) {
			failed = true;
			// Reported as IOException, the only checked exception that write declares; failed is
			// set as well.
			throw new IOException(e.getMessage());
		} finally {
			running = false;
			done = true;
		}
	}

	public boolean isCancelled() {
		return cancelReason != null;
	}

	public boolean isFailed() {
		return failed;
	}

	/**
	 * Neither opened nor written yet.
	 */
	public boolean isPending() {
		return !running && !done;
	}

	public boolean isRunning() {
		return running;
	}
}
