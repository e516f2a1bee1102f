package com.galsario.remote.utils.retry;

import static org.junit.Assert.assertEquals;

import com.galsario.remote.utils.retry.policy.MultiStageRetryPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MultiStageRetryPolicyTest {

    @Test
    public void stagesRunInTurnForTheirLengthAndRepeat() {
        MultiStageRetryPolicy policy = new MultiStageRetryPolicy.Builder()
                .addStage(5, 20)
                .addStage(10, 30)
                .setRepeatCount(2)
                .build();
        List<Long> delays = new ArrayList<>();
        for (long d = policy.nextDelay(); d >= 0; d = policy.nextDelay()) {
            delays.add(d);
        }
        List<Long> round = Arrays.asList(5L, 5L, 5L, 5L, 10L, 10L, 10L);
        List<Long> expected = new ArrayList<>(round);
        expected.addAll(round);
        assertEquals(expected, delays);

        policy.reset();
        assertEquals(5L, policy.nextDelay());
    }
}
