package com.galsario.remote.service;

/**
 * A snapshot of the service's server status, as broadcast to its listeners.
 */
public class ClientServiceEvent {
    public final ClientService.ServerStatus status;

    ClientServiceEvent(ClientService.ServerStatus status) {
        this.status = status;
    }

    public boolean isStarted() {
        return status == ClientService.ServerStatus.STATUS_SERVER_STARTED;
    }

    public boolean isStopped() {
        return status == ClientService.ServerStatus.STATUS_SERVER_STOP
                || status == ClientService.ServerStatus.STATUS_SERVER_QUIT;
    }

    /**
     * The service's current status, changed first and published by snapshot().
     */
    public static class StatusHolder {
        private ClientService.ServerStatus status = ClientService.ServerStatus.STATUS_SERVER_UNDEFINED;

        public synchronized ClientServiceEvent snapshot() {
            return new ClientServiceEvent(status);
        }

        public synchronized void setStarting() {
            status = ClientService.ServerStatus.STATUS_SERVER_STARTING;
        }

        public synchronized void setStarted() {
            status = ClientService.ServerStatus.STATUS_SERVER_STARTED;
        }

        public synchronized void setStopping() {
            status = ClientService.ServerStatus.STATUS_SERVER_STOPPING;
        }

        public synchronized void setStopped() {
            status = ClientService.ServerStatus.STATUS_SERVER_STOP;
        }

        public synchronized void setQuit() {
            status = ClientService.ServerStatus.STATUS_SERVER_QUIT;
        }
    }
}
