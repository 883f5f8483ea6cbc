/*
 * Mutable playlist item whose owner is fixed at creation; title, artist, album and url start as
 * empty strings, and each item gets its own new, empty list of entries.
 */
package fr.evdaro.sourateyassen;

import java.util.ArrayList;
import java.util.List;

final class PlaylistEntry {

    final PlaylistContainer owner;
    String title;
    String artist;
    String album;
    String url;
    List entries;

    private PlaylistEntry(PlaylistContainer owner) {
        this.owner = owner;
	this.title = "";
	this.artist = "";
	this.album = "";
	this.url = "";
	this.entries = new ArrayList();

    }

    /**
     * The byte argument is ignored; this constructor only makes the private one reachable inside
     * the package.
     */
    PlaylistEntry(PlaylistContainer owner, byte unused) {
        this(owner);
    }
}
