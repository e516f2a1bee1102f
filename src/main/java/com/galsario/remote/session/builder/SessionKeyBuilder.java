/*
 * Collects a server and session type and combines them, together with the session id field, into
 * one long key through ObjectEquality.hashAll.
 */
package com.galsario.remote.session.builder;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.utils.ObjectEquality;

public final class SessionKeyBuilder {

    private ServerBean server;
    private Session.SESSION_TYPE sessionType;
    private Integer sessionId;

    /**
     * Setters return this so calls can be chained before getKey.
     */
    public SessionKeyBuilder setServer(ServerBean server) {
        this.server = server;
        return this;
    }

    public SessionKeyBuilder setSessionType(Session.SESSION_TYPE sessionType) {
        this.sessionType = sessionType;
        return this;
    }

    public long getKey() {
        return ObjectEquality.hashAll(server, sessionType, sessionId);
    }

}
