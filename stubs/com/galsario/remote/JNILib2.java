package com.galsario.remote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galsario.remote.bean.BenchmarkBean;
import com.galsario.remote.bean.ClientInfoBean;
import com.galsario.remote.bean.ConnectOptionBean;
import com.galsario.remote.bean.InputEvent;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SessionCmdBean;
import com.galsario.remote.bean.SessionConnectOption;
import com.galsario.remote.crypto.HashUtils;
import com.galsario.remote.filemanager.callback.FileManagerCallback;
import com.galsario.remote.filemanager.core.FileManager;
import com.galsario.remote.service.ClientService;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.builder.SessionBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the native streaming engine. It keeps the connections the app opens and answers
 * through the Callback as the engine does, on the looper it was given: a connect reports the builder
 * states up to READY (or an auth refusal), then adds the session, reports it ready and sends its
 * log id; a frame that the video stand-in draws is reported as the first frame shown; a disconnect,
 * or a paused session left in the background past OPT_BACKGROUND_TIMEOUT seconds, is reported
 * with its reason, as is a session the remote computer ends for lack of input. Remote computers
 * are the entries of HOSTS (uuid to password, busy, idle timeout, OS account and personal code it
 * asks for; a missing entry takes anything); input, clipboard and commands sent to a session are kept in its record.
 */
public class JNILib2 {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Engine");

    /**
     * The remote computers this engine reaches, by uuid.
     */
    public static final Map<String, Host> HOSTS = new ConcurrentHashMap<>();

    public static class Host {
        public final String password;
        public final boolean busy;
        /**
         * The remote computer ends a session that had no input for this long (0: never).
         */
        public final int idleTimeoutSeconds;
        /**
         * The OS account the computer asks to log on with, and the personal code it asks for
         * (null: not asked).
         */
        public final String osAccount;
        public final String personalCode;

        public Host(String password, boolean busy, int idleTimeoutSeconds, String osAccount, String personalCode) {
            this.password = password;
            this.busy = busy;
            this.idleTimeoutSeconds = idleTimeoutSeconds;
            this.osAccount = osAccount;
            this.personalCode = personalCode;
        }
    }

    public enum TransferState {TRANSFER_START, TRANSFER_END}

    public interface Callback {
        void addSessionBuilder(long builderId, SessionBuilder.SessionBuilderState state, SessionBuilder.BuilderError error,
                               ServerInfoBean info);

        void addSession(long id, ServerInfoBean info);

        void onSessionReady(long id);

        void removeSession(long id, boolean disconnect);

        void onSessionStopped(long id);

        void onSessionDisconnected(long id, int reason, BenchmarkBean bean);

        void onSessionPaused(long id);

        void onSessionResumed(long id);

        void setSessionOption(long sessionId, ClientService.SessionMessage op, long value);

        void onBuilderStatus(long builderId, SessionBuilder.SessionMessage type, long time);

        void sendSessionCmd(long connectionId, SessionCmdBean cmd);

        void sendSessionBytes(long connectionId, byte[] data);

        void sendClipboardPaste(long connectionId, int cmdType, byte[] data);

        void onFileTransferData(long connectionId, byte[] data);

        void sendSessionMessage(long connectionId, byte[] data);

        void sendSessionPayload(long connectionId, byte[] data);

        void onFileManagerData(long connectionId, int action, byte[] data);

        void sendSessionEvent(long connectionId, int type, int cmd, byte[] data);

        void startUpload(long connectionId, byte[] name, byte[] path, long size, long transferred, int status);

        void startDownload(long connectionId, byte[] name, byte[] path, long size, long transferred, int status);

        void onSessionAudioReady(long id);
    }

    /**
     * What the engine keeps of one connection.
     */
    public static class Connection {
        private final JNILib2 engine;
        public final long id;
        public final Session.SESSION_TYPE type;
        public volatile boolean established;
        public volatile boolean paused;
        /**
         * The remote computer's answer to the last authentication, -1 before any.
         */
        public volatile int authResult = -1;
        public final List<Object> sent = Collections.synchronizedList(new ArrayList<>());
        Runnable backgroundTimeout;
        Runnable idleTimeout;
        int idleTimeoutSeconds;
        /**
         * A Windows computer (server type 5): its disk is drive "C:" with '\\'-separated paths.
         */
        boolean windows;

        Connection(JNILib2 engine, long id, Session.SESSION_TYPE type) {
            this.engine = engine;
            this.id = id;
            this.type = type;
        }

        /**
         * The link to the computer is lost, or the computer ends the session, for this reason.
         */
        public void drop(Session.DisconnectReason reason) {
            engine.end(this, reason.ordinal());
        }

        /**
         * The remote computer's clipboard now holds this text; the session is told, as the engine
         * does.
         */
        public void remoteClipboardChanged(final String text) {
            engine.post(() -> engine.callback.sendClipboardPaste(id, 1, text.getBytes(java.nio.charset.StandardCharsets.UTF_8)), 0);
        }
    }

