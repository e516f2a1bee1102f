package com.galsario.remote.report;

/**
 * How a failed stream connection is described for tracking: the kind of failure with the socket
 * and SSL error numbers, e.g. "TYPE_SOCKET_TIMEOUT:110:0".
 */
public class StreamErrorTypes {
    public enum SocketErrorType {
        TYPE_SOCKET_UNREACH, TYPE_SOCKET_EOF, TYPE_SOCKET_TIMEOUT, TYPE_SOCKET_SSL_UNRECOVERABLE, TYPE_BAD_PROTOCOL,
        TYPE_RELAY_NOT_READY, TYPE_RELAY_BUSY
    }

    public static class DescriptionBuilder {
        private SocketErrorType type;
        private byte socketErr;
        private byte sslErr;

        public DescriptionBuilder setType(SocketErrorType type) {
            this.type = type;
            return this;
        }

        public DescriptionBuilder setSocketErr(byte socketErr) {
            this.socketErr = socketErr;
            return this;
        }

        public DescriptionBuilder setSslErr(byte sslErr) {
            this.sslErr = sslErr;
            return this;
        }

        public StringBuilder build() {
            return new StringBuilder().append(type).append(':').append(socketErr).append(':').append(sslErr);
        }
    }
}
