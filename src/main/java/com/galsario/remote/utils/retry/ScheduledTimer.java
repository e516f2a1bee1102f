package com.galsario.remote.utils.retry;

import android.os.Handler;

import com.galsario.remote.utils.retry.api.BuilderTimer;
import com.galsario.remote.utils.retry.api.RetryPolicy;

/**
 * A BuilderTimer that posts its firings to a Handler, spaced as the retry policy says.
 */
public class ScheduledTimer implements BuilderTimer {
    private final Handler handler;
    private final RetryPolicy policy;
    private OnTimeoutListener listener;
    private Runnable pending;

    public ScheduledTimer(Handler handler, RetryPolicy policy) {
        this.handler = handler;
        this.policy = policy;
    }

    @Override
    public void setOnTimeoutListener(OnTimeoutListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized long schedule() {
        final long delay = policy.nextDelay();
        if (delay < 0) {
            return -1L;
        }
        try {
            policy.nextRetry();
        } catch (IllegalStateException e) {
            return -1L;
        }
        cancel();
        pending = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onTimeout(delay);
                }
            }
        };
        handler.postDelayed(pending, delay);
        return delay;
    }

    @Override
    public synchronized void reset() {
        cancel();
        policy.reset();
    }

    private void cancel() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }
}
