/*
 * Runs a file transfer session on top of Session, pairing the base connection with a file manager
 * and a transfer progress model, both created for this session id when the session is built. It
 * keeps data and command receivers on the inherited channels. Resume replaces any receiver that
 * stop has cancelled, and stop cancels and waits for both before recording a STOP event in the
 * session event store. trackConnectionSuccess fills the connection tracking entry with
 * first-screen timing and sends it to the tracking manager.
 */
package com.galsario.remote.session.builder;

import com.galsario.remote.filemanager.core.FileManager;
import com.galsario.remote.session.TrackingHub;
import com.galsario.remote.session.history.SessionEvent;
import com.galsario.remote.session.history.SessionEventStore;
import com.galsario.remote.session.filetransfer.model.TransferProgressModel;
import com.galsario.remote.session.receiver.CmdReceiver;
import com.galsario.remote.session.receiver.DataReceiver;
import com.galsario.remote.tracking.SessionSettings;
import com.galsario.remote.tracking.TrackingEntry;
import com.galsario.remote.tracking.TrackingReporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferSession extends Session {
    private final Logger log = LoggerFactory.getLogger("ST-Session");

    //Tracking
    public final TrackingEntry sessionTrackingEntry;
    public final SessionSettings connTrackingEntry;
    //Data Receiver

    public DataReceiver dataReceiver;
    public CmdReceiver cmdReceiver;

    private final FileManager fileManager;
    private final TransferProgressModel transferCache;

    private FileTransferSession(Builder builder) {
        super(
                builder.context,
                builder.sessionId,
                builder.deviceId,
                builder.password,
                builder.server,
                builder.sessionMonitor,
                builder.jniClient,
                Session.SESSION_TYPE.FILE_TRANSFER
        );
        status = builder.status;
        startTime = builder.startTime;
        sessionTrackingEntry = builder.sessionTrackingEntry;
        connTrackingEntry = builder.connTrackingEntry;
        dataReceiver = new DataReceiver(dataChannel);
        cmdReceiver = new CmdReceiver(cmdChannel);

        // The file manager comes from the native client and stays bound to this session id for the
        // life of the session.
        fileManager = builder.jniClient.createFileManager(builder.sessionId);
        transferCache = new TransferProgressModel(builder.sessionId);
        serverInfo = builder.serverInfo;
    }

    public TransferProgressModel getJniClient() {
        return transferCache;
    }

    public FileManager getCacheStore() {
        return fileManager;
    }

    @Override
    public void start() {
        log.trace("");
        super.start();
    }

    @Override
    public void resume() {
        super.resume();
        // Receivers cancelled by an earlier stop are replaced on the same channels, and live ones
        // are kept, so the session can be resumed after stop.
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
        // Each receiver is cancelled and waited for in turn; an interrupt is only logged, so the
        // stop event below is still recorded.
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

        // The STOP event is recorded only after both receivers have been waited for.
        SessionEventStore.getInstance().record(sessionId, Session.SESSION_TYPE.FILE_TRANSFER, SessionEvent.Action.STOP);
    }

    @Override
    public final void trackConnectionSuccess() {
        log.trace("");
        // A missing connection entry throws IllegalArgumentException.
        if (connTrackingEntry == null) {
            throw new IllegalArgumentException("connTrackingEntry should not allow empty");
        }
        // If the stored start time cannot be parsed, the duration is skipped and the error logged,
        // but the first-screen time and success result are still set and reported. A start of 1000
        // with a current time of 3500 gives 2500.
        try {
            long startTime = Long.valueOf(connTrackingEntry.getStartTime());
            long firstScreenDuration = System.currentTimeMillis() - startTime;//ms
            connTrackingEntry.setFirstScreenDuration(String.valueOf(firstScreenDuration));
        } catch (Exception e) {
            log.error("doConnectionSuccessTracking calculate duration for first screen shown up exception:\n", e);
        }
        String firstScreenTime = Long.toString(System.currentTimeMillis());
        connTrackingEntry.setFirstScreenTime(firstScreenTime);
        connTrackingEntry.setResult(SessionSettings.TrackingCode.RESULT_SUCSSESS);

        new TrackingReporter().report(TrackingHub.CasTrackingManager.getInstance(), connTrackingEntry);
    }

    /**
     * build hands this builder to the private constructor, which is the only way to create the
     * session.
     */
    public static class Builder extends Session.Builder {

        @Override
        public Session build() {
            return new FileTransferSession(this);
        }

    }

}
