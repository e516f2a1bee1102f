package com.galsario.remote.websocket.client;

import com.galsario.remote.websocket.protocol.message.WebsocketMessage;

/**
 * The app's WebSocket to the cloud's API gateway, over which the cloud pushes commands.
 */
public interface WebsocketClient {
    enum Option {
        OPTION_ADDRESS, OPTION_CONNECTION_TIMEOUT, OPTION_READ_TIMEOUT, OPTION_DEVICE_UUID, OPTION_AUTHORIZATION,
        OPTION_USER_AGENT, OPTION_PING_PONG
    }

    /**
     * The commands a message carries.
     */
    interface Listener {
        void onUploadLogRequest();

        void onPolicyUpdateRequest();

        void onForceLogOff(String reason);
    }

    /**
     * Everything that happens on the connection.
     */
    interface Events {
        void onPingPong(long timeout);

        void onMessage(WebsocketMessage message);

        void onError(ErrorInfo errorInfo);
    }

    class ErrorInfo {
        public final String message;

        public ErrorInfo(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return "ErrorInfo{" + message + '}';
        }
    }

    void setOption(Option option, Object value);

    void addListener(Listener listener, Events events);

    void removeListener(Listener listener, Events events);

    void connect();

    void disconnect();
}
