/*
 * Stateless class that can be instantiated only inside its package.
 */
package fr.evdaro.sourateyassen;

public final class Sentinel {
    private Sentinel() {
        // Prevent outside initialization
    }

    Sentinel(byte unused) {
        this();
    }
}
