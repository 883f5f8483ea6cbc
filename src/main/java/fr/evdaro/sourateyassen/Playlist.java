package fr.evdaro.sourateyassen;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, with the current track, the playlist and repeat modes and the
 * playback state. Positions are those of the built order, which the list rows show; shuffle only
 * changes the play order that next and previous follow, and going back to SEQUENTIAL restores the
 * built order. The folder is the asset folder that the
 * asset tracks' URIs are relative to; it is also the playlist's id unless one was given.
 */
public class Playlist {

	private final String id;
	private final String folder;
	private final List<AudioItem> tracks;
	// The play order; PlaylistFile saves it
	final List<AudioItem> playOrder;
	private int currentIndex;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlaybackState state = PlaybackState.Stopped;
	private final PlaylistLoadMode loadMode;
	private final String ownerClassName;

	/**
	 * playOrder holds the tracks in play order; no track is current yet.
	 */
	Playlist(String id, String folder, List<AudioItem> tracks, List<AudioItem> playOrder, PlaylistLoadMode loadMode, String ownerClassName) {
		this.id = id;
		this.folder = folder;
		this.tracks = tracks;
		this.playOrder = playOrder;
		// Starts at -1, the value for no current track. PlaylistBuilder and PlaylistFile set the
		// index later.
		this.currentIndex = -1;
		this.loadMode = loadMode;
		this.ownerClassName = ownerClassName;
	}

	/**
	 * Kept for the callers that call it before comparing playlists: a playlist holds no shared
	 * state to set up, so there is nothing to do.
	 */
	static void ensureInitialized() {
	}

	/**
	 * A playlist is expanded by its manager (built in the background, then saved and reloaded)
	 * when any of its tracks is fetched by URI rather than read from the assets.
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Only as many types as there are files are checked, so the types array must be at least
		// that long.
		for (int i = 0; i < files.length; i++) {
			if (parseType(types[i]) != PlayerType.ASSET) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Track types are the lower-case names of PlayerType.
	 */
	static PlayerType parseType(String type) {
		// Locale.US keeps the upper-casing stable; in a Turkish locale "file" would not become
		// "FILE". An unknown name throws IllegalArgumentException.
		return PlayerType.valueOf(type.toUpperCase(Locale.US));
	}

	public String getId() {
		return id;
	}

	public String getFolder() {
		return folder;
	}

	/**
	 * The tracks in their built order.
	 */
	public List<AudioItem> getTracks() {
		// A copy, so callers cannot change the built order. The items themselves are shared.
		return new ArrayList<AudioItem>(tracks);
	}

	/**
	 * The settings that an expansion carries over: modes, load mode and owner class name.
	 */
	public Bundle getOptions() {
		// These keys must match the ones that PlaylistBuilder.setOptions and PlaylistFile.write
		// use.
		Bundle options = new Bundle();
		options.putString("playlistMode", playlistMode.name());
		options.putString("repeatMode", repeatMode.name());
		options.putString("loadMode", loadMode.name());
		options.putString("ownerClassName", ownerClassName);
		return options;
	}

	public int size() {
		return tracks.size();
	}

	/**
	 * The track at a position, or null for an invalid position.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.getUri() : null;
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < tracks.size());
	}

	/**
	 * -1 when no track is current.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * An invalid index clears the current track (-1).
	 */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return (currentIndex != -1) && (currentIndex == index);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the track that follows the current one in play order. A track that completes
	 * (AUTOMATIC) is played again in ONE_TRACK mode. Past the last track the playlist starts over
	 * in ALL_TRACKS mode; otherwise the current track stays and false is returned, as it is for an
	 * empty playlist.
	 */
	public boolean moveToNext(AdvanceMode advanceMode) {
		if (playOrder.isEmpty()) {
			return false;
		}
		// Only a track that ended by itself repeats: a user's next still moves on, and with no
		// current track a track is picked.
		if ((advanceMode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1)) {
			return true;
		}
		// With no current track, indexOf gives -1, so next is 0 and play starts at the first track
		// in play order. Example: play order [C, A, B] with A current gives next 2, so B becomes
		// current.
		int next = playOrder.indexOf(getCurrentItem()) + 1;
		if (next < playOrder.size()) {
			// currentIndex stays a position in the built order; play order only decides which
			// track comes next.
			currentIndex = tracks.indexOf(playOrder.get(next));
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = tracks.indexOf(playOrder.get(0));
			return true;
		}
		return false;
	}

	/**
	 * Moves to the track before the current one in play order. Before the first track the
	 * playlist goes to the last track in ALL_TRACKS mode; otherwise the current track stays and
	 * false is returned.
	 */
	public boolean moveToPrevious() {
		if (playOrder.isEmpty()) {
			return false;
		}
		// With no current track, previous is -2, so this fails unless ALL_TRACKS wraps to the last
		// track.
		int previous = playOrder.indexOf(getCurrentItem()) - 1;
		if (previous >= 0) {
			currentIndex = tracks.indexOf(playOrder.get(previous));
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = tracks.indexOf(playOrder.get(playOrder.size() - 1));
			return true;
		}
		return false;
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	/**
	 * Going back to SEQUENTIAL restores the built order. Shuffle itself is done by shuffle().
	 */
	public void setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
		if (playlistMode == PlaylistMode.SEQUENTIAL) {
			reorder(tracks);
		}
	}

	/**
	 * Puts the tracks in a new random play order.
	 */
	public void shuffle() {
		List<AudioItem> shuffled = new ArrayList<AudioItem>(tracks);
		// Shuffles a copy, so tracks keeps the built order that positions and the list rows rely
		// on.
		Collections.shuffle(shuffled);
		reorder(shuffled);
	}

	private void reorder(List<AudioItem> order) {
		// Cleared and refilled in place rather than replaced, because the field is final and
		// PlaylistFile reads this same list.
		playOrder.clear();
		playOrder.addAll(order);
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public PlaybackState getState() {
		return state;
	}

	public void setState(PlaybackState state) {
		this.state = state;
	}

	/**
	 * Position of this very item, or -1.
	 */
	public int indexOf(AudioItem item) {
		return tracks.indexOf(item);
	}

	/**
	 * Position of the first track with this URI, or -1.
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			// Every track must have a URI. A null argument simply matches nothing.
			if (tracks.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Two playlists are the same playlist when they have the same id, whatever their tracks.
	 */
	public boolean isSamePlaylist(Playlist playlist) {
		// A playlist with a null id is never the same playlist as any other, not even itself.
		return (playlist != null) && (id != null) && id.equals(playlist.id);
	}

	/**
	 * The same tracks in the same play order.
	 */
	public boolean hasSameTracks(Playlist playlist) {
		// Play order is compared, so the same tracks in a different shuffle do not count as the
		// same.
		if ((playlist == null) || (playlist.playOrder.size() != playOrder.size())) {
			return false;
		}
		for (int i = 0; i < playOrder.size(); i++) {
			if (!AudioItem.isSameTrack(playOrder.get(i), playlist.playOrder.get(i))) {
				return false;
			}
		}
		return true;
	}
}
