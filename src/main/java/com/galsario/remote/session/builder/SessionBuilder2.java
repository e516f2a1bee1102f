/*
 * Builds a remote session by running a chain of ConnState steps, one after another, on a private
 * HandlerThread. start() moves the builder from INIT to STARTED and creates that thread. With
 * retry enabled it schedules a timer whose timeout calls resume(); otherwise it dispatches
 * InitState at once. Each step reports back through onConnStopped, which routes to an on...Result
 * method by step type. That method either dispatches the next step (share token, handshake, relay
 * check, auth check, command relay, auth) or calls pause(), which may schedule another attempt
 * instead. A successful auth step creates the Session through the subclass and sets READY. Every
 * status change is made under the builder's monitor and wakes build(). stop() cancels queued
 * steps, joins the thread and clears per-attempt results.
 */
package com.galsario.remote.session.builder;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.galsario.fulong.json.FulongServiceTokenJson;
import com.galsario.remote.AppContext;
import com.galsario.remote.JNILib2;
import com.galsario.remote.bean.ClientInfoBean;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.bean.SessionConnectOption;
import com.galsario.remote.clipboard.ClipboardSession;
import com.galsario.remote.service.CloudTaskController;
import com.galsario.remote.session.builder.state.AuthCheckBuilder;
import com.galsario.remote.session.builder.state.CommandRelayState;
import com.galsario.remote.session.builder.state.ConnState;
import com.galsario.remote.session.builder.state.ConnStateAuth;
import com.galsario.remote.session.builder.state.HandshakeState;
import com.galsario.remote.session.builder.state.InitState;
import com.galsario.remote.session.builder.state.RelayCheckBuilder;
import com.galsario.remote.session.builder.state.SessionBuildContext;
import com.galsario.remote.session.builder.state.ShareTokenBuilder;
import com.galsario.remote.tracking.SessionSettings;
import com.galsario.remote.utils.retry.api.BuilderTimer;
import com.galsario.remote.utils.retry.ScheduledTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses provide createSession and a concrete Builder. The per-step retry hooks refuse a
 * retry, except the auth-step hook when a handshake is required.
 */
public abstract class SessionBuilder2 implements ConnState.ConnStateListener, SessionBuilder {
    private static Logger logger = LoggerFactory.getLogger("ST-SessionBuilder");
    private final long id;
    private final int sessionCount;
    private final Session.SESSION_TYPE sessionType;
    private final JNILib2 jniClient;
    private final SessionBuilderListener listener;
    /**
     * Not final: it comes from the builder, and when that is empty the first server set through
     * setServer fills it from the server's mac uid.
     */
    private String deviceId;
    private final CloudTaskController service;
    private final AppContext fulongHolder;
    private final SessionConnectOption connectOption;

    /**
     * Private clone of the server currently in use. setServer replaces it during the chain, for
     * example after the share-token step picks a server.
     */
    private ServerBean server;
    /**
     * Candidate servers handed to HandshakeState when the auth step retries. updateServerList
     * replaces the contents only when they differ.
     */
    private final List<ServerBean> serverList = new ArrayList<>();

    /**
     * Set by shouldRetry after an auth failure with ack 15. From then on, every retryable error is
     * retried even when option.isRetry is false. Nothing in this class clears it.
     */
    private boolean waitingPrivilegeUpdate;

    private final SessionConfig option;
    private final Context context;
    private final ClientInfoBean clientInfo;
    private final SessionSettings clientSettings;

    /**
     * Guarded by the builder monitor. A normal run goes INIT, STARTED, then any mix of RESUME and
     * PAUSE, then READY. stop() leads through STOPPING to STOPPED or FINISH.
     */
    private SessionPhase status;
    private ErrorCode errorCode;
    private String errorMessage;
    /**
     * Written by the auth steps through callbacks.setAuthResult and read by shouldRetry.
     * clearResults resets it before each new attempt.
     */
    private Integer authAck;
    private Long startTime;
    /**
     * Made in start() when retry is enabled, or lazily in pause() on the first retryable failure.
     * Either way its timeout ends in resume().
     */
    private BuilderTimer retryTimer;
    private Session session;
    /**
     * Returned to callers through getResult. shouldRetry sets it to WAIT_REMOTE_UPDATE_PRIVILEGE,
     * and clearResults does not reset it.
     */
    private ExtraState pendingState = ExtraState.NONE;
    private ServerInfoBean serverInfo;
    /**
     * Taken from the share-token step's result and attached to the Session built after a
     * successful auth step. It stays null when no token step ran.
     */
    private SessionControlInfo sessionControl;
    /**
     * Created in start(). dispatch runs a step inline only when the caller is already on this
     * thread; from any other thread it posts to the handler.
     */
    private HandlerThread thread;
    private Handler handler;

