/*
 * Holds one shared Sentinel, created when this class initializes.
 */
package fr.evdaro.sourateyassen;

final class SentinelHolder {
    public static final Sentinel sentinel = new Sentinel((byte) 0);
}
