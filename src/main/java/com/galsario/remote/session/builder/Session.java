package com.galsario.remote.session.builder;

import com.galsario.remote.JNILib2;
import com.galsario.remote.bean.BenchmarkBean;
import com.galsario.remote.bean.ClipboardBean;
import com.galsario.remote.bean.ConnectOptionBean;
import com.galsario.remote.bean.InputEvent;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SessionCmdBean;
import com.galsario.remote.clipboard.ClipboardSession;
import com.galsario.remote.service.ClientService.SessionMessage;
import com.galsario.remote.service.CloudTaskController;
import com.galsario.remote.tracking.ConnTypes;
import com.galsario.remote.tracking.SessionSettings;
import com.galsario.remote.tracking.TrackingEntry;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One running remote session, kept by ClientService under its id. The engine reports its state
 * through the service's callbacks; requests go back to the engine through the JNI client.
 */
public abstract class Session {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Session");
    private static final AtomicInteger liveSessions = new AtomicInteger();

    public enum SESSION_TYPE {
        DESKTOP("remote"), CHAT("chat"), FILE_TRANSFER("file"), CMPT("cmpt");

        private final String typeString;

        SESSION_TYPE(String typeString) {
            this.typeString = typeString;
        }

        public String getTypeString() {
            return typeString;
        }
    }

    public enum SessionStatus {
        STATUS_SESSION_INITILIZED, STATUS_SESSION_START, STATUS_SESSION_RESTORED, STATUS_SESSION_PAUSED,
        STATUS_SESSION_RESUME, STATUS_SESSION_STOP
    }

    /**
     * The engine reports a disconnect as the ordinal of one of these, so their order is fixed.
     */
    public enum DisconnectReason {
        DISCON_REASON_NONE, DISCON_REASON_UI, DISCON_REASON_SOCKET_SSL, DISCON_REASON_HEARTBEAT_TIMEOUT,
        DISCON_REASON_BACKGROUND, DISCON_REASON_IDLE, DISCON_REASON_BACKEND, DISCON_REASON_SRS,
        DISCON_REASON_SCHEDULED_TIMEUP;

        /**
         * A disconnect asked for by the user or a time limit ends normally; the others drop.
         */
        public TrackingEntry.TrackingResult getTrackingResult() {
            switch (this) {
                case DISCON_REASON_UI:
                case DISCON_REASON_SCHEDULED_TIMEUP:
                    return TrackingEntry.TrackingResult.RESULT_NORMAL;
                default:
                    return TrackingEntry.TrackingResult.RESULT_DROP;
            }
        }
    }

    public enum SessionConnType {
        CONN_TYPE_LAN(0, "LAN", ConnTypes.ConnType.CONN_TYPE_SLAN),
        CONN_TYPE_RELAY(1, "Relay", ConnTypes.ConnType.CONN_TYPE_RELAY),
        CONN_TYPE_MULTI_RELAY(2, "MultiRelay", ConnTypes.ConnType.CONN_TYPE_MULTI_RELAY);

        private final int value;
        private final String name;
        private final ConnTypes.ConnType connType;

        SessionConnType(int value, String name, ConnTypes.ConnType connType) {
            this.value = value;
            this.name = name;
            this.connType = connType;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public ConnTypes.ConnType getConnType() {
            return connType;
        }
    }

    /**
     * Whether a flag that the engine set for the session is on or off.
     */
    public enum SessionState {
        ENABLED, DISABLED
    }

    public enum Command {
        VIDEO_SWITCH_MONITOR_NEXT, VIDEO_SWITCH_MONITOR_ALL, VIDEO_REFRESH, VIDEO_DISPLAY_MODE, CURSOR_HIDE
    }

    public interface OptionListener {
        void onSessionLogId(long logId);

        void onSwitchUser(boolean flag);

        void onMultiTouch(boolean flag);

        void onNoControl(boolean flag);

        void onVideoShowUp();
    }

    public interface DataListener {
        void onClipboardReady(boolean flag);

        void onCount(int count);

        void onClipboard(ClipboardBean.ClipResult clip);
    }

    public final long sessionId;
    public final String sessionUuid;
    public final String shareToken;
    public final SESSION_TYPE sessionType;
    public final ServerBean serverBean;
    public final String deviceId;
    public volatile SessionStatus status;
    public volatile DisconnectReason disconnectReason;
    public ServerInfoBean serverInfo;
    public final SessionFlags flags = new SessionFlags.Builder().build();

