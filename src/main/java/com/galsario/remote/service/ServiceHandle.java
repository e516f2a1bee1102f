package com.galsario.remote.service;

import android.app.Service;

import com.galsario.remote.session.builder.Session;

/**
 * The application's view of the client service: told of the service's life and of its sessions.
 */
public interface ServiceHandle {
    void onServiceCreated(Service service);

    void onServiceStarted();

    void onServiceDestroyed();

    void onServerStatusChanged(ClientService.ServerStatus status);

    void onSessionAdded(Session session);

    void onSessionStopped(Session session);

    void onSessionDisconnected(Session session, int pausedCount, int resumedCount, Session.SESSION_TYPE resumedType);

    void onSessionPaused(Session session);

    void onSessionResumed(Session session);

    void refresh();
}
