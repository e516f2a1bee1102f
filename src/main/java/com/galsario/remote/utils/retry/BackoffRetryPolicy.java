/*
 * Hands out waits between retry attempts. The first nextDelay call starts a clock and returns the
 * initial delay. Later calls return a step-based delay from BackoffCalculator until the retry
 * count passes its maximum or the timeout has elapsed, and from then on they return -1. Only
 * nextRetry in the base class advances the count, so callers pair nextRetry with nextDelay. reset
 * clears both the count and the clock.
 */
package com.galsario.remote.utils.retry;

import com.galsario.remote.utils.retry.backoff.BackoffCalculator;

public class BackoffRetryPolicy extends BaseRetryPolicy {
    private final long timeoutMillis;
    private final int stepDelay;
    private final int maxDelay;
    /**
     * Zero means the clock has not started. The first nextDelay call sets it and reset clears it.
     */
    private       long          startTime;
    private final long initialDelay;

    private BackoffRetryPolicy(com.galsario.remote.utils.retry.BackoffRetryPolicy.Builder builder) {
        super(builder.maxRetries);
        this.timeoutMillis = builder.timeoutMillis;
        this.stepDelay = builder.stepDelay;
        this.maxDelay = builder.maxDelay;
        this.initialDelay = builder.initialDelay;
    }

    @Override
    public long nextDelay() {
        // Reads the count kept by nextRetry, which increments before it throws. With maxRetries 3,
        // a fourth nextRetry throws and leaves the count at 4, so nextDelay then returns -1.
        if (getRetryCount() > getMaxRetries()) {
            return -1; // Max retry count reached
        } else if (startTime == 0L) {
            startTime = System.currentTimeMillis();
            return initialDelay;
        } else if (System.currentTimeMillis() - startTime > timeoutMillis) {
            return -1; // Timeout since the first delay reached
        } else {
            return BackoffCalculator.calculateDelay(stepDelay, maxDelay);
        }
    }

    /**
     * Starts over: the count and the time the timeout runs from.
     */
    @Override
    public void reset() {
        super.reset();
        startTime = 0L;
    }

    /**
     * Fields left unset stay zero. With maxRetries zero, the first nextRetry throws.
     */
    public static class Builder {
        private long timeoutMillis;
        private int  stepDelay;
        private int  maxDelay;
        private long initialDelay;
        private long maxRetries;

        public Builder() {
        }

        public com.galsario.remote.utils.retry.BackoffRetryPolicy.Builder setTimeoutMillis(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        public com.galsario.remote.utils.retry.BackoffRetryPolicy.Builder setStepDelay(int stepDelay) {
            this.stepDelay = stepDelay;
            return this;
        }

        public com.galsario.remote.utils.retry.BackoffRetryPolicy.Builder setMaxDelay(int maxDelay) {
            this.maxDelay = maxDelay;
            return this;
        }

        public com.galsario.remote.utils.retry.BackoffRetryPolicy.Builder setInitialDelay(int initialDelay) {
            this.initialDelay = initialDelay;
            return this;
        }

        public com.galsario.remote.utils.retry.BackoffRetryPolicy.Builder setMaxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        public com.galsario.remote.utils.retry.BackoffRetryPolicy build() {
            return new com.galsario.remote.utils.retry.BackoffRetryPolicy(this);
        }
    }
}
