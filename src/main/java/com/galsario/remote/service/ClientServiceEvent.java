package com.galsario.remote.service;

import com.galsario.remote.service.ClientService.ServerStatus;

/**
 * A snapshot of the service's server status, as broadcast to its listeners.
 */
public class ClientServiceEvent {
    public final ServerStatus status;

    ClientServiceEvent(ServerStatus status) {
        this.status = status;
    }

    public boolean isStarted() {
        return status == ServerStatus.STATUS_SERVER_STARTED;
    }

    public boolean isStopped() {
        return status == ServerStatus.STATUS_SERVER_STOP
                || status == ServerStatus.STATUS_SERVER_QUIT;
    }

    /**
     * The service's current status, changed first and published by snapshot().
     */
    public static class StatusHolder {
        private ServerStatus status = ServerStatus.STATUS_SERVER_UNDEFINED;

        public synchronized ClientServiceEvent snapshot() {
            return new ClientServiceEvent(status);
        }

        public synchronized void setStarting() {
            status = ServerStatus.STATUS_SERVER_STARTING;
        }

        public synchronized void setStarted() {
            status = ServerStatus.STATUS_SERVER_STARTED;
        }

        public synchronized void setStopping() {
            status = ServerStatus.STATUS_SERVER_STOPPING;
        }

        public synchronized void setStopped() {
            status = ServerStatus.STATUS_SERVER_STOP;
        }

        public synchronized void setQuit() {
            status = ServerStatus.STATUS_SERVER_QUIT;
        }
    }
}
