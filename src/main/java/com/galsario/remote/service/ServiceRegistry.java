package com.galsario.remote.service;

import android.app.Service;

import com.galsario.remote.session.builder.Session;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps, for the application, the running client service, its server status and the sessions it
 * holds.
 */
public class ServiceRegistry implements ServiceHandle {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Main");

    private Service service;
    private ClientServiceEvent.ServerStatus status = ClientServiceEvent.ServerStatus.STATUS_SERVER_UNDEFINED;
    private final Map<Long, Session> sessions = Collections.synchronizedMap(new LinkedHashMap<>());

    public Service getService() {
        return service;
    }

    public ClientServiceEvent.ServerStatus getStatus() {
        return status;
    }

    public Map<Long, Session> getSessions() {
        synchronized (sessions) {
            return new LinkedHashMap<>(sessions);
        }
    }

    @Override
    public void onServiceCreated(Service service) {
        this.service = service;
    }

    @Override
    public void onServiceStarted() {
        LOG.trace("");
    }

    @Override
    public void onServiceDestroyed() {
        service = null;
        sessions.clear();
    }

    @Override
    public void onServerStatusChanged(ClientServiceEvent.ServerStatus status) {
        this.status = status;
    }

    @Override
    public void onSessionAdded(Session session) {
        sessions.put(session.sessionId, session);
    }

    @Override
    public void onSessionStopped(Session session) {
        if (session != null) {
            sessions.remove(session.sessionId);
        }
    }

    @Override
    public void onSessionDisconnected(Session session, int pausedCount, int resumedCount, Session.SESSION_TYPE resumedType) {
        onSessionStopped(session);
    }

    @Override
    public void onSessionPaused(Session session) {
        LOG.trace("paused:{}", session);
    }

    @Override
    public void onSessionResumed(Session session) {
        LOG.trace("resumed:{}", session);
    }

    @Override
    public void refresh() {
        LOG.trace("sessions:{}", sessions.size());
    }
}
