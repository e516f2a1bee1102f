/*
 * Runs a session of type CHAT on top of Session, adding only the data and command receivers and
 * the tracking entries taken from the builder. start defers to the base class. Resume replaces any
 * receiver that an earlier stop cancelled with a new one on the same channel. Stop first stops the
 * base session, then cancels each receiver and waits for it to finish.
 */
package com.galsario.remote.session.builder;

import com.galsario.remote.session.receiver.CmdReceiver;
import com.galsario.remote.session.receiver.DataReceiver;
import com.galsario.remote.tracking.SessionSettings;
import com.galsario.remote.tracking.TrackingEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiverSessionA extends Session {
    private final Logger log = LoggerFactory.getLogger("ST-Session");
    //Tracking
    public final TrackingEntry sessionTrackingEntry;
    public final SessionSettings connTrackingEntry;
    //Data Receiver

    public DataReceiver dataReceiver;
    public CmdReceiver cmdReceiver;

    private ReceiverSessionA(Builder builder) {
        super(
                builder.context,
                builder.sessionId,
                builder.deviceId,
                builder.password,
                builder.server,
                builder.sessionMonitor,
                builder.jniClient,
                Session.SESSION_TYPE.CHAT
        );
        status = builder.status;
        startTime = builder.startTime;
        sessionTrackingEntry = builder.sessionTrackingEntry;
        connTrackingEntry = builder.connTrackingEntry;
        // Both receivers are built on the inherited channels when the session is created.
        dataReceiver = new DataReceiver(dataChannel);
        cmdReceiver = new CmdReceiver(cmdChannel);
        serverInfo = builder.serverInfo;
    }

    @Override
    public void start() {
        log.trace("");
        super.start();
    }

    @Override
    public void resume() {
        super.resume();
        // Replacing cancelled receivers lets the session be resumed after stop, while receivers
        // that are still live are kept.
        if (dataReceiver.isCancelled()) {
            dataReceiver = new DataReceiver(dataChannel);
        }
        if (cmdReceiver.isCancelled()) {
            cmdReceiver = new CmdReceiver(cmdChannel);
        }
    }

    @Override
    public void stop() {
        log.trace("");
        super.stop();
        // An interrupt while waiting is only logged, and the command receiver is still cancelled
        // afterwards.
        dataReceiver.cancel();
        try {
            dataReceiver.awaitStop(true);
        } catch (InterruptedException e) {
            log.error("Session data receiver stop exception:\n", e);
        }

        cmdReceiver.cancel();
        try {
            cmdReceiver.awaitStop(true);
        } catch (InterruptedException e) {
            log.error("Session cmd receiver stop exception:\n", e);
        }

    }

    /**
     * The private constructor can be reached only through this builder's build.
     */
    public static class Builder extends Session.Builder {
        @Override
        public Session build() {
            return new ReceiverSessionA(this);
        }
    }

}