    /**
     * The engine keys a session's native context by the same id as the service.
     */
    protected final long context;
    protected long startTime;
    protected DisconnectReason exitReason;
    protected final BlockingQueue<byte[]> dataChannel = new LinkedBlockingQueue<>();
    protected final BlockingQueue<byte[]> cmdChannel = new LinkedBlockingQueue<>();
    protected final CloudTaskController sessionMonitor;
    protected final JNILib2 jniClient;

    private boolean autoRetry;
    private int retryCount;
    private boolean connectionTracked;
    private SessionControlInfo sessionControl;
    private final SessionArgs connectInfo = new SessionArgs();

    protected Session(long context, long sessionId, String deviceId, String password, ServerBean server,
                      CloudTaskController sessionMonitor, JNILib2 jniClient, SESSION_TYPE type) {
        this.context = context;
        this.sessionId = sessionId;
        this.deviceId = deviceId;
        this.shareToken = password;
        this.serverBean = server;
        this.sessionUuid = server != null ? server.getMacUid() : null;
        this.sessionMonitor = sessionMonitor;
        this.jniClient = jniClient;
        this.sessionType = type;
        liveSessions.incrementAndGet();
    }

    /**
     * Called once the engine reports the session ready.
     */
    public void start() {
        LOG.trace("id:{}", sessionId);
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
    }

    public void resume() {
        status = SessionStatus.STATUS_SESSION_RESUME;
        jniClient.resume(sessionId);
    }

    public void pause() {
        status = SessionStatus.STATUS_SESSION_PAUSED;
        jniClient.pause(sessionId);
    }

    public void resumeFromUi() {
        resume();
    }

    /**
     * Ends the local side of the session; release() calls it once.
     */
    public void stop() {
        LOG.trace("id:{}", sessionId);
    }

    public final void release() {
        if (status == SessionStatus.STATUS_SESSION_STOP) {
            return;
        }
        status = SessionStatus.STATUS_SESSION_STOP;
        liveSessions.decrementAndGet();
        stop();
    }

    public void onStopped() {
        status = SessionStatus.STATUS_SESSION_STOP;
    }

    public void onPaused() {
        status = SessionStatus.STATUS_SESSION_PAUSED;
    }

    public void onResumed() {
        status = SessionStatus.STATUS_SESSION_RESUME;
    }

    /**
     * Asks the engine to close the session. The engine answers with onSessionDisconnected. Returns
     * false when the session has already stopped.
     */
    public boolean disconnect(DisconnectReason reason) {
        if (status == SessionStatus.STATUS_SESSION_STOP) {
            return false;
        }
        exitReason = reason;
        return jniClient.disconnect(sessionId, reason.ordinal());
    }

    public void setAutoRetry(boolean autoRetry) {
        this.autoRetry = autoRetry;
    }

    public void setSessionControl(SessionControlInfo sessionControl) {
        this.sessionControl = sessionControl;
    }

    public SessionControlInfo getControlInfo() {
        return sessionControl;
    }

    /**
     * The credentials this session connected with, for a reconnect.
     */
    public SessionArgs getConnectInfo() {
        return connectInfo;
    }

    public void setSecurityCode(String securityCode) {
        connectInfo.setSecurityCode(securityCode);
    }

    public void setMacOsAcct(String account) {
        connectInfo.setOsAccount(account);
    }

    public void setMacOsPwd(String password) {
        connectInfo.setOsPassword(password);
    }

    public void setMacOsDomain(String domain) {
        connectInfo.setOsDomain(domain);
    }