    /**
     * Picks the server with the smallest getMacWorkType; on a tie the earlier entry wins because
     * the comparison is strict. For work types [2, 1, 1] it returns the second entry. A null or
     * empty list yields null.
     */
    public static final ServerBean chooseServer(List<ServerBean> list) {
        ServerBean useServer = null;
        if (null != list && list.size() > 0) {
            for (ServerBean it : list) {
                if (useServer == null || it.getMacWorkType() < useServer.getMacWorkType()) {
                    useServer = it;
                }
            }
        }

        return useServer;
    }

    /**
     * Overwrites nine credential and display fields of every list entry with those of server. Both
     * arguments must be non-null.
     */
    public static void applyServerSettings(List<ServerBean> list, ServerBean server) {
        for (ServerBean it : list) {
            it.setSecurityCode(server.getSecurityCode());
            it.setResolutionKey(server.getResolutionKey());
            it.setTouchMode(server.getTouchMode());
            it.setMacOsAcct(server.getMacOsAcct());
            it.setMacOsPwd(server.getMacOsPwd());
            it.setMacOsDomain(server.getMacOsDomain());
            it.setMacPersonalCode(server.getMacPersonalCode());
            it.setSharedCredential(server.getSharedCredential());
            it.setCategory(server.getCategory());
        }
    }

    private ClipboardSession cacheStore;

    public final SessionSettings getClientSettings() {
        return clientSettings;
    }

    protected final JNILib2 getJniClient() {
        return jniClient;
    }

    protected final ClipboardSession getCacheStore() {
        return cacheStore;
    }

    public final ServerInfoBean getServerInfo() {
        return serverInfo;
    }

    public final boolean isRetryEnabled() {
        // The constructor rejects a null option, so for a built instance this just reads
        // option.isRetry.
        return (null == option) ? false : option.isRetry;
    }

    public final SessionConnectOption getConnectOption() {
        return connectOption;
    }

    public final void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    /**
     * A null list empties serverList. Otherwise the contents are replaced only when List.equals
     * finds a difference. That check also keeps a call with serverList itself from clearing the
     * list and then copying from the now-empty list. Returns this for chaining.
     */
    private final SessionBuilder2 updateServerList(List<ServerBean> list) {
        if (null == list) {
            serverList.clear();
        } else if (!serverList.equals(list)) {
            serverList.clear();
            serverList.addAll(list);
        }

        return this;
    }

    /**
     * Returns the internal list itself, so changes by the caller affect what later handshake
     * retries use.
     */
    public final List<ServerBean> getServerList() {
        return serverList;
    }

    /**
     * Constructor
     */
    protected SessionBuilder2(Builder builder) {
        if (null == builder) {
            throw new IllegalArgumentException("IllegalArgument builder");
        }

        id = builder.id;
        sessionCount = builder.sessionCount;
        sessionType = builder.sessionType;
        jniClient = builder.jniClient;
        listener = builder.listener;
        server = builder.server;
        service = builder.service;
        option = builder.option;
        context = builder.context;
        fulongHolder = builder.fulongHolder;
        // deviceId is assigned before setServer, so a non-empty id from the builder wins over the
        // server's mac uid.
        deviceId = builder.deviceId;
        clientInfo = builder.clientInfo;
        cacheStore = builder.cacheStore;
        setServer(builder.server);

        if (null == sessionType) {
            throw new IllegalArgumentException("IllegalArgument, SessionType should not be null");
        }

        if (null == jniClient) {
            throw new IllegalArgumentException("IllegalArgument, JniClient should not be null");
        }

        if (null == listener) {
            throw new IllegalArgumentException("IllegalArgument, BuilderListener should not be null");
        }

        if (null == server) {
            throw new IllegalArgumentException("IllegalArgument, ServerBean should not be null");
        }

        if (null == option) {
            throw new IllegalArgumentException("IllegalArgument, BuilderOption should not be null");
        }

        if (null == clientInfo) {
            throw new IllegalArgumentException("IllegalArgument, ClientInfo should not be null");
        }

        if (null == context) {
            throw new IllegalArgumentException("IllegalArgument, Context should not be null");
        }

        if (null == fulongHolder) {
            throw new IllegalArgumentException("IllegalArgument, FulongContextHolder should not be null");
        }

        // The builder's flags are mapped through SessionTypeCodes.toCode into the tracking type
        // code.
        clientSettings = new SessionSettings().setTypeCode(SessionTypeCodes.toCode(builder.flags));
        connectOption = new SessionConnectOption.Builder().setSessionType(sessionType).build();

        // A null builder list leaves serverList empty.
        updateServerList(builder.serverList);

        // status starts as null, so this always counts as a change. The listener therefore
        // receives INIT while the constructor is still running.
        setStatus(SessionPhase.INIT);
    }

