package com.galsario.remote.utils.retry.backoff;

import java.util.Random;

/**
 * Random waits between retries, so that many clients do not retry at the same moment.
 */
public class BackoffCalculator {
    private static final Random RANDOM = new Random();

    /**
     * A wait of at least stepDelay and at most maxDelay milliseconds.
     */
    public static long calculateDelay(int stepDelay, int maxDelay) {
        return valueBetween(stepDelay, Math.max(stepDelay, maxDelay));
    }

    /**
     * A random value from min to max, both included.
     */
    public static int valueBetween(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + RANDOM.nextInt(max - min + 1);
    }
}
