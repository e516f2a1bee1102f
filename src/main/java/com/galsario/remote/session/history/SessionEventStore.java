package com.galsario.remote.session.history;

import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.builder.SessionBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The history of this app run's sessions, kept per computer uuid and session type: connection
 * steps as the connectors report them, the stop of a session and the file events the file screen
 * adds.
 */
public class SessionEventStore {
    private static final SessionEventStore instance = new SessionEventStore();

    private final Map<String, List<SessionEvent>> events = new HashMap<>();
    private final Map<Long, String> uuids = new HashMap<>();

    public static SessionEventStore getInstance() {
        return instance;
    }

    private static String key(String uuid, Session.SESSION_TYPE type) {
        return type + "/" + uuid;
    }

    public synchronized List<SessionEvent> getEvents(String uuid, Session.SESSION_TYPE type) {
        List<SessionEvent> list = events.get(key(uuid, type));
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public synchronized void add(String uuid, Session.SESSION_TYPE type, SessionEvent event) {
        String key = key(uuid, type);
        List<SessionEvent> list = events.get(key);
        if (list == null) {
            list = new ArrayList<>();
            events.put(key, list);
        }
        list.add(event);
    }

    /**
     * Records the step a connector has reached; steps that tell nothing new are skipped.
     */
    public synchronized void record(SessionBuilder builder) {
        if (builder == null || builder.getState() == null) {
            return;
        }
        SessionEvent.Action action;
        switch (builder.getState()) {
            case STARTED:
                action = SessionEvent.Action.START;
                break;
            case READY:
                action = SessionEvent.Action.SUCCESS;
                break;
            case PAUSE:
                action = SessionEvent.Action.FAILED;
                break;
            case STOPPED:
                action = SessionEvent.Action.CANCEL;
                break;
            default:
                return;
        }
        uuids.put(builder.getId(), builder.getDeviceId());
        add(builder.getDeviceId(), builder.getSessionType(), new SessionEvent(SessionEvent.EventType.SESSION_CONNECT, action));
    }

    public void record(long sessionId, Session.SESSION_TYPE type, SessionEvent.Action action) {
        record(sessionId, type, new SessionEvent(SessionEvent.EventType.SESSION_CONNECT, action));
    }

    /**
     * Adds an event of the session with this id, under the computer the session was built for.
     */
    public synchronized void record(long sessionId, Session.SESSION_TYPE type, SessionEvent event) {
        String uuid = uuids.get(sessionId);
        if (uuid != null) {
            add(uuid, type, event);
        }
    }
}
