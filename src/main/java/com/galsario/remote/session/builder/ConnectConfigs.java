/*
 * Maps an integer connect mode to a freshly built retry policy. Modes 1 to 3 use backoff policies
 * that differ in delays, retry caps and timeout; mode 4 uses a multi-stage policy.
 */
package com.galsario.remote.session.builder;

import com.galsario.remote.utils.retry.api.RetryPolicy;
import com.galsario.remote.utils.retry.BackoffRetryPolicy;
import com.galsario.remote.utils.retry.policy.MultiStageRetryPolicy;

public class ConnectConfigs {
    // Mode Fast
    private static RetryPolicy fastConfig() {
        // Timeout is 2 * 60 * 1000 = 120000 ms, the same as the general mode. Initial and max
        // delay are both 4000, and the retry cap is 10 against general's 120.
        return new BackoffRetryPolicy.Builder()
                .setInitialDelay(4000)
                .setStepDelay(0)
                .setMaxDelay(4000)
                .setTimeoutMillis(2 * 60 * 1000)
                .setMaxRetries(10)
                .build();
    }

    // Mode General
    private static RetryPolicy defaultConfig() {
        return new BackoffRetryPolicy.Builder()
                .setInitialDelay(0)
                .setStepDelay(0)
                .setMaxDelay(5000)
                .setTimeoutMillis(2 * 60 * 1000)
                .setMaxRetries(120)
                .build();
    }

    // Mode Slow
    private static RetryPolicy slowConfig() {
        // Timeout is 10 * 60 * 1000 = 600000 ms, five times that of the fast and general modes,
        // with the same retry cap of 120 as general.
        return new BackoffRetryPolicy.Builder()
                .setInitialDelay(30000)
                .setStepDelay(0)
                .setMaxDelay(4000)
                .setTimeoutMillis(10 * 60 * 1000)
                .setMaxRetries(120)
                .build();
    }

    // Mode Probe
    private static RetryPolicy probeConfig() {
        return new MultiStageRetryPolicy.Builder()
                .addStage(5 * 1000, 20 * 1000)
                .addStage(10 * 1000, 30 * 1000)
                .setRepeatCount(2)
                .build();
    }

    /**
     * Example: forLevel(3) returns the slow policy. Any value outside 1 to 4, including 0, leaves
     * retryPolicy null, so callers must handle a null return.
     */
    public static RetryPolicy forLevel(int connectMode) {
        RetryPolicy retryPolicy = null;
        switch (connectMode) {
            case 1:
                retryPolicy = defaultConfig();
                break;
            case 2:
                retryPolicy = fastConfig();
                break;
            case 3:
                retryPolicy = slowConfig();
                break;
            case 4:
                retryPolicy = probeConfig();
                break;
        }
        return retryPolicy;
    }
}