    protected final void setError(ErrorCode code, String msg) {
        // A user cancel sticks. Later errors are ignored until clearResults or stop resets
        // errorCode directly.
        if (ErrorCode.ERROR_CONNECT_BUILDER_CANCEL == errorCode) {
            //  don't change the error. It was cancelled by user.
            return;
        }

        // The code and message are stored together, so a later call replaces both, even with a
        // null message.
        if (errorCode != code || errorMessage != msg) {
            logger.trace("error --> {}:({})", code, msg);
            errorCode = code;
            errorMessage = msg;
        }
    }

    /**
     * The change and notifyAll happen under the monitor, which lets threads blocked in build()
     * re-check status. The listener is called only when the value actually changed.
     */
    private final void setStatus(SessionPhase newStatus) {
        boolean hasStatusChanged = false;
        synchronized (this) {
            if (status != newStatus) {
                status = newStatus;
                hasStatusChanged = true;
                logger.info("SessionBuilder status --> [{}]", status);
                notifyAll();
            }
        }
        // Runs on every call, even when the status did not change, so the session's auto-retry
        // flag always follows option.isRetry.
        if (null != session) {
            session.setAutoRetry((null != option) && option.isRetry);
        }

        // The listener is called outside this method's own lock, but callers such as start() and
        // stop still hold the builder lock here. It is told the status this call set: another
        // thread (the connector reaching READY while the service stops the builder) may already
        // have changed the field.
        if (hasStatusChanged && null != listener) {
            listener.onStateChanged(id, newStatus, getResult());
        }
    }

    private final void setAuthAck(Integer ack) {
        if (authAck != ack) {
            authAck = ack;
            logger.trace("authAck --> {}", authAck);
        }
    }

    private final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Cloning means later changes to the caller's bean, or to a bean from a step's server list, do
     * not alter the server in use.
     */
    private final void setServer(ServerBean server) {
        // copy it for private usage
        this.server = (ServerBean) server.clone();
        // Only an empty deviceId is filled, so the first non-empty id sticks across later server
        // changes.
        if (TextUtils.isEmpty(deviceId)) {
            setDeviceId(server.getMacUid());
        }
    }

    private ConnState connState;

    /**
     * Synchronized so concurrent dispatch and stop see a single current step. It returns the field
     * after assignment, which is always the argument.
     */
    private final synchronized ConnState swapConnState(ConnState newConnState) {
        if (connState != newConnState) {
            logger.info("state --> {}", (newConnState != null) ? newConnState.getClass().getSimpleName() : null);
            connState = newConnState;
        }

        return connState;
    }

    private final void setSession(Session session) {
        this.session = session;
    }

