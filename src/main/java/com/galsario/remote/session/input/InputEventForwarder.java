/*
 * Sends pointer events to the client service, tagged with the session id stored by attach. Until
 * attach is called, or after detach, every event is dropped because no service is held.
 */
package com.galsario.remote.session.input;

import com.galsario.remote.bean.InputEvent;
import com.galsario.remote.service.ClientServiceApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>InputEventForwarder</code> class should be attach to a Service for forwarding all the common
 * Input Event to Remote side via Client Service
 */
public class InputEventForwarder extends InputEventBase {
    private final Logger log = LoggerFactory.getLogger("ST-InputEvent");

    private ClientServiceApi service;
    private long sessionId;

    @Override
    public final void attach(long sessionId, ClientServiceApi service) {
        this.sessionId = sessionId;
        this.service = service;
    }

    @Override
    public final void detach(long sessionId, ClientServiceApi service) {
        // The arguments are ignored, so detach clears the current session whichever id is passed.
        this.sessionId = 0;
        this.service = null;
    }

    @Override
    public final void sendPointerDown(int index, int x, int y) {
        if (service != null) {
            service.sendInputDown(sessionId, new InputEvent(index, x, y));
        }
    }

    @Override
    public void sendPointerUp(int index, int x, int y) {
        if (service != null) {
            // swap x and y only
            service.sendInputUp(sessionId, new InputEvent(index, y, x));
        }
    }

    @Override
    public void sendPointerMove(int index, int x, int y) {
        if (service != null) {
            // A move is sent through the same down call as sendPointerDown, with unswapped
            // coordinates.
            service.sendInputDown(sessionId, new InputEvent(index, x, y));
        }
    }
}
