package com.galsario.remote.service;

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

    private ClientService service;
    private ClientService.ServerStatus status = ClientService.ServerStatus.STATUS_SERVER_UNDEFINED;
    private final Map<Long, Session> sessions = Collections.synchronizedMap(new LinkedHashMap<>());

    public ClientService getService() {
        return service;
    }

    public ClientService.ServerStatus getStatus() {
        return status;
    }

    public Map<Long, Session> getSessions() {
        synchronized (sessions) {
            return new LinkedHashMap<>(sessions);
        }
    }

    @Override
    public void onServiceCreated(ClientService service) {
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
    public void onServerStatusChanged(ClientService.ServerStatus status) {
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
