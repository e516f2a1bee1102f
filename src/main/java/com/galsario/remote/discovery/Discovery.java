package com.galsario.remote.discovery;

import com.galsario.remote.jni.StreamError;

/**
 * Probe errors the discovery library reports; the native side sends a ProbeError ordinal.
 */
public class Discovery {
    public enum ProbeError {
        ERROR_NONE,
        ERROR_SOCKET_UNREACHABLE,
        ERROR_SOCKET_TIMEOUT,
        ERROR_SOCKET_PROXY_AUTH_FAILED,
        ERROR_SSL_HANDSHAKE,
        ERROR_BAD_RESPONSE
    }

    public static class ProbeError2 {
        private final ProbeError error;
        private final StreamError streamError;

        public ProbeError2(ProbeError error, StreamError streamError) {
            this.error = error;
            this.streamError = streamError;
        }

        public ProbeError getError() {
            return error;
        }

        /**
         * The error with its socket and SSL numbers, for tracking.
         */
        public String getDescription() {
            return error + (streamError == null ? "" : "(" + streamError.getSocketErr() + "," + streamError.getSslErr() + ")");
        }

        @Override
        public String toString() {
            return getDescription();
        }
    }
}
