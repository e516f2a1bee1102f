package com.galsario.remote.session.gesture;

/**
 * Which remote touch slots (0 to 31) have a finger down.
 */
public final class TouchTracker {
    private static final boolean[] down = new boolean[32];

    private TouchTracker() {
    }

    public static synchronized void reset() {
        java.util.Arrays.fill(down, false);
    }

    /**
     * Marks the slot and returns whether it was down before.
     */
    public static synchronized boolean setDown(int slot, boolean isDown) {
        boolean was = down[slot];
        down[slot] = isDown;
        return was;
    }
}
