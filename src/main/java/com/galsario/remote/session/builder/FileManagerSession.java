/*
 * Builds file transfer sessions. Builder.build fixes the session type to FILE_TRANSFER before
 * creating this builder. createSession then turns the id, device id, native client and server
 * bean, plus the given server info, into a FileTransferSession, using the current time as start
 * time and an initialized status.
 */
package com.galsario.remote.session.builder;

import com.galsario.remote.bean.ServerInfoBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileManagerSession extends SessionBuilder2 {

    private static final Logger LOG = LoggerFactory.getLogger("ST-SessionBuilder");

    protected FileManagerSession(SessionBuilder2.Builder builder) {
        super(builder);
    }

    @Override
    public Session createSession(ServerInfoBean serverInfo) {
        return new FileTransferSession.Builder()
            .setListener(null)
            .setId(getId())
            .setDeviceId(getDeviceId())
            .setSharedToken(8 == getServerBean().getCategory() ? getServerBean().getSharedToken() : "")
            .setJniClient(getJniClient())
            .setServer(getServerBean())
            .setServerInfo(serverInfo)
            .setStartTime(System.currentTimeMillis())
            .setSessionTrackingEntry(null)
            .setConnTrackingEntry(null)
            .setStatus(Session.SessionStatus.STATUS_SESSION_INITILIZED)
            .build();
    }

    public static class Builder extends SessionBuilder2.Builder {
        @Override
        public SessionBuilder build() {
            setSessionType(Session.SESSION_TYPE.FILE_TRANSFER);
            return new FileManagerSession(this);
        }
    }
}