    private final Looper looper;
    private final Callback callback;
    private final Context context;
    private final FileManagerCallback fileManagerCallback;
    /**
     * The engine's connections in this process, by id.
     */
    private static final Map<Long, Connection> connections = new ConcurrentHashMap<>();
    /**
     * Service options by their code: 0 background timeout, 1 file-transfer background timeout
     * (seconds).
     */
    private final Map<Integer, Integer> options = new ConcurrentHashMap<>();
    private Handler handler;
    private String[] addresses = new String[0];
    private String proxy;

    public JNILib2(Looper looper, Callback callback, Context context, FileManagerCallback fileManagerCallback) {
        this.looper = looper;
        this.callback = callback;
        this.context = context;
        this.fileManagerCallback = fileManagerCallback;
    }

    public static boolean initialize(Context context) {
        return true;
    }

    public synchronized void init() {
        if (handler == null) {
            handler = new Handler(looper);
        }
    }

    public void start(int workers) {
        LOG.info("engine started, workers:{}", workers);
    }

    public void stop() {
        for (Connection connection : connections.values()) {
            if (connection.engine == this) {
                disconnect(connection.id, Session.DisconnectReason.DISCON_REASON_UI.ordinal());
            }
        }
    }

    public void release() {
        connections.clear();
    }

    private synchronized void post(Runnable task, long delayMs) {
        if (handler != null) {
            handler.postDelayed(task, delayMs);
        }
    }

    public void setAddresses(String[] addresses) {
        this.addresses = addresses;
    }

    public void setOption(int option, int value) {
        options.put(option, value);
    }

    public void setProxy(String host, int port, String auth) {
        proxy = host == null ? null : host + ":" + port;
    }

    public void sendMessage(String guid, int version, String message) {
        LOG.trace("message {} v{}: {}", guid, version, message);
    }

    public static Connection getConnection(long id) {
        return connections.get(id);
    }

    // ---- connecting (ConnectionBuilder) ----

    /**
     * Opens a connection for the builder `id`. Returns the native session id (the same id), or 0
     * when the server has no address to connect to.
     */
    public long connect(final ServerBean server, SessionConnectOption option, final long id, ClientInfoBean client) {
        String address = server.getMacAddr() != null && !server.getMacAddr().isEmpty() ? server.getMacAddr() : server.getMacIP();
        if (address == null || address.isEmpty()) {
            return 0;
        }
        Connection connection = new Connection(this, id, option.getSessionType());
        connection.windows = server.getServerType() == 5;
        connections.put(id, connection);
        post(() -> {
            callback.addSessionBuilder(id, SessionBuilder.SessionBuilderState.SESSION_BUILDER_CONNECTING, SessionBuilder.BuilderError.BUILDER_ERROR_NONE, null);
            callback.addSessionBuilder(id, SessionBuilder.SessionBuilderState.SESSION_BUILDER_CONNECTED, SessionBuilder.BuilderError.BUILDER_ERROR_NONE, null);
            authenticateNow(id, server);
        }, 0);
        return id;
    }

    /**
     * Authenticates again on an open connection, after the user gave new credentials.
     */
    public boolean authenticate(final long id, final ServerBean server, SessionConnectOption option) {
        if (!connections.containsKey(id)) {
            return false;
        }
        post(() -> authenticateNow(id, server), 0);
        return true;
    }

    private void authenticateNow(long id, ServerBean server) {
        Connection connection = connections.get(id);
        if (connection == null) {
            return;
        }
        callback.addSessionBuilder(id, SessionBuilder.SessionBuilderState.SESSION_BUILDER_AUTHENTICATING, SessionBuilder.BuilderError.BUILDER_ERROR_NONE, null);
        Host host = HOSTS.get(server.getMacUid());
        ServerInfoBean info = new ServerInfoBean();
        info.mVersion = "1.0";
        info.mConnType = server.getMacWorkType() == 2 ? Session.SessionConnType.CONN_TYPE_RELAY : Session.SessionConnType.CONN_TYPE_LAN;
        if (host != null && host.busy) {
            info.mAuthResult = 2;
        } else if (host != null && host.password != null && !host.password.equals(server.getSecurityCode())) {
            info.mAuthResult = 1;
        } else if (host != null && host.osAccount != null && !host.osAccount.equals(server.getMacOsAcct())) {
            info.mAuthResult = 12;
        } else if (host != null && host.personalCode != null && !java.util.Arrays.equals(
                HashUtils.hash(host.personalCode.getBytes()), server.getMacPersonalCode())) {
            info.mAuthResult = 13;
        }
        connection.authResult = info.mAuthResult;
        if (info.mAuthResult != 0) {
            callback.addSessionBuilder(id, SessionBuilder.SessionBuilderState.SESSION_BUILDER_AUTH_ACK, SessionBuilder.BuilderError.BUILDER_ERROR_AUTH, info);
            return;
        }
        callback.addSessionBuilder(id, SessionBuilder.SessionBuilderState.SESSION_BUILDER_AUTH_ACK, SessionBuilder.BuilderError.BUILDER_ERROR_NONE, info);
        callback.addSessionBuilder(id, SessionBuilder.SessionBuilderState.SESSION_BUILDER_CHANNELLING, SessionBuilder.BuilderError.BUILDER_ERROR_NONE, info);
        connection.established = true;
        connection.idleTimeoutSeconds = host == null ? 0 : host.idleTimeoutSeconds;
        watchIdle(connection);
        callback.addSessionBuilder(id, SessionBuilder.SessionBuilderState.SESSION_BUILDER_READY, SessionBuilder.BuilderError.BUILDER_ERROR_NONE, info);
        callback.addSession(id, info);
        callback.onSessionReady(id);
        callback.setSessionOption(id, ClientService.SessionMessage.MSG_SESSION_LOG_ID, System.currentTimeMillis());
    }

