package com.galsario.remote.jni;

/**
 * Stand-in for the native engine's stream error value: the socket and SSL error numbers of a
 * failed connection.
 */
public class StreamError {
    private final int socketErr;
    private final int sslErr;

    public StreamError(int socketErr, int sslErr) {
        this.socketErr = socketErr;
        this.sslErr = sslErr;
    }

    public int getSocketErr() {
        return socketErr;
    }

    public int getSslErr() {
        return sslErr;
    }

    @Override
    public String toString() {
        return "StreamError{socket=" + socketErr + ", ssl=" + sslErr + '}';
    }
}
