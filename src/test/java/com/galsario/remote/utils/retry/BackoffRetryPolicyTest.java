package com.galsario.remote.utils.retry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackoffRetryPolicyTest {

    @Test
    public void aResetPolicyWaitsItsWholeTimeoutAgain() throws Exception {
        BackoffRetryPolicy policy = new BackoffRetryPolicy.Builder()
                .setInitialDelay(4000)
                .setTimeoutMillis(20)
                .setMaxRetries(10)
                .build();
        assertEquals(4000L, policy.nextDelay());
        Thread.sleep(50);
        assertEquals(-1L, policy.nextDelay());

        policy.reset();
        assertEquals(4000L, policy.nextDelay());
    }
}
