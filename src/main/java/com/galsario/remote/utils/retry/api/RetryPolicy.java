package com.galsario.remote.utils.retry.api;

/**
 * Decides when to try again: nextDelay gives the wait in milliseconds before the next attempt (or
 * -1 to stop), nextRetry counts an attempt, reset starts over.
 */
public interface RetryPolicy {

    long nextDelay();

    long nextRetry();

    void reset();
}
