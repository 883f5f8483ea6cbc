/*
 * Stateless class that can be instantiated only inside its package.
 */
package fr.evdaro.sourateyassen;

public final class SecondSentinel {
    private SecondSentinel() {
        // Prevent outside initialization
    }

    SecondSentinel(byte unused) {
        this();
    }
}
