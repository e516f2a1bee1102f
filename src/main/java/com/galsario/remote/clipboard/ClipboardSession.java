/*
 * Per-session clipboard contract: attach and detach sources, start and stop sessions, read text.
 */
package com.galsario.remote.clipboard;

import java.util.Observable;

public interface ClipboardSession {
    void attach(long sessionId, Observable observable);
    void detach(long sessionId, Observable observable);
    void startSession(long sessionId);
    void stopSession(long sessionId);
    String getText2();
}
