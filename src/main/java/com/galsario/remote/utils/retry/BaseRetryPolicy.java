/*
 * Keeps the attempt count for retry policies. nextRetry raises it and throws IllegalStateException
 * once it passes the maximum, and reset sets it back to zero.
 */
package com.galsario.remote.utils.retry;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galsario.remote.utils.retry.api.RetryPolicy;

public abstract class BaseRetryPolicy implements RetryPolicy, Serializable {
    private final Logger   log = LoggerFactory.getLogger("ST-WS");
    private       long    maxRetries;
    private       long    retryCount;

    protected BaseRetryPolicy(long maxRetries) {
        this.maxRetries = maxRetries;
    }

    protected final long getMaxRetries() {
        return maxRetries;
    }

    protected final long getRetryCount() {
        return retryCount;
    }

    @Override
    public void reset() {
        retryCount = 0;
    }

    @Override
    public final long nextRetry() {
        // Increments before comparing. With maxRetries 2, the first two calls return 1 and 2, and
        // the third throws with the count left at 3.
        if (++retryCount > maxRetries) {
            throw new IllegalStateException("Had reach the Maximum number of retries");
        } else {
            return retryCount;
        }
    }
}
