package com.galsario.remote.bean;

import com.galsario.remote.session.builder.Session;

/**
 * The options one connection to a computer is opened with: the kind of session, and what the
 * building steps learn on the way (relay through the gateway, several sessions at once, native
 * resolution, intro, administrator sign-in, remote bubble).
 */
public class SessionConnectOption {
    private final Session.SESSION_TYPE sessionType;
    private boolean active = true;
    private boolean gatewayRelay;
    private boolean multiSession;
    private boolean nativeResolution;
    private boolean showIntro;
    private boolean adminLogin;
    private boolean hideRemoteBubble;

    private SessionConnectOption(Builder builder) {
        this.sessionType = builder.sessionType;
    }

    public Session.SESSION_TYPE getSessionType() {
        return sessionType;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setGatewayRelay(boolean gatewayRelay) {
        this.gatewayRelay = gatewayRelay;
    }

    /**
     * The relay was found through the gateway, so the relay's address comes from the gateway URL.
     */
    public boolean isRelayUrlEnabled() {
        return gatewayRelay;
    }

    /**
     * Commands to the computer go through the gateway's relay.
     */
    public boolean isCommandRelayEnabled() {
        return gatewayRelay;
    }

    public boolean isMultiSession() {
        return multiSession;
    }

    public void setMultiSession(boolean multiSession) {
        this.multiSession = multiSession;
    }

    /**
     * A computer that takes several sessions is asked for a new one rather than the running one.
     */
    public boolean isNewSessionRequested() {
        return multiSession;
    }

    public void setNativeResolution(boolean nativeResolution) {
        this.nativeResolution = nativeResolution;
    }

    public void setShowIntro(boolean showIntro) {
        this.showIntro = showIntro;
    }

    public void setAdminLogin(boolean adminLogin) {
        this.adminLogin = adminLogin;
    }

    public void setHideRemoteBubble(boolean hideRemoteBubble) {
        this.hideRemoteBubble = hideRemoteBubble;
    }

    public static class Builder {
        private Session.SESSION_TYPE sessionType = Session.SESSION_TYPE.DESKTOP;

        public Builder setSessionType(Session.SESSION_TYPE sessionType) {
            this.sessionType = sessionType;
            return this;
        }

        public SessionConnectOption build() {
            return new SessionConnectOption(this);
        }
    }
}
