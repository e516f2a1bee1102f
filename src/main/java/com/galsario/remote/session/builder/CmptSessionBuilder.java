/*
 * Builds CMPT sessions the same way as the chat builder, except that createSession produces a
 * ReceiverSessionB. CmptBuilder sets the CMPT type on the builder before handing it to the
 * constructor.
 */
package com.galsario.remote.session.builder;

import com.galsario.remote.bean.ServerInfoBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmptSessionBuilder extends SessionBuilder2 {
    private static final Logger LOG3 = LoggerFactory.getLogger("ST-SessionBuilder");

    public static class CmptBuilder extends SessionBuilder2.Builder {
        @Override
        public SessionBuilder build() {
            setSessionType(Session.SESSION_TYPE.CMPT);
            return new CmptSessionBuilder(this);
        }
    }

    protected CmptSessionBuilder(Builder builder) {
        super(builder);
    }

    @Override
    public Session createSession(ServerInfoBean info) {
        // Returns a new session in the initialized status on every call, with the listener and
        // both tracking entries left null. A server bean whose category is not 8 gets no shared
        // token from it.
        final Session session = new ReceiverSessionB.Builder()
                .setListener(null)
                .setId(getId())
                .setDeviceId(getDeviceId())
                .setSharedToken(8 == getServerBean().getCategory()?getServerBean().getSharedToken():"")
                .setJniClient(getJniClient())
                .setServer(getServerBean())
                .setServerInfo(info)
                .setStartTime(System.currentTimeMillis())
                .setSessionTrackingEntry(null)
                .setConnTrackingEntry(null)
                .setStatus(Session.SessionStatus.STATUS_SESSION_INITILIZED)
                .build();
        return session;
    }
}
