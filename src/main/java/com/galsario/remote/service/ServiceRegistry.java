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
 * holds, and shows the service's notification while sessions run.
 */
public class ServiceRegistry implements ServiceHandle {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Main");

    private final ClientNotifier notifier = new ClientNotifier();
    private Service service;
    private ClientService.ServerStatus status = ClientService.ServerStatus.STATUS_SERVER_UNDEFINED;
    private final Map<Long, Session> sessions = Collections.synchronizedMap(new LinkedHashMap<>());

    public Service getService() {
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
    public void onServiceCreated(Service service) {
        this.service = service;
        notifier.start(service, service);
    }

    private void updateNotification(Session session) {
        notifier.updateNotificationByCount(0, sessions.size(), session == null ? null : session.sessionType);
    }

    @Override
    public void onServiceStarted() {
        LOG.trace("");
    }

    @Override
    public void onServiceDestroyed() {
        service = null;
        sessions.clear();
        notifier.cancelAll();
    }

    @Override
    public void onServerStatusChanged(ClientService.ServerStatus status) {
        this.status = status;
    }

    @Override
    public void onSessionAdded(Session session) {
        sessions.put(session.sessionId, session);
        updateNotification(session);
    }

    @Override
    public void onSessionStopped(Session session) {
        if (session != null) {
            sessions.remove(session.sessionId);
            updateNotification(session);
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
