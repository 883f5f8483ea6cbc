/*
 * Holds one shared SecondSentinel, created when this class initializes.
 */
package fr.evdaro.sourateyassen;

final class SecondSentinelHolder {
    public static final SecondSentinel secondSentinel = new SecondSentinel((byte) 0);
}
