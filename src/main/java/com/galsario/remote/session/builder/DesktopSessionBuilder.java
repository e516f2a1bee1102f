/*
 * Builds desktop sessions. Unlike the chat and CMPT builders, createSession attaches tracking
 * entries derived from the client settings, the auto-retry flag and the cache store from the base
 * builder.
 */
package com.galsario.remote.session.builder;

import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.session.TrackingHub.CasTrackingManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopSessionBuilder extends SessionBuilder2 {

    private static final Logger LOG4 = LoggerFactory.getLogger("ST-SessionBuilder");

    public static class DesktopBuilder extends SessionBuilder2.Builder {
        @Override
        public SessionBuilder build() {
            setSessionType(Session.SESSION_TYPE.DESKTOP);
            return new DesktopSessionBuilder(this);
        }
    }

    /**
     * Private, so only code inside this class can construct one; here that is
     * DesktopBuilder.build(), which sets the DESKTOP type first.
     */
    private DesktopSessionBuilder(Builder builder) {
        super(builder);
    }

    @Override
    public Session createSession(ServerInfoBean info) {
        // A new tracking entry is created from the client settings on each call, while the same
        // settings object is passed as the connection tracking entry.
        final Session session = new DesktopSession.Builder()
                .setListener(null)
                .setId(getId())
                .setDeviceId(getDeviceId())
                .setSharedToken(8 == getServerBean().getCategory() ? getServerBean().getSharedToken() : "")
                .setJniClient(getJniClient())
                .setServer(getServerBean())
                .setServerInfo(info)
                .setStartTime(System.currentTimeMillis())
                .setSessionTrackingEntry(CasTrackingManager.CasTrackingFactory.create(getClientSettings()))
                .setConnTrackingEntry(getClientSettings())
                .setStatus(Session.SessionStatus.STATUS_SESSION_INITILIZED)
                .setAutoRetry(isRetryEnabled())
                .setCacheStore(getCacheStore())
                .build();
        return session;
    }
}
