package com.galsario.remote.utils.retry.api;

/**
 * A timer that fires again and again as its retry policy allows.
 */
public interface BuilderTimer {

    interface OnTimeoutListener {
        void onTimeout(long delay);
    }

    void setOnTimeoutListener(OnTimeoutListener listener);

    /**
     * Schedules the next firing and returns its delay in milliseconds, or -1 when the policy has
     * no attempt left (nothing is scheduled then).
     */
    long schedule();

    /**
     * Cancels a pending firing and starts the policy over.
     */
    void reset();
}
