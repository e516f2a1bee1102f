package com.galsario.remote.utils.retry.policy;

import com.galsario.remote.utils.retry.api.RetryPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * Retries at a fixed interval for the length of each stage in turn, e.g. every 5 s for 20 s, then
 * every 10 s for 30 s; the whole run of stages is gone through repeatCount times.
 */
public class MultiStageRetryPolicy implements RetryPolicy {
    private final List<long[]> stages;
    private final int repeatCount;
    private int stage;
    private int round;
    private long spentInStage;
    private long retries;

    private MultiStageRetryPolicy(Builder builder) {
        this.stages = builder.stages;
        this.repeatCount = builder.repeatCount;
    }

    @Override
    public synchronized long nextDelay() {
        while (round < repeatCount && stage < stages.size()) {
            long[] current = stages.get(stage);
            if (spentInStage + current[0] <= current[1]) {
                spentInStage += current[0];
                return current[0];
            }
            spentInStage = 0;
            if (++stage == stages.size()) {
                stage = 0;
                round++;
            }
        }
        return -1;
    }

    @Override
    public synchronized long nextRetry() {
        return ++retries;
    }

    @Override
    public synchronized void reset() {
        stage = 0;
        round = 0;
        spentInStage = 0;
        retries = 0;
    }

    public static class Builder {
        private final List<long[]> stages = new ArrayList<>();
        private int repeatCount = 1;

        /**
         * One stage: an attempt every interval milliseconds for duration milliseconds.
         */
        public Builder addStage(long interval, long duration) {
            stages.add(new long[]{interval, duration});
            return this;
        }

        public Builder setRepeatCount(int repeatCount) {
            this.repeatCount = repeatCount;
            return this;
        }

        public MultiStageRetryPolicy build() {
            return new MultiStageRetryPolicy(this);
        }
    }
}
