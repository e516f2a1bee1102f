package com.galsario.remote.session.input;

import com.galsario.remote.service.ClientServiceApi;

/**
 * Sends pointer events of one session to the remote side. Pointer index is the remote touch slot.
 */
public abstract class InputEventBase {

    public abstract void attach(long sessionId, ClientServiceApi service);

    public abstract void detach(long sessionId, ClientServiceApi service);

    public abstract void sendPointerDown(int index, int x, int y);

    public abstract void sendPointerUp(int index, int x, int y);

    public abstract void sendPointerMove(int index, int x, int y);
}
