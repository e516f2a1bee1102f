package com.galsario.remote.session.control;

/**
 * Session-wide choices the toolbar and the auto-login prompt make for the running desktop session:
 * whether the remote computer signs in by itself after a restart, and which monitor to show.
 */
public final class AutoLoginManager {
    private static final AutoLoginManager INSTANCE = new AutoLoginManager();

    private boolean enabled;
    private long monitorId = -1;

    private AutoLoginManager() {
    }

    public static AutoLoginManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void switchMonitor(long monitorId) {
        this.monitorId = monitorId;
    }
}