    public void setMacPersonalCode(byte[] code) {
        connectInfo.setPersonalCode(code);
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public final void setBenchmark(BenchmarkBean benchmark) {
        onBenchmark(benchmark);
    }

    public void onBenchmark(BenchmarkBean benchmark) {
        LOG.trace("benchmark:{}", benchmark);
    }

    public void onClipboardChange(ClipboardBean.ClipboardChange clipboardChange) {
        LOG.trace("clipboard change for session:{}", sessionId);
    }

    public void trackConnectionSuccess() {
        connectionTracked = true;
    }

    public boolean isConnectionTracked() {
        return connectionTracked;
    }

    /**
     * Sessions open in this process at this moment.
     */
    public int getSessionCount() {
        return liveSessions.get();
    }

    /**
     * Hook for a flag message after setOption has stored it.
     */
    public void handleMessage(SessionMessage sessionMessage, Long value, SessionState sessionState) {
        LOG.trace("message:{}, value:{}, state:{}", sessionMessage, value, sessionState);
    }

    public void handleMessage(ClipboardBean payload) {
        if (payload instanceof ClipboardBean.ClipboardChange) {
            onClipboardChange((ClipboardBean.ClipboardChange) payload);
        } else {
            LOG.trace("payload:{}", payload);
        }
    }

    public void handleCommand(SessionCmdBean cmd) {
        LOG.trace("command:{}", cmd);
    }

    public void handleResult(ClipboardBean.ClipResult result, DataListener listener) {
        if (listener != null && result != null) {
            listener.onClipboard(result);
        }
    }

    /**
     * Stores a flag the engine reports and tells the listener what changed.
     */
    public void setOption(SessionMessage message, long value, OptionListener listener) {
        boolean on = value != 0;
        switch (message) {
            case MSG_SWITCH_USER:
                if (flags.setRemoteFlag(on) && listener != null) listener.onSwitchUser(on);
                break;
            case MSG_MULTITOUCH:
                if (flags.setLocalFlag(on) && listener != null) listener.onMultiTouch(on);
                break;
            case MSG_NO_CONTROL:
                if (flags.setEnabled(on) && listener != null) listener.onNoControl(on);
                break;
            case MSG_SESSION_LOG_ID:
                if (flags.setTimestamp(value) && listener != null) listener.onSessionLogId(value);
                break;
            case MSG_VIDEO_SHOWUP:
                if (flags.setVisible(true) && listener != null) listener.onVideoShowUp();
                break;
        }
        handleMessage(message, value, on ? SessionState.ENABLED : SessionState.DISABLED);
    }

    public void sendInputDown(InputEvent event) {
        jniClient.sendInput(sessionId, event, true);
    }

    public void sendInputUp(InputEvent event) {
        jniClient.sendInput(sessionId, event, false);
    }

    public void sendCommand(SessionCmdBean cmd) {
        jniClient.sendCommand(sessionId, cmd);
    }

    public void sendText(String text) {
        jniClient.sendClipboard(sessionId, text);
    }

    public void setConfig(ConnectOptionBean config) {
        jniClient.setConfig(sessionId, config);
    }

    @Override
    public String toString() {
        return "Session{id=" + sessionId + ", type=" + sessionType + ", status=" + status + '}';
    }

    public abstract static class Builder {
        protected long context;
        protected long sessionId;
        protected String deviceId;
        protected String password;
        protected ServerBean server;
        protected ServerInfoBean serverInfo;
        protected CloudTaskController sessionMonitor;
        protected JNILib2 jniClient;
        protected SessionStatus status;
        protected long startTime;
        protected TrackingEntry sessionTrackingEntry;
        protected SessionSettings connTrackingEntry;
        protected ClipboardSession clipboardSession;
        protected boolean autoRetry;

        public Builder setListener(CloudTaskController sessionMonitor) {
            this.sessionMonitor = sessionMonitor;
            return this;
        }

        public Builder setId(long id) {
            this.sessionId = id;
            this.context = id;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setSharedToken(String sharedToken) {
            this.password = sharedToken;
            return this;
        }

        public Builder setJniClient(JNILib2 jniClient) {
            this.jniClient = jniClient;
            return this;
        }

        public Builder setServer(ServerBean server) {
            this.server = server;
            return this;
        }

        public Builder setServerInfo(ServerInfoBean serverInfo) {
            this.serverInfo = serverInfo;
            return this;
        }

        public Builder setStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder setSessionTrackingEntry(TrackingEntry entry) {
            this.sessionTrackingEntry = entry;
            return this;
        }

        public Builder setConnTrackingEntry(SessionSettings entry) {
            this.connTrackingEntry = entry;
            return this;
        }

        public Builder setStatus(SessionStatus status) {
            this.status = status;
            return this;
        }

        public Builder setAutoRetry(boolean autoRetry) {
            this.autoRetry = autoRetry;
            return this;
        }

        public Builder setCacheStore(ClipboardSession clipboardSession) {
            this.clipboardSession = clipboardSession;
            return this;
        }

        public abstract Session build();
    }
}
