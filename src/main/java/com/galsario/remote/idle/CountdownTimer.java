package com.galsario.remote.idle;

/**
 * Counts down to idle and then to timeout; reset() restarts the count when the user is active.
 */
public interface CountdownTimer {
    enum IdleState {ACTIVE, IDLE, TIMEOUT}

    interface CountdownListener {
        void onActive();

        void onIdle();

        void onTimeout();
    }

    void start(long idleDelay, long timeoutDelay);

    void stop();

    void reset();
}
