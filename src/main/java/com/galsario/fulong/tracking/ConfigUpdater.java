package com.galsario.fulong.tracking;

import java.net.URL;

/**
 * Settings of the API tracking reports: where they go, through which proxy, what the client tells
 * about itself, and whether tracking is on.
 */
public final class ConfigUpdater {
    private static final ConfigUpdater INSTANCE = new ConfigUpdater();

    private final ClientInfo clientInfo = new ClientInfo();
    private volatile boolean debug;
    private volatile boolean proxyEnabled;
    private volatile String proxyUser;
    private volatile String proxyPassword;
    private volatile URL trackingUrl;
    private volatile boolean enabled = true;
    private volatile boolean updated;

    public static ConfigUpdater getInstance() {
        return INSTANCE;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setProxy(boolean proxyEnabled, String user, String password) {
        this.proxyEnabled = proxyEnabled;
        this.proxyUser = user;
        this.proxyPassword = password;
    }

    public void setTrackingUrl(URL url) {
        this.trackingUrl = url;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Whether the tracking settings were refreshed from the server since sign-in. */
    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
}
