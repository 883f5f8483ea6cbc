package fr.evdaro.sourateyassen;

/**
 * Owner of the PlaylistEntry objects read from one playlist; the entries only keep a reference
 * to it.
 */
final class PlaylistContainer {
}