    /**
     * The view of this builder passed to every ConnState.connect. Its setters go through the
     * builder's own setters, so a step's writes get the same server cloning and the same sticky
     * cancel error.
     */
    private final SessionBuildContext callbacks = new SessionBuildContext() {
        @Override
        public long getBuilderId() {
            return id;
        }

        @Override
        public SessionSettings getTrackingInfo() {
            return clientSettings;
        }

        @Override
        public ServerBean getServerBean() {
            return server;
        }

        @Override
        public int getSessionCount() {
            return sessionCount;
        }

        @Override
        public CloudTaskController getRemoteService() {
            return service;
        }

        @Override
        public AppContext getAppContext() {
            return fulongHolder;
        }

        @Override
        public SessionConfig getSessionConfig() {
            return option;
        }

        @Override
        public SessionConnectOption getConnectOption() {
            return connectOption;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public ClientInfoBean getClientInfo() {
            return clientInfo;
        }

        @Override
        public void setServerList(List<ServerBean> list) {
            updateServerList(list);
        }

        @Override
        public void setServer(ServerBean server) {
            SessionBuilder2.this.setServer(server);
        }

        @Override
        public ErrorCode getError() {
            return errorCode;
        }

        @Override
        public void setError(ErrorCode errCode, String errStr) {
            SessionBuilder2.this.setError(errCode, errStr);
        }

        @Override
        public void setAuthResult(Integer ack) {
            setAuthAck(ack);
        }

        @Override
        public void setServerInfo(ServerInfoBean serverInfo) {
            SessionBuilder2.this.serverInfo = serverInfo;
        }

        @Override
        public boolean isRetryEnabled() {
            return (null == option) ? false : option.isRetry;
        }
    };

    /**
     * Insertion-ordered: posting a message again updates its time but keeps its first position.
     * stop() empties it.
     */
    private final LinkedHashMap<SessionMessage, Long> timestamps = new LinkedHashMap<>();

    @Override
    public final void postMessage(SessionMessage msg, Long timestamp) {
        timestamps.put(msg, timestamp);
    }

    @Override
    public final LinkedHashMap<SessionMessage, Long> getMessageTimes() {
        return timestamps;
    }

    @Override
    public final void start() {
        logger.trace("+");
        boolean useRetry;

        synchronized (this) {
            // start() is accepted only once from INIT. Any other state records
            // ERROR_CONNECT_BUILDER_BUSY and leaves status unchanged.
            if (status != SessionPhase.INIT) {
                setError(ErrorCode.ERROR_CONNECT_BUILDER_BUSY, null);
                // It is a state error. So we don't call setStatus(),
                // and lock will not be hold when calling back.
                logger.trace("-");
                return;
            }

            setStatus(SessionPhase.STARTED);
            setStartTime(null);

            // looper
            thread = new HandlerThread("BuilderConnecting");
            thread.start();
            handler = new Handler(thread.getLooper());

            // With retry enabled no step is dispatched here. The timer's first timeout calls
            // resume(), which dispatches InitState, and each later timeout starts a fresh attempt
            // the same way.
            if (null != option && option.isRetry) {
                useRetry = true;
                retryTimer = new ScheduledTimer(handler, ConnectConfigs.forLevel(option.retryPolicyType));
                // start connecting --> timeout --> connecting --> timeout.... --until--> build one connection
                retryTimer.setOnTimeoutListener(this::onRetryTimer);
                retryTimer.reset();
                retryTimer.schedule();
            } else {
                useRetry = false;
            }
        }

        // Dispatched outside the lock from the caller's thread, so InitState is posted to the
        // builder thread rather than run inline.
        if (!useRetry) {
            dispatch(new InitState(this));
        }

        logger.trace("-");
    }

    /**
     * The timeout value is ignored; every firing simply restarts the chain through resume().
     */
    private void onRetryTimer(long timeout) {
        resume();
    }

    @Override
    public final void stop(boolean cancel) {
        logger.trace("+");

        synchronized (this) {
            logger.trace("obtain lock");
            // Nothing is running in these states. A cancel still marks the result as cancelled and
            // drops any session, so later getResult calls report the cancel.
            switch (status) {
                case INIT:
                case STOPPED:
                case STOPPING:
                case FINISH:
                    logger.info("already idle or in stopping");
                    if (cancel) {
                        setError(ErrorCode.ERROR_CONNECT_BUILDER_CANCEL, null);
                        setSession(null);
                    }
                    logger.trace("-");
                    return;
            }

            // Written directly rather than through setError, so a new cancel, or no error at all,
            // replaces an earlier sticky cancel.
            errorMessage = null;
            errorCode = null;
            // Drops queued StateTasks. STOPPING, set just below, also makes post and StateTask.run
            // reject anything that slips through.
            handler.removeCallbacksAndMessages(null);
            if (cancel) {
                setError(ErrorCode.ERROR_CONNECT_BUILDER_CANCEL, null);
                setSession(null);
            }
            setStatus(SessionPhase.STOPPING);
            thread.quit();
            thread.interrupt();
            logger.info("SessionBuilder interrupted");
        }
        // Read once outside the lock, so one step is reset even if another thread swaps connState
        // meanwhile.
        ConnState current = connState;
        if (current != null) {
            current.reset();
        }
        try {
            logger.info("SessionBuilder joining +");
            // Waits for the builder thread to exit after quit, so no step can run once the final
            // status is set.
            thread.join();
        } catch (InterruptedException e) {
            logger.warn("SessionBuilder stop exception:\n", e);
            thread.interrupt();
        } finally {
            logger.info("SessionBuilder joining -");
            // Final cleanup runs even if the join is interrupted. It empties results, timings, the
            // current step and the server list. STOPPED or FINISH then wakes build() callers,
            // because neither is a waiting state.
            synchronized (this) {
                clearResults();
                connectOption.setActive(false);
                timestamps.clear();
                swapConnState(null);
                updateServerList(null);
                setStatus(cancel ? SessionPhase.STOPPED : SessionPhase.FINISH);
            }
        }

        logger.trace("-");
    }

    /**
     * Starts a fresh attempt from InitState. It is accepted only while STARTED or RESUME, which is
     * how retry timer firings restart the chain. Going from RESUME to RESUME does not notify the
     * listener.
     */
    public void resume() {
        synchronized (this) {
            logger.trace("");
            switch (status) {
                case STARTED:
                case RESUME:
                    break;
                default:
                    logger.warn("illegal builder status:{}", status);
                    return;
            }
            clearResults();
            setStatus(SessionPhase.RESUME);
        }
        // Dispatched outside the lock. On the builder thread, for example from a timer callback,
        // InitState runs inline; elsewhere it is posted.
        dispatch(new InitState(this));
    }

    /**
     * Called by every on...Result method on failure, normally on the builder thread. From STARTED
     * or RESUME it either schedules another attempt or moves to PAUSE.
     */
    public final synchronized void pause() {
        logger.trace("");
        switch (status) {
            case STARTED:
            case RESUME:
                break;
            default:
                logger.warn("illegal builder status:{}", status);
                return;
        }

        // A retryable failure schedules another attempt instead of pausing. Without a timer from
        // start(), one is made here, and its timeout restarts from InitState through resume().
        if (shouldRetry(getResult())) {
            // A timer made here starts by the failure that needed it and is reused for later
            // failures. Its timeout calls resume() and restarts from InitState.
            if (retryTimer == null) {
                retryTimer = new ScheduledTimer(handler, ConnectConfigs.forLevel(2));
                retryTimer.setOnTimeoutListener(this::onAckTimeout);
                retryTimer.reset();
            }
            // A return of -1 from schedule() means no attempt was scheduled, so the code falls
            // through to PAUSE.
            if (retryTimer.schedule() != -1L) {
                return;
            }
        }
        setStatus(SessionPhase.PAUSE);
    }

    private void onAckTimeout(long timeout) {
        resume();
    }

    /**
     * Checks run in order. No error never retries. Once waitingPrivilegeUpdate is set, any
     * retryable error retries. An auth failure with ack 15 sets that flag and the pending state
     * and retries even without option.isRetry. With option.isRetry, retryable errors retry, and
     * auth failures retry when ack is null or 2. For example, ERROR_AUTH_FAILED with ack 7 and
     * isRetry true returns false.
     */
    private boolean shouldRetry(SessionBuilderResult errorResult) {
        ErrorCode err = errorResult.error;
        if (err == null) {
            return false;
        } else if (waitingPrivilegeUpdate && isRetryableError(err)) {
            return true;
        } else if (err == ErrorCode.ERROR_AUTH_FAILED && (errorResult.authAck != null) && (15 == errorResult.authAck.intValue())) {
            waitingPrivilegeUpdate = true;
            // report to caller to wait until the privilege has been updated remotely
            pendingState = ExtraState.WAIT_REMOTE_UPDATE_PRIVILEGE;
            return true;
        } else if (option.isRetry) {
            if (isRetryableError(err)) {
                return true;
            } else if (err == ErrorCode.ERROR_AUTH_FAILED && (errorResult.authAck == null)) {
                //this is some unexpected value which need to be handle. For now, add log to trace
                logger.warn("onBuilderFailed ERROR_AUTH_FAILED authAck NPE");
                return true;
            } else if (err == ErrorCode.ERROR_AUTH_FAILED && (errorResult.authAck.intValue() == 2)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Six codes count as retryable. Auth failure and the cancel code are not among them, so those
     * are handled only by shouldRetry's own branches.
     */
    private boolean isRetryableError(ErrorCode errCode) {
        switch (errCode) {
            case ERROR_CONNECT_BUILDER_BUSY:
            case ERROR_FULONG_TIMEOUT:
            case ERROR_FULONG_NOT_ALLOWED:
            case ERROR_SESSION_CONNECT_FAILED:
            case ERROR_CONNECT_BUILDER_EXCEPTION:
            case ERROR_HANDSHAKE_FAILED:
                return true;
        }
        return false;
    }

    @Override
    public final void resumeFromPause() {
        synchronized (this) {
            logger.trace("");
            if (status != SessionPhase.PAUSE) {
                logger.warn("illegal builder status:{}", status);
                return;
            }

            clearResults();
            setStatus(SessionPhase.RESUME);
        }
        dispatch(connState);
    }

    @Override
    public void updateState(SessionBuilderState state, BuilderError error, ServerInfoBean serverInfo) {
        ConnState current = connState;
        if (null != current && current instanceof ConnStateAuth) {
            ((ConnStateAuth) current).reportBuilderError(state, error, serverInfo);
        } else {
            logger.warn("Illegal state, can't find ConnStateDoAuth, mConnState:{}", connState);
            setError(ErrorCode.ERROR_SESSION_CONNECT_FAILED, null);
            pause();
        }
    }

    @Override
    public final long getId() {
        return id;
    }

    @Override
    public final SessionPhase getState() {
        return status;
    }

    @Override
    public final synchronized Session build() throws InterruptedException {
        logger.info("getSession +");
        // Blocks while the builder is still working and wakes on setStatus's notifyAll. INIT is
        // not waited on, so calling this before start() returns at once, normally with a null
        // session. STOPPED and FINISH can also return null.
        while (!Thread.currentThread().isInterrupted()) {
            switch (status) {
                case STARTED:
                case PAUSE:
                case RESUME:
                    // wait releases the monitor, which lets setStatus, itself synchronized on
                    // this, run and call notifyAll.
                    wait();
                    break;
                default:
                    logger.info("getSession -");
                    return session;
            }
        }
        logger.info("getSession -");
        return session;
    }

    @Override
    public final SessionBuilderResult getResult() {
        return new SessionBuilderResult.SessionBuilderResultBuilder()
                .setDeviceId(deviceId)
                .setError(errorCode)
                .setErrorStr(errorMessage)
                .setAuthAck(authAck)
                .setServerBean(server)
                .setSession(session)
                .setExtraState(pendingState)
                .build();
    }

    @Override
    public final String getDeviceId() {
        return deviceId;
    }

    @Override
    public final Session.SESSION_TYPE getSessionType() {
        return sessionType;
    }

    @Override
    public final ServerBean getServerBean() {
        return server;
    }

    @Override
    public final SessionConfig getSessionConfig() {
        return option;
    }

    @Override
    public final void onConnStopped(ConnState postState, boolean result) {
        logger.trace("");
        if (postState instanceof InitState) {
            onInitResult(postState, result);
        } else if (postState instanceof ShareTokenBuilder) {
            onShareTokenResult(postState, result);
        } else if (postState instanceof AuthCheckBuilder) {
            onAuthCheckResult(postState, result);
        } else if (postState instanceof HandshakeState) {
            onHandshakeResult(postState, result);
        } else if (postState instanceof CommandRelayState) {
            onCommandRelayResult(postState, result);
        } else if (postState instanceof ConnStateAuth) {
            onConnAuthResult(postState, result);
        } else if (postState instanceof RelayCheckBuilder) {
            onRelayCheckResult(postState, result);
        } else {
            logger.warn("Unknown ConnState:{}, result:{}", postState, result);
        }
    }

    @Override
    public final boolean isRetryAllowed(ConnState preState) {
        logger.trace("");
        boolean retry;
        if (preState instanceof InitState) {
            retry = initRetryAllowed(preState);
        } else if (preState instanceof ShareTokenBuilder) {
            retry = shareTokenRetryAllowed(preState);
        } else if (preState instanceof AuthCheckBuilder) {
            retry = authCheckRetryAllowed(preState);
        } else if (preState instanceof HandshakeState) {
            retry = handshakeRetryAllowed(preState);
        } else if (preState instanceof CommandRelayState) {
            retry = commandRelayRetryAllowed(preState);
        } else if (preState instanceof ConnStateAuth) {
            retry = connAuthRetryAllowed(preState);
        } else if (preState instanceof RelayCheckBuilder) {
            retry = relayCheckRetryAllowed(preState);
        } else {
            logger.warn("Unknown ConnState:{}", preState);
            retry = false;
        }
        return retry;
    }

    protected boolean initRetryAllowed(ConnState preState) {
        return false;
    }

    protected boolean shareTokenRetryAllowed(ConnState preState) {
        return false;
    }

    protected boolean authCheckRetryAllowed(ConnState preState) {
        return false;
    }

    protected boolean handshakeRetryAllowed(ConnState preState) {
        return false;
    }

    protected boolean commandRelayRetryAllowed(ConnState preState) {
        return false;
    }

    /**
     * When a handshake is required, a failed auth step is retried by handshaking again over the
     * whole server list, not only the current server.
     */
    protected boolean connAuthRetryAllowed(ConnState preState) {
        logger.trace("");
        // retry state
        final SessionConfig option = getSessionConfig();
        if (option != null && option.isHandshakeRequired()) {
            dispatch(new HandshakeState(this, getServerList()));
            return true;
        }
        return false;
    }

    protected boolean relayCheckRetryAllowed(ConnState preState) {
        return false;
    }

    /**
     * On success, picks the next step in this order. A non-empty shared token goes to
     * ShareTokenBuilder with token type 8 for category 8, else 3. With no token but requireToken,
     * it goes to ShareTokenBuilder with type 4. Next comes a handshake on the current server
     * alone, then a relay check for work type 2 with checkRelay set, and finally the auth check.
     */
    protected void onInitResult(ConnState preState, boolean result) {
        if (result) {
            final ServerBean bean = getServerBean();
            final SessionConfig option = getSessionConfig();
            if (!TextUtils.isEmpty(bean.getSharedToken())) {
                ShareTokenBuilder state = new ShareTokenBuilder(this);
                if (bean.getCategory() == 8) {
                    state.setTokenType(8);
                } else {
                    state.setTokenType(3);
                }
                dispatch(state);
            } else if (option != null && option.requireToken) {
                ShareTokenBuilder state = new ShareTokenBuilder(this);
                state.setTokenType(4);
                dispatch(state);
            } else if (option != null && option.isHandshakeRequired()) {
                // Wrapped in an ArrayList so the handshake step gets a resizable list holding just
                // the current server.
                List<ServerBean> list = new ArrayList<>(Arrays.asList(bean));
                dispatch(new HandshakeState(this, list));
            } else if (2 == bean.getMacWorkType() && option != null && option.checkRelay) {
                dispatch(new RelayCheckBuilder(this));
            } else {
                dispatch(new AuthCheckBuilder(this));
            }
        } else {
            pause();
        }
    }

    /**
     * Keeps the token's session control for the future Session. The server is then chosen either
     * by a handshake over all returned servers or directly as the one with the lowest work type.
     */
    protected void onShareTokenResult(ConnState preState, boolean result) {
        if (result) {
            final ServerBean current = getServerBean();
            final SessionConfig option = getSessionConfig();
            ShareTokenBuilder state = (ShareTokenBuilder) preState;
            FulongServiceTokenJson.SessionControl control = state.getSessionControl();
            if (control != null) {
                sessionControl = SessionControlInfo.fromControl(control);
            }
            if (option != null && option.isHandshakeRequired()) {
                dispatch(new HandshakeState(this, state.getServers()));
            } else {
                ServerBean chosen = chooseServer(state.getServers());
                // setServer clones the chosen bean and may fill an empty deviceId from it.
                setServer(chosen);
                // Local-relay servers skip the relay check even when checkRelay is set.
                if (!chosen.isLocalRelay() && 2 == chosen.getMacWorkType()
                        && option != null && option.checkRelay) {
                    dispatch(new RelayCheckBuilder(this));
                } else {
                    dispatch(new AuthCheckBuilder(this));
                }
            }
        } else {
            pause();
        }
    }

    protected void onAuthCheckResult(ConnState preState, boolean result) {
        if (result) {
            final ServerBean bean = getServerBean();
            final SessionConfig option = getSessionConfig();
            // A new-session request on a work type 2 server first sends the "newSession" command
            // through CommandRelayState. That step's success then leads to the same ConnStateAuth.
            if (getConnectOption().isNewSessionRequested() && bean.getMacWorkType() == 2) {
                dispatch(new CommandRelayState(this, sessionType.getTypeString(), "newSession"));
            } else {
                dispatch(new ConnStateAuth(this, jniClient));
            }
        } else {
            pause();
        }
    }

    protected void onHandshakeResult(ConnState preState, boolean result) {
        if (result) {
            final ServerBean bean = getServerBean();
            final SessionConfig option = getSessionConfig();
            // The same relay-check rule as the token path, applied to whatever server is current
            // once the handshake ends.
            if (!bean.isLocalRelay() && 2 == bean.getMacWorkType()
                    && option != null && option.checkRelay) {
                dispatch(new RelayCheckBuilder(this));
            } else {
                dispatch(new AuthCheckBuilder(this));
            }
        } else {
            pause();
        }
    }

    protected void onCommandRelayResult(ConnState preState, boolean result) {
        if (result) {
            dispatch(new ConnStateAuth(this, jniClient));
        } else {
            pause();
        }
    }

    protected void onConnAuthResult(ConnState preState, boolean result) {
        if (result) {
            final ServerBean bean = getServerBean();
            // serverInfo is whatever a step stored through callbacks.setServerInfo, and may be
            // null if none did.
            Session newSession = createSession(getServerInfo());
            newSession.setSessionControl(sessionControl);
            SessionControlInfo control = sessionControl;
            if (control != null) {
                logger.trace("session_control:{}", control.maxDuration);
            }
            // The session is set before READY, so build() callers woken by READY return it rather
            // than null.
            setSession(newSession);
            setStatus(SessionPhase.READY);
        } else {
            pause();
        }
    }

    protected void onRelayCheckResult(ConnState preState, boolean result) {
        if (result) {
            dispatch(new AuthCheckBuilder(this));
        } else {
            pause();
        }
    }

    /**
     * Resets only per-attempt results. The session, pendingState and waitingPrivilegeUpdate are
     * kept. Because errorCode is written directly, a sticky cancel is cleared here too.
     */
    private final void clearResults() {
        logger.trace("");
        authAck = null;
        errorCode = null;
        errorMessage = null;
    }

    @Override
    public String toString() {
        return "SessionBuilder{" +
                "mStatus=" + status +
                ", mErrorStr='" + errorMessage + '\'' +
                ", mAckResult=" + authAck +
                ", mId=" + id +
                ", mType=" + sessionType +
                ", mDeviceId='" + deviceId + '\'' +
                ", mSession=" + session +
                '}';

    }

    /**
     * Refuses to queue a step once the builder has left STARTED and RESUME, or the thread was
     * interrupted by stop().
     */
    private synchronized void post(Runnable task) {
        if (SessionPhase.STARTED != status && SessionPhase.RESUME != status) {
            logger.warn("Running handler had interrupted");
            return;
        }
        if (thread.isInterrupted()) {
            logger.warn("Running looper executor had interrupted");
            return;
        }
        handler.post(task);
    }

    /**
     * On the builder thread the step runs inline, so each on...Result callback starts the next
     * step on the same stack. Other threads post it to the handler. A null state is ignored.
     */
    protected final void dispatch(ConnState state) {
        if (null == state) {
            logger.warn("empty ConnState");
            return;
        }

        Runnable task = new StateTask(state);
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            post(task);
        }
    }

    /**
     * Wraps one step for dispatch. It checks the phase under the lock, then runs connect without
     * the lock.
     */
    private final class StateTask implements Runnable {
        private final ConnState connState;

        public StateTask(ConnState state) {
            connState = state;
        }

        @Override
        public void run() {
            if (null == connState) {
                logger.warn("empty ConnState");
                return;
            }

            synchronized (SessionBuilder2.this) {
                // Repeats post's checks because an inline run skips post, and a queued task may
                // run after stop began.
                if (SessionPhase.STARTED != status && SessionPhase.RESUME != status) {
                    logger.warn("Running handler had interrupted");
                    return;
                }
                if (thread.isInterrupted()) {
                    logger.warn("Running looper executor had interrupted");
                    return;
                }
            }

            // Makes this task's step the current one before connecting, so later auth reports and
            // resumeFromPause see it.
            ConnState oldState = swapConnState(connState);
            if (null != oldState) {
                // A step that already connected or is busy is not run again, so dispatching the
                // same step twice is a no-op.
                if (!oldState.getConnected() && oldState.getIdle()) {
                    // The lock is not held while a state connects, so stop can take it
                    // meanwhile.
                    oldState.connect(callbacks);
                } else {
                    logger.warn("ConnState not idle or had already executed successfully");
                }
            } else {
                logger.warn("empty ConnState to run");
            }
        }
    }

    /**
     * Collects constructor arguments. The constructor rejects a builder whose sessionType,
     * jniClient, listener, option, clientInfo, context or fulongHolder was left unset.
     */
    public static abstract class Builder {
        private long id;
        private int sessionCount;
        private Session.SESSION_TYPE sessionType;
        private JNILib2 jniClient;
        private SessionBuilderListener listener;
        private String deviceId;
        private ServerBean server;
        private CloudTaskController service;
        private SessionConfig option = null;
        private Context context = null;
        private AppContext fulongHolder = null;
        private ClientInfoBean clientInfo;
        private List<ServerBean> serverList;
        private ClipboardSession cacheStore;
        /**
         * Mapped by SessionTypeCodes.toCode into the tracking type code of clientSettings.
         */
        private int flags;

        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        public Builder setSessionCount(int sessionCount) {
            this.sessionCount = sessionCount;
            return this;
        }

        public Builder setSessionType(Session.SESSION_TYPE sessionType) {
            this.sessionType = sessionType;
            return this;
        }

        public Builder setJniClient(JNILib2 jniClient) {
            this.jniClient = jniClient;
            return this;
        }

        public Builder setListener(SessionBuilderListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setServer(ServerBean server) {
            this.server = server;
            return this;
        }

        public Builder setService(CloudTaskController service) {
            this.service = service;
            return this;
        }

        public Builder setClientInfo(ClientInfoBean clientInfo) {
            this.clientInfo = clientInfo;
            return this;
        }

        public Builder setOption(SessionConfig option) {
            this.option = option;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setFulongHolder(AppContext fulongHolder) {
            this.fulongHolder = fulongHolder;
            return this;
        }

        public Builder setCacheStore(ClipboardSession cacheStore) {
            this.cacheStore = cacheStore;
            return this;
        }

        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public abstract SessionBuilder build();
    }

    /**
     * Called from onConnAuthResult, normally on the builder thread, with the server info stored by
     * the steps. The result must be non-null, because setSessionControl is called on it at once.
     */
    public abstract Session createSession(ServerInfoBean serverInfo);
}
