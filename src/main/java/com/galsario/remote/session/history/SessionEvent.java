package com.galsario.remote.session.history;

/**
 * One line of a session's history: when, what kind and how it went.
 */
public class SessionEvent {
    public enum EventType {SESSION_CONNECT, FILE_FTC, FILE_OPERATION, FILE_UPLOAD, FILE_DOWN}

    public enum Action {START, SUCCESS, CANCEL, FAILED, STOP}

    private final long timestamp;
    private final EventType type;
    private final Action action;

    public SessionEvent(EventType type, Action action) {
        this.timestamp = System.currentTimeMillis();
        this.type = type;
        this.action = action;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public EventType getType() {
        return type;
    }

    public Action getAction() {
        return action;
    }
}
