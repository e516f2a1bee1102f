/*
 * Defines the contract for objects that connect to a server and produce a Session, together with
 * the types they report through: lifecycle phases, native builder states, numbered error codes
 * tied to tracking result codes, socket-level error info and a result snapshot. Implementations
 * are driven through build(), start(), resumeFromPause(), updateState() and stop(), and expose
 * their phase, result and timed messages. Listeners receive phase changes and messages, each with
 * a time value.
 */
package com.galsario.remote.session.builder;

import android.os.IInterface;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.jni.StreamError;
import com.galsario.remote.tracking.SessionSettings.TrackingCode;
import com.galsario.remote.report.StreamErrorTypes;

import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface SessionBuilder {
    /**
     * Interface fields are implicitly public static final, so every implementer and nested type
     * shares this logger.
     */
    Logger LOG = LoggerFactory.getLogger("ST-SessionBuilder");

    class SessionTypeCodes {
        /**
         * Maps session type 1, 2 and 3 to the strings "0", "1" and "2"; any other value, including
         * 0, returns null.
         */
        public static String toCode(int sessionType) {
            LOG.trace("type:{}", sessionType);
            String result = null;
            switch (sessionType) {
                case 3:
                    result = "2";
                    break;
                case 2:
                    result = "1";
                    break;
                case 1:
                    result = "0";
            }
            return result;
        }
    }

    long getId();

    /**
     * Declared to throw InterruptedException, so callers must handle interruption of the calling
     * thread.
     */
    Session build() throws InterruptedException;

    void resumeFromPause();

    void start();

    /**
     * Takes a native-side SessionBuilderState together with an error and server info, whereas
     * getState() reports a SessionPhase.
     */
    void updateState(SessionBuilderState state, BuilderError error, ServerInfoBean serverInfo);

    void stop(boolean cancel);
    /* ------------------------ session interface  -----------------------------------*/

    SessionPhase getState();

    SessionBuilderResult getResult();

    String getDeviceId();

    ServerBean getServerBean();

    SessionConfig getSessionConfig();

    Session.SESSION_TYPE getSessionType();

    LinkedHashMap<SessionMessage, Long> getMessageTimes();

    void postMessage(SessionMessage msg, Long value);
    /* ------------------------ session interface  end   -----------------------------------*/

    enum SessionPhase {
        INIT,
        STARTED,
        PAUSE,
        RESUME,
        READY,
        STOPPING,
        STOPPED,
        FINISH
    }

    /**
     * Extending Android's IInterface requires implementers to provide asBinder(), so the listener
     * can be handed across a Binder boundary.
     */
    interface SessionBuilderListener extends IInterface {
        /**
         * Each callback carries a time value. onMessage passes the message value as a primitive
         * long, while postMessage takes a Long.
         */
        void onStateChanged(long time, SessionPhase state,SessionBuilderResult result);

        void onMessage(long time, SessionMessage msg, long value,ServerBean serverBean);
    }

    enum SessionMessage {
        MSG_WAIT_PERMISSION
    }

    /**
     * Each constant pairs a numeric code with the tracking result code to report (null where none
     * is given) and a recoverable flag.
     */
    enum ErrorCode {
        ERROR_NONE(0, null, false),
        // connect builder
        ERROR_CONNECT_BUILDER_CANCEL(257, null, false),
        ERROR_CONNECT_BUILDER_BUSY(258, null, false),
        ERROR_CONNECT_BUILDER_EXCEPTION(259, null, false),
        // stream proxy
        ERROR_PROXY_NEED_AUTH(257, null, false),
        ERROR_PROXY_AUTH_FAILED(258, null, false),
        // auth authentication
        ERROR_AUTH_NEED_OSC(273, null, true),
        ERROR_AUTH_BAD_KEY(274, null, false),
        ERROR_AUTH_FAILED(275, TrackingCode.RESULT_ERROR_STREAMER_REJECT, true),
        ERROR_AUTH_EMPTY_PWD(276, null, true),
        ERROR_AUTH_PROXY(277, TrackingCode.RESULT_ERROR_STREAMER_REJECT, false),
        // feature handshake
        ERROR_FEAT_MAX_CONCURRENT(289, TrackingCode.RESULT_ERROR_STREAMER_REJECT, false),
        ERROR_FEAT_STREAMER_NOT_SUPPORT(290, TrackingCode.RESULT_ERROR_STREAMER_FEAT_NOT_SUPPORT, false),
        ERROR_FEAT_NO_ACCESS_PERMISSION_FILETRANSFER(291, TrackingCode.RESULT_ERROR_STREAMER_FEAT_NOT_SUPPORT, false),
        ERROR_FEAT_NO_ACCESS_PERMISSION_CHAT(292, TrackingCode.RESULT_ERROR_STREAMER_FEAT_NOT_SUPPORT, false),
        // fulong
        ERROR_FULONG_UNKNOWN(512, TrackingCode.RESULT_ERROR_API_WO_RESCODE, false),
        ERROR_FULONG_TIMEOUT(513, TrackingCode.RESULT_ERROR_API_WO_RESCODE, false),
        ERROR_FULONG_NEED_RELAY(514, TrackingCode.RESULT_ERROR_STREAMER_FEAT_NOT_SUPPORT, false),
        ERROR_FULONG_AUTH_FAILED(515, TrackingCode.RESULT_ERROR_API_W_RESCODE, false),
        ERROR_FULONG_INVALID_TOKEN(516, TrackingCode.RESULT_ERROR_API_W_RESCODE, false),
        ERROR_FULONG_NEED_REFRESH(517, TrackingCode.RESULT_ERROR_API_W_RESCODE, false),
        ERROR_FULONG_NOT_ALLOWED(518, TrackingCode.RESULT_ERROR_API_W_RESCODE, false),
        ERROR_FULONG_UNKNOWN_JSON(519, TrackingCode.RESULT_ERROR_API_W_RESCODE, false),
        //handshake
        ERROR_HANDSHAKE_FAILED(768, TrackingCode.RESULT_ERROR_PROBE_ONLINE, false),
        ERROR_HANDSHAKE_ONLINE_FAILED(769, TrackingCode.RESULT_ERROR_PROBE_ONLINE, false),
        ERROR_HANDSHAKE_OFFLINE_FAILED(770, TrackingCode.RESULT_ERROR_PROBE_OFFLINE, false),
        // cmd relay
        ERROR_CMD_RELAY_FAILED(1024, TrackingCode.RESULT_ERROR_SOCKET_SSL, false),
        // session connect
        ERROR_SESSION_CONNECT_FAILED(1280, TrackingCode.RESULT_ERROR_SOCKET_SSL, false),;

        private int code;
        public TrackingCode resultCode;
        public final boolean recoverable;

        /**
         * The third argument is stored as recoverable.
         */
        ErrorCode(int code, TrackingCode resCode, boolean offline) {
            this.code = code;
            this.resultCode = resCode;
            this.recoverable = offline;
        }

    }

    /**
     * Pairs a tracking result code with a socket error type. NONE, CLOSED_BY_HOST and CANCEL carry
     * neither, and AUTH carries only a tracking code, so NativeErrorInfo.describe() returns null
     * for all four.
     */
    enum BuilderError {
        BUILDER_ERROR_NONE(null, null),

        BUILDER_ERROR_SOCKET_CANNOT_CONNECT(TrackingCode.RESULT_ERROR_SOCKET_SSL, StreamErrorTypes.SocketErrorType.TYPE_SOCKET_UNREACH),
        BUILDER_ERROR_SOCKET_PROXY_AUTH_FAILED(TrackingCode.RESULT_ERROR_SOCKET_SSL, StreamErrorTypes.SocketErrorType.TYPE_SOCKET_UNREACH),
        BUILDER_ERROR_SOCKET_CLOSED_BY_PEER(TrackingCode.RESULT_ERROR_SOCKET_SSL, StreamErrorTypes.SocketErrorType.TYPE_SOCKET_EOF),
        BUILDER_ERROR_SOCKET_CLOSED_BY_HOST(null, null),
        BUILDER_ERROR_SOCKET_TIMEOUT(TrackingCode.RESULT_ERROR_SOCKET_SSL, StreamErrorTypes.SocketErrorType.TYPE_SOCKET_TIMEOUT),
        BUILDER_ERROR_SOCKET_SSL_UNRECOVERABLE(TrackingCode.RESULT_ERROR_SOCKET_SSL, StreamErrorTypes.SocketErrorType.TYPE_SOCKET_SSL_UNRECOVERABLE),
        BUILDER_ERROR_BAD_PROTOCOL(TrackingCode.RESULT_ERROR_SOCKET_SSL, StreamErrorTypes.SocketErrorType.TYPE_BAD_PROTOCOL),
        BUILDER_ERROR_RELAY_NOT_READY(TrackingCode.RESULT_ERROR_SOCKET_SSL, StreamErrorTypes.SocketErrorType.TYPE_RELAY_NOT_READY),
        BUILDER_ERROR_RELAY_BUSY(TrackingCode.RESULT_ERROR_SOCKET_SSL, StreamErrorTypes.SocketErrorType.TYPE_RELAY_BUSY),
        BUILDER_ERROR_CANCEL(null, null),
        BUILDER_ERROR_AUTH(TrackingCode.RESULT_ERROR_STREAMER_REJECT, null);

        public TrackingCode resultCode;
        public StreamErrorTypes.SocketErrorType socketErrorType;

        BuilderError(TrackingCode resultCode, StreamErrorTypes.SocketErrorType socketErrorType) {
            this.resultCode = resultCode;
            this.socketErrorType = socketErrorType;
        }
    }

    /**
     * Couples a BuilderError with the socket and SSL error numbers reported alongside it.
     */
    class NativeErrorInfo {

        public BuilderError error;
        StreamError streamError;

        /**
         * Wraps the raw socket and SSL numbers in a new StreamError.
         */
        public NativeErrorInfo(BuilderError error, int socket, int ssl) {
            this.error = error;
            this.streamError = new StreamError(socket, ssl);
        }

        public NativeErrorInfo(BuilderError error, StreamError streamError) {
            this.error = error;
            this.streamError = streamError;
        }

        /**
         * error must be non-null, since its socket type is read first. The StreamError numbers are
         * cast to byte, so values above 127 wrap (200 becomes -56). A missing StreamError
         * contributes 0 for both.
         */
        public String describe() {
            if (error.socketErrorType == null) {
                return null;
            }
            StreamErrorTypes.DescriptionBuilder builder = new StreamErrorTypes.DescriptionBuilder()
                    .setType(error.socketErrorType)
                    .setSocketErr(streamError != null ? (byte) streamError.getSocketErr() : 0)
                    .setSslErr(streamError != null ? (byte) streamError.getSslErr() : 0);
            return builder.build().toString();
        }

        @Override
        public String toString() {
            return "BuilderNativeErrorSet{"
                    + "error=" + error
                    + ", streamError=" + streamError
                    + "}";
        }
    }

    /**
     * Connection stages passed to updateState, running from idle through connecting,
     * authentication and channelling to ready, closing and dead.
     */
    enum SessionBuilderState {
        SESSION_BUILDER_IDLE,
        SESSION_BUILDER_CONNECTING,
        SESSION_BUILDER_CONNECTED,
        SESSION_BUILDER_AUTHENTICATING,
        SESSION_BUILDER_AUTH_ACK,
        SESSION_BUILDER_CHANNELLING,
        SESSION_BUILDER_READY,
        SESSION_BUILDER_CLOSING,
        SESSION_BUILDER_LOOP_EXIT,
        SESSION_BUILDER_DEAD
    }

    /**
     * Extra condition attached to a result through SessionBuilderResult.extraState.
     */
    enum ExtraState {
        NONE,
        WAIT_REMOTE_UPDATE_PRIVILEGE,
        WAIT_REMOTE_REBOOT
    }

    /**
     * Fields are public and mutable, but both constructors are private, so code outside
     * SessionBuilder obtains instances through SessionBuilderResultBuilder.
     */
    class SessionBuilderResult {
        public ErrorCode error;
        public String errorStr;
        /**
         * Boxed, so it stays null when the builder never set it.
         */
        public Integer authAck;
        public String deviceId;
        public ServerBean serverBean;
        public Session session;

        public ExtraState extraState;

        private SessionBuilderResult() {

        }

        /**
         * Copies each field reference; a null source leaves every field null.
         */
        private SessionBuilderResult(SessionBuilderResult result) {
            if (result == null) {
                return;
            }
            this.error = result.error;
            this.errorStr = result.errorStr;
            this.authAck = result.authAck;
            this.deviceId = result.deviceId;
            this.serverBean = result.serverBean;
            this.session = result.session;
            this.extraState = result.extraState;
        }

        /**
         * serverBean is left out of the string.
         */
        @Override
        public String toString() {
            return "SessionBuilderResult{"
                    + "error=" + error
                    + ", errorStr='" + errorStr + '\''
                    + ", authAck=" + authAck
                    + ", deviceId='" + deviceId + '\''
                    + ", session=" + session
                    + ", extraState='" + extraState + '\''
                    + '}';
        }

        public static class SessionBuilderResultBuilder {

            private final SessionBuilderResult result = new SessionBuilderResult();

            public SessionBuilderResultBuilder setError(ErrorCode error) {
                this.result.error = error;
                return this;
            }

            public SessionBuilderResultBuilder setErrorStr(String errorStr) {
                this.result.errorStr = errorStr;
                return this;
            }

            public SessionBuilderResultBuilder setAuthAck(Integer authAck) {
                this.result.authAck = authAck;
                return this;
            }

            public SessionBuilderResultBuilder setDeviceId(String deviceId) {
                this.result.deviceId = deviceId;
                return this;
            }

            public SessionBuilderResultBuilder setServerBean(ServerBean serverBean) {
                this.result.serverBean = serverBean;
                return this;
            }

            public SessionBuilderResultBuilder setSession(Session session) {
                this.result.session = session;
                return this;
            }

            public SessionBuilderResultBuilder setExtraState(ExtraState nextPhase) {
                this.result.extraState = nextPhase;
                return this;
            }

            /**
             * Returns a copy, so setters called on this builder afterwards do not change results
             * already built, and the same builder can produce variants.
             */
            public SessionBuilderResult build() {
                return new SessionBuilderResult(this.result);
            }

        }
    }
}
