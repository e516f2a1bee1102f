/*
 * Tracks user inactivity with two timed messages on a Handler. After the idle delay the state
 * moves from ACTIVE to IDLE, and after a further timeout delay it moves to TIMEOUT. start arms the
 * idle timer, reset pushes it back on each activity, and stop cancels both timers and returns to
 * ACTIVE. Each state change goes first to the single listener and then to the Observable
 * observers. start, stop, reset and the handler all lock the monitor, so timer messages and calls
 * from other threads do not interleave.
 */
package com.galsario.remote.idle;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.galsario.remote.idle.CountdownTimer.CountdownListener;
import com.galsario.remote.idle.CountdownTimer.IdleState;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdleMonitor extends Observable implements CountdownTimer {
    private final Logger log = LoggerFactory.getLogger("ST-Main");

    /**
     * Set by start and cleared by stop; handleMessage ignores messages that arrive while it is
     * false.
     */
    private boolean active = false;
    private long idleDelayMs = 0;
    private long timeoutDelayMs = 0;
    private IdleState state = IdleState.ACTIVE;
    private CountdownListener listener;

    private final TimerHandler timerHandler = new TimerHandler();

    public IdleMonitor setListener(final CountdownListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Setting the same state again notifies no one; setChanged must come before notifyObservers,
     * or the observers are skipped.
     */
    private synchronized void setState(final IdleState newState) {
        if (state != newState) {
            state = newState;
            if (listener != null) {
                switch (state) {
                    case ACTIVE:
                        listener.onActive();
                        break;

                    case IDLE:
                        listener.onIdle();
                        break;

                    case TIMEOUT:
                        listener.onTimeout();
                        break;
                }
            }

            setChanged();
            notifyObservers();
        }
    }

    @Override
    public void addObserver(final Observer observer) {
        log.trace("observer:{}", observer);
        super.addObserver(observer);
        if (observer != null) {
            // Pushes an update at once with a null argument, so a new observer can read the
            // current state without waiting for a change.
            observer.update(this, null);
        }
    }

    private class TimerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            synchronized (IdleMonitor.this) {
                if (!active) {
                    return;
                }
                switch (msg.what) {
                    case 0x01:
                        // Example: start(60000, 30000) at uptime T brings IDLE at T+60000 and,
                        // with no reset, TIMEOUT at T+90000.
                        timerHandler.sendEmptyMessageAtTime(0x02, SystemClock.uptimeMillis() + timeoutDelayMs);
                        setState(IdleState.IDLE);
                        break;

                    case 0x02:
                        setState(IdleState.TIMEOUT);
                        break;
                    default:
                        throw new RuntimeException("Unknown message " + msg);
                }
            }
        }
    }

    @Override
    public synchronized void start(long idleDelay, long timeoutDelay) {
        active = true;
        idleDelayMs = idleDelay;
        timeoutDelayMs = timeoutDelay;
        timerHandler.removeMessages(0x01);
        timerHandler.removeMessages(0x02);
        // Clearing both message kinds first means a repeated start replaces the old schedule
        // instead of adding to it.
        timerHandler.sendEmptyMessageAtTime(0x01, SystemClock.uptimeMillis() + idleDelayMs);
        setState(IdleState.ACTIVE);
    }

    @Override
    public synchronized void stop() {
        active = false;
        timerHandler.removeMessages(0x01);
        timerHandler.removeMessages(0x02);
        setState(IdleState.ACTIVE);
    }

    @Override
    public synchronized void reset() {
        if (!active) {
            return;
        }

        // A pending 0x02 means the state is IDLE, so activity returns it to ACTIVE. After TIMEOUT
        // no 0x02 is pending, so reset leaves TIMEOUT in place and only re-arms the idle timer.
        if (timerHandler.hasMessages(0x02)) {
            timerHandler.removeMessages(0x02);
            setState(IdleState.ACTIVE);
        }

        timerHandler.removeMessages(0x01);
        timerHandler.sendEmptyMessageAtTime(0x01, SystemClock.uptimeMillis() + idleDelayMs);
    }

}