    /**
     * Drops a connection that was never established; an established one ends with disconnect.
     */
    public void cancel(long id) {
        Connection connection = connections.get(id);
        if (connection != null && !connection.established) {
            connections.remove(id);
        }
    }

    // ---- sessions ----

    public boolean disconnect(final long id, final int reason) {
        final Connection connection = connections.get(id);
        return connection != null && end(connection, reason);
    }

    /**
     * Ends this very connection, not a later one under the same id (ids repeat per computer).
     */
    private boolean end(final Connection connection, final int reason) {
        if (!connections.remove(connection.id, connection)) {
            return false;
        }
        // The stand-in streams nothing, so it has no figures to report.
        post(() -> callback.onSessionDisconnected(connection.id, reason, new BenchmarkBean()), 0);
        return true;
    }

    public void pause(final long id) {
        final Connection connection = connections.get(id);
        if (connection == null || connection.paused) {
            return;
        }
        connection.paused = true;
        post(() -> callback.onSessionPaused(id), 0);
        Integer seconds = options.get(connection.type == Session.SESSION_TYPE.FILE_TRANSFER ? 1 : 0);
        if (seconds != null && seconds > 0) {
            connection.backgroundTimeout = () -> {
                if (connection.paused) {
                    end(connection, Session.DisconnectReason.DISCON_REASON_BACKGROUND.ordinal());
                }
            };
            post(connection.backgroundTimeout, seconds * 1000L);
        }
    }

    /**
     * Resumes a paused session; the engine confirms every resume, also of a session that runs.
     */
    public void resume(final long id) {
        final Connection connection = connections.get(id);
        if (connection == null) {
            return;
        }
        connection.paused = false;
        synchronized (this) {
            if (handler != null && connection.backgroundTimeout != null) {
                handler.removeCallbacks(connection.backgroundTimeout);
            }
        }
        post(() -> callback.onSessionResumed(id), 0);
    }

    public void sendInput(long id, InputEvent event, boolean down) {
        keep(id, event);
        Connection connection = connections.get(id);
        if (connection != null) {
            watchIdle(connection);
        }
    }

    private synchronized void watchIdle(final Connection connection) {
        if (handler == null || connection.idleTimeoutSeconds <= 0) {
            return;
        }
        if (connection.idleTimeout != null) {
            handler.removeCallbacks(connection.idleTimeout);
        }
        connection.idleTimeout = () -> end(connection, Session.DisconnectReason.DISCON_REASON_IDLE.ordinal());
        handler.postDelayed(connection.idleTimeout, connection.idleTimeoutSeconds * 1000L);
    }

    public void sendCommand(long id, SessionCmdBean cmd) {
        keep(id, cmd);
    }

    public void sendClipboard(long id, String text) {
        keep(id, text);
    }

    public void setConfig(long id, ConnectOptionBean config) {
        keep(id, config);
    }

    private void keep(long id, Object sent) {
        Connection connection = connections.get(id);
        if (connection != null) {
            connection.sent.add(sent);
        }
    }

    /**
     * Leaves the bean as it is: no stream runs, so nothing is measured.
     */
    public void queryBenchmark(long id, BenchmarkBean bean, int periodMs) {
    }

    // ---- video ----

    public void resetVideo(long id) {
        LOG.trace("video reset for {}", id);
    }

    /**
     * The video stand-in drew a frame for the session; the first one is reported as shown.
     */
    public void onFrameRendered(final long id) {
        post(() -> callback.setSessionOption(id, ClientService.SessionMessage.MSG_VIDEO_SHOWUP, System.currentTimeMillis()), 0);
    }

    // ---- files ----

    public FileManager createFileManager(long sessionId) {
        Connection connection = connections.get(sessionId);
        return new FileManager(sessionId, new File(context.getFilesDir(), "remote-disk"), fileManagerCallback,
                connection != null && connection.windows);
    }
}
