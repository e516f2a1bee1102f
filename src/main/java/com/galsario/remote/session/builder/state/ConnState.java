/*
 * Times one connection step and reports its result. start marks the step busy and stamps the start
 * time. stop marks it idle, records success, end time and duration, then reports to tracking and
 * to the listener. Subclasses implement connect, reset and three fill hooks, which stop reaches
 * through trackResult; trackResult picks the hooks from the connected flag and the context's
 * error. The listener decides retries and is told about each stop that passes the idle guard.
 */
package com.galsario.remote.session.builder.state;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.session.builder.SessionBuilder;
import com.galsario.remote.tracking.SessionSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConnState {
    private final Logger logger = LoggerFactory.getLogger("ST-SessionBuilder");

    private long startTime;
    private long endTime;
    private long duration;
    private boolean connected;
    /**
     * A new state starts idle, so the first start is accepted and a stop before any start is
     * ignored.
     */
    private boolean idle = true;

    /**
     * May be null, in which case shouldRetry returns false and no stop is reported.
     */
    private final ConnStateListener listener;

    public interface ConnStateListener {
        void onConnStopped(ConnState connState, boolean success);
        boolean isRetryAllowed(ConnState connState);
    }

    public ConnState(ConnStateListener l) {
        listener = l;
    }

    private final void setConnected(boolean connected) {
        if (this.connected != connected) {
            this.connected = connected;
            logger.trace("ConnState Change result --> {}", connected);
        }
    }

    protected final void setIdle(boolean idle) {
        if (this.idle != idle) {
            this.idle = idle;
            logger.trace("ConnState Change Idle status --> {}", idle);
        }
    }

    protected final boolean shouldRetry() {
        if (listener != null) {
            return listener.isRetryAllowed(this);
        }
        return false;
    }


    public final boolean getConnected() {
        return connected;
    }

    public final boolean getIdle() {
        return idle;
    }

    /**
     * A second start while busy is ignored and keeps the first start time, so duration is measured
     * from the first accepted start.
     */
    protected final void start(SessionBuildContext context) {
        logger.trace("mIsIdle:{}", idle);
        if (!idle) {
            logger.warn("ConnState is already started");
            return;
        }

        setIdle(false);
        startTime = System.currentTimeMillis();
    }

    /**
     * Only the first stop after a start counts. Duration is end minus start in milliseconds:
     * started at 1000 and stopped at 1750 gives 750.
     */
    protected final void stop(SessionBuildContext sessionContext, boolean success) {
        logger.trace("mIsIdle:{}", idle);
        if (idle) {
            logger.warn("ConnState is already stopped");
            return;
        }

        setIdle(true);
        setConnected(success);
        endTime = System.currentTimeMillis();
        setDuration(endTime - startTime);

        // Tracking runs before the listener, so tracking sees this attempt's result. Tracking is
        // skipped while the session context retries.
        if (!sessionContext.isRetryEnabled()) {
            trackResult(sessionContext.getTrackingInfo(), sessionContext.getError(), sessionContext.getServerBean());
        }
        if (listener != null) {
            listener.onConnStopped(this, success);
        }
    }

    private final void setDuration(long duration) {
        this.duration = duration;
    }

    public final long getDuration() {
        return duration;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final long getEndTime() {
        return endTime;
    }

    /**
     * A failed attempt with no error or with a cancel is not tracked. Otherwise the common hook
     * runs first, then the connected hook on success, or the error hook when the error is not
     * ERROR_NONE. A failure with ERROR_NONE gets only the common fields.
     */
    private final void trackResult(SessionSettings sessionTrackingInfo, SessionBuilder.ErrorCode error, ServerBean serverBean) {
        if (!getConnected() && (error == null || SessionBuilder.ErrorCode.ERROR_CONNECT_BUILDER_CANCEL == error)) {
            logger.warn("ConnState skip tracking, no match error type:{}", error);
            return;
        }
        fillTracking(sessionTrackingInfo, serverBean);
        if (getConnected()) {
            fillTrackingConnected(sessionTrackingInfo, serverBean);
        } else if (SessionBuilder.ErrorCode.ERROR_NONE != error) {
            fillTrackingError(sessionTrackingInfo, error);
        }
    }


    protected abstract void fillTracking(SessionSettings trackingInfo, ServerBean service);

    protected abstract void fillTrackingError(SessionSettings trackingInfo, SessionBuilder.ErrorCode builderError);

    public abstract void connect(SessionBuildContext context);

    protected abstract void fillTrackingConnected(SessionSettings trackingInfo, ServerBean service);

    public abstract void reset();
}
