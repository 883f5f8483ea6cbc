package fr.evdaro.sourateyassen;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. Screens build from their string arrays (files, titles, descriptions, types);
 * a PlaylistManager expands an existing playlist on its worker thread, and may cancel the build
 * from the main thread.
 */
public class PlaylistBuilder {

	private String id;
	private String folder;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private int position = -1;
	private PlaybackState state = PlaybackState.Stopped;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
	private String ownerClassName;

	/**
	 * Set from the main thread while build or addResourceTracks runs on a worker, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile boolean running;
	/**
	 * Stays true after any build, whether it returned a playlist, returned null or threw, so
	 * isPending is false from then on.
	 */
	private volatile boolean finished;

	/**
	 * The context is not kept; setTracks takes its own.
	 */
	public PlaylistBuilder(Context context) {
	}

	/**
	 * Expands the playlist with this id and folder.
	 */
	public PlaylistBuilder(String id, String folder) {
		this.id = id;
		this.folder = folder;
	}

	/**
	 * The asset folder, which is also the id when none was given.
	 */
	public PlaylistBuilder setFolder(String folder) {
		this.folder = folder;
		return this;
	}

	/**
	 * Adds the tracks named by the four string arrays.
	 */
	public PlaylistBuilder setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		Resources resources = context.getResources();
		return addResourceTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
	}

	/**
	 * One track per file, with the title, description and type at the same position.
	 */
	public PlaylistBuilder addResourceTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		// Checked for each track, so a cancel stops adding tracks partway through; build then
		// returns null.
		for (int i = 0; (i < files.length) && !cancelled; i++) {
			// Artist, album and year start empty. The titles, descriptions and types arrays must
			// be at least as long as files.
			tracks.add(new AudioItem(files[i], titles[i], "", "", "", descriptions[i], Playlist.parseType(types[i])));
		}
		return this;
	}

	public PlaylistBuilder addTracks(List<AudioItem> tracks) {
		this.tracks.addAll(tracks);
		return this;
	}

	/**
	 * The current index of the built playlist.
	 */
	public PlaylistBuilder setPosition(int position) {
		this.position = position;
		return this;
	}

	public PlaylistBuilder setState(PlaybackState state) {
		this.state = state;
		return this;
	}

	/**
	 * Takes the modes, load mode and owner class name that Playlist.getOptions gives.
	 */
	public PlaylistBuilder setOptions(Bundle options) {
		if (options != null) {
			// A missing key keeps the current value. An unknown name throws
			// IllegalArgumentException from valueOf.
			playlistMode = PlaylistMode.valueOf(options.getString("playlistMode", playlistMode.name()));
			repeatMode = RepeatMode.valueOf(options.getString("repeatMode", repeatMode.name()));
			loadMode = PlaylistLoadMode.valueOf(options.getString("loadMode", loadMode.name()));
			ownerClassName = options.getString("ownerClassName", ownerClassName);
		}
		return this;
	}

	public PlaylistBuilder setLoadMode(PlaylistLoadMode loadMode) {
		this.loadMode = loadMode;
		return this;
	}

	public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	public PlaylistBuilder setOwnerClassName(String ownerClassName) {
		this.ownerClassName = ownerClassName;
		return this;
	}

	/**
	 * Null once cancelled. A SHUFFLE playlist starts in a random play order.
	 */
	public Playlist build() {
		running = true;
		try {
			if (cancelled) {
				return null;
			}
			// Two copies: one stays the built order and the other becomes the play order. The
			// builder's own list is shared with neither.
			Playlist playlist = new Playlist((id != null) ? id : folder, folder, new ArrayList<AudioItem>(tracks),
					new ArrayList<AudioItem>(tracks), loadMode, ownerClassName);
			// A position out of range leaves no current track.
			playlist.setCurrentIndex(position);
			playlist.setState(state);
			playlist.setRepeatMode(repeatMode);
			// Set after the index. The mode only changes the play order, so the current track
			// stays the same.
			playlist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
			// Checked again because a cancel may arrive during the build; a late cancel discards
			// the finished playlist.
			return cancelled ? null : playlist;
		} finally {
			running = false;
			finished = true;
		}
	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Not built yet.
	 */
	public boolean isPending() {
		return !running && !finished;
	}

	public boolean isRunning() {
		return running;
	}
}
