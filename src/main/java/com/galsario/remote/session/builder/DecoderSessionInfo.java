package com.galsario.remote.session.builder;

import com.galsario.remote.JNILib2;

/**
 * What a decoder needs to pull a session's video from the engine.
 */
public class DecoderSessionInfo {
    private final long sessionId;
    private final JNILib2 jniLib;

    public DecoderSessionInfo(long sessionId, JNILib2 jniLib) {
        this.sessionId = sessionId;
        this.jniLib = jniLib;
    }

    public long getSessionId() {
        return sessionId;
    }

    public JNILib2 getJniLib() {
        return jniLib;
    }
}
