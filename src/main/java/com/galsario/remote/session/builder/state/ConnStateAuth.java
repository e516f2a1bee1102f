/*
 * Runs the authentication step of a session build. The first connect opens a native session and
 * authenticates; a later connect while a session id is held re-authenticates that session. Both
 * paths block on the connection builder's result, store it in buildResult and write the auth
 * result, server info or error into the context before calling stop, whose tracking hooks read
 * buildResult and the stored durations. reset cancels the held session and clears the id, result
 * and base duration, so the next connect opens a new session. Two static helpers map builder
 * errors and server auth results to session error codes.
 */
package com.galsario.remote.session.builder.state;

import android.text.TextUtils;

import com.galsario.remote.JNILib2;
import com.galsario.remote.bean.ClientInfoBean;
import com.galsario.remote.bean.Resolutions;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.bean.SessionConnectOption;
import com.galsario.remote.session.TrackingHub;
import com.galsario.remote.session.builder.ConnectionBuilder;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.builder.SessionBuilder;
import com.galsario.remote.utils.AuthKeys;
import com.galsario.remote.tracking.ConnTypes;
import com.galsario.remote.tracking.SessionSettings;
import com.galsario.remote.tracking.TrackingReporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnStateAuth extends ConnState {
    private static final Logger logger = LoggerFactory.getLogger("ST-SessionBuilder");

    /**
     * Non-null selects the re-auth path in connect. It is set only when connectSession returns a
     * non-zero id.
     */
    private Long sessionId;
    /**
     * Last result from awaitBuildResult. fillTracking and fillTrackingError read it during stop,
     * so it must be assigned before stop is called.
     */
    private ConnectionBuilder.BuildResult buildResult;
    private final ConnectionBuilder connectionBuilder;
    /**
     * Duration of the previous attempt, captured by doAuth before its start; zero after reset.
     */
    private long baseDuration;

    public ConnStateAuth(ConnStateListener listener, JNILib2 jnILib2) {
        super(listener);
        connectionBuilder = new ConnectionBuilder(jnILib2);
    }

    private void recordDuration() {
        baseDuration = getDuration();
    }

    /**
     * Adds this attempt's duration to the running total and, on a re-auth, takes out the previous
     * attempt's duration: a total of 1500 with baseDuration 500 and a 300 ms re-auth gives 1500 -
     * 500 + 300 = 1300. Start time is written only while it is empty, so it keeps the first
     * attempt's value; end time is overwritten each time.
     */
    @Override
    protected void fillTracking(SessionSettings trackingInfo, ServerBean mLunchPadService) {
        logger.trace("");
        long totalTime = trackingInfo.getTotalTime();

        // drop the duration already counted before a re-auth
        if(baseDuration > 0){
            totalTime -= baseDuration;
        }

        totalTime += getDuration();
        trackingInfo.setTotalTime(String.valueOf(totalTime));
        if (TextUtils.isEmpty(trackingInfo.getStartTime())) {
            trackingInfo.setStartTime(Long.toString(getStartTime()));
        }
        trackingInfo.setEndTime(Long.toString(getEndTime()));
        trackingInfo.setPhase(SessionSettings.TrackingPhase.PHASE_REMOTE);

        ServerInfoBean serverInfo = null;
        if (null != buildResult) {
            serverInfo = buildResult.serverInfo;
        }

        logger.trace("serverInfo:{}", buildResult);
        // Version is filled only once. The server bean's tag wins, else the version string from
        // the build result is used.
        if (TextUtils.isEmpty(trackingInfo.getVersion())) {
            if (!TextUtils.isEmpty(mLunchPadService.getTag())) {
                trackingInfo.setVersion(mLunchPadService.getTag());
            } else if (null != serverInfo && !TextUtils.isEmpty(serverInfo.getVersionStr())) {
                trackingInfo.setVersion(serverInfo.getVersionStr());
            }
        }

        // A connection type already set to multi-relay is kept. Otherwise it comes from the server
        // info, or is unknown when the info has no type, and it stays unchanged when there is no
        // server info.
        if (!ConnTypes.ConnType.CONN_TYPE_MULTI_RELAY.getKey().equals(trackingInfo.getConnType())) {
            if (null != serverInfo) {
                Session.SessionConnType connType = serverInfo.getSessionConnType();
                trackingInfo.setConnType((null != connType) ? connType.getConnType() : ConnTypes.ConnType.CONN_TYPE_UNKNOWN);
            }
        }
    }

    /**
     * Sets the result code and, when the build result carries an error, its description, then
     * reports the tracking info at once through the tracking manager singleton. Null, cancel and
     * ERROR_NONE are skipped here as well as in trackResult. An error code with no tracking code
     * sets and reports nothing.
     */
    @Override
    protected void fillTrackingError(SessionSettings trackingInfo, SessionBuilder.ErrorCode errorCode) {
        logger.trace("");
        if (errorCode == null ||
                SessionBuilder.ErrorCode.ERROR_CONNECT_BUILDER_CANCEL == errorCode ||
                SessionBuilder.ErrorCode.ERROR_NONE == errorCode) {
            logger.warn("ConnStateDoAuth skip tracking, no match error type:{}", errorCode);
        } else {
            SessionSettings.TrackingCode trackingCode = errorCode.resultCode;
            if (trackingCode == null) {
                logger.warn("ConnStateDoAuth tracking exception: can't get tracking code from {}", errorCode);
            } else {
                trackingInfo.setResult(trackingCode);
                if (null != buildResult && null != buildResult.error) {
                    try {
                        String detail = buildResult.error.describe();
                        if (!TextUtils.isEmpty(detail)) {
                            trackingInfo.setErrorDetail(detail);
                        }
                    } catch (IllegalArgumentException ex) {
                        logger.warn("IllegalArgumentException ex:\n", ex);
                    }
                }
                TrackingReporter reporter = new TrackingReporter();
                reporter.report(TrackingHub.CasTrackingManager.getInstance(), trackingInfo);
            }
        }
    }

    @Override
    protected void fillTrackingConnected(SessionSettings trackingInfo, ServerBean mLunchPadService) {
        logger.trace("");
        // The connected time is the end time of the successful stop.
        trackingInfo.setConnectedTime(Long.toString(getEndTime()));
    }

    @Override
    public void connect(SessionBuildContext context) {
        logger.trace("");
        // Timing starts here and covers key building and any delay. The later start calls in
        // connectAndAuth and doAuth find the step busy and leave the start time unchanged.
        start(context);

        logger.trace("mSessionId:{}", sessionId);
        ServerBean serverBean = context.getServerBean();

        SessionConfig s = context.getSessionConfig();
        String sessionPwd = context.getAppContext().getFulongContext().getPassword();
        String spid = context.getAppContext().getFulongContext().getEmail();
        // The security code is used as the auth token, except in file transfer sessions, which
        // authenticate without one.
        String token = serverBean.getSecurityCode();
        if (null != s && Session.SESSION_TYPE.FILE_TRANSFER == s.sessionType) {
            token = null;
        }
        // If building the key throws, the error is logged and a null key is still set on the
        // server bean, and the connect goes on.
        byte[] mMacAuthKey = null;
        try {
            mMacAuthKey = new AuthKeys.AuthKey.AuthKeyBuilder(serverBean)
                    .withSessionPwd(sessionPwd)
                    .withSpid(spid)
                    .withToken(token)
                    .build()
                    .digest2();
        } catch (Exception ex) {
            logger.error("Generate SessionAuth exception:\n", ex);
        }
        serverBean.setMacAuthKey(mMacAuthKey);

        // When a delay is requested, the thread sleeps four seconds. An interrupt restores the
        // interrupt flag, cancels any held session through reset and stops with a cancel error,
        // which trackResult then leaves untracked.
        if (null != s && s.isNeedDelay()) {
            logger.info("ConnStateDoAuth sleep 4000 ms");
            try {
                Thread.sleep(4000);
            } catch (InterruptedException ex) {
                logger.warn("ConnStateDoAuth delay exception:\n", ex);
                Thread.currentThread().interrupt();

                reset();
                context.setError(SessionBuilder.ErrorCode.ERROR_CONNECT_BUILDER_CANCEL, null);
                stop(context, false);
                return;
            }
        }

        // With no held session, the resolution, intro and admin options are set on the context's
        // connect option and a new session is opened. Otherwise the held session is
        // re-authenticated with the option as it is.
        if (null == sessionId) {
            serverBean.realizeResolution(context.getContext());
            boolean is_native = Resolutions.Resolution.RESOLUTION_CLIENT_NATIVE.equals(serverBean.getResolution());
            SessionConnectOption connectOption = context.getConnectOption();
            connectOption.setNativeResolution(is_native);
            // The intro flag is set only for desktop sessions on servers of type 5. Admin login
            // needs connectAsAdmin without credentials entered by the client.
            if (null != s && 5 == serverBean.getServerType() && Session.SESSION_TYPE.DESKTOP == s.sessionType) {
                connectOption.setShowIntro(!s.skipIntro);
            }
            boolean is_session_admin = false;
            if (null != s && s.connectAsAdmin && !s.enterCredentialByClient) {
                is_session_admin = true;
            }
            connectOption.setAdminLogin(is_session_admin);

            connectAndAuth(context, serverBean, connectOption, context.getClientInfo());
        } else {
            doAuth(context, serverBean, context.getConnectOption(), sessionId);
        }
    }


    /**
     * Opens a native session, then blocks for the build result. The outcome is success with server
     * info set, a connect failure when the session id is 0 or no result arrives, a mapped error
     * from resolveConnectError, or a cancel when the thread is interrupted before or during the
     * wait. The context is written before stop because stop's tracking reads it.
     */
    private void connectAndAuth(SessionBuildContext context, ServerBean serverBean, SessionConnectOption connectOption, ClientInfoBean clientInfoBean) {
        logger.trace("+");
        logger.trace("SessionConnectOption:{}", connectOption);
        start(context);

        boolean isCanceled = false;
        boolean result = false;
        ConnectionBuilder.BuildResult buildResult = null;
        SessionBuilder.ErrorCode errorCode = null;
        long tmSessionId;
        tmSessionId = connectionBuilder.connectSession(serverBean, connectOption, context.getBuilderId(), clientInfoBean);
        if (0 != tmSessionId) {
            setSessionId(tmSessionId);
        }
        if (0 == tmSessionId) {
            errorCode = SessionBuilder.ErrorCode.ERROR_SESSION_CONNECT_FAILED;
        } else {
            // Checked before blocking so a pending interrupt cancels without waiting. An
            // InterruptedException during the wait also ends in a cancel, and the interrupt flag
            // is restored for callers.
            if (Thread.currentThread().isInterrupted()) {
                isCanceled = true;
                errorCode = SessionBuilder.ErrorCode.ERROR_CONNECT_BUILDER_CANCEL;
            } else {
                try {
                    buildResult = connectionBuilder.awaitBuildResult();
                    if (null == buildResult) {
                        errorCode = SessionBuilder.ErrorCode.ERROR_SESSION_CONNECT_FAILED;
                    } else {
                        Integer auth_result = null;
                        if (null != buildResult.serverInfo) {
                            auth_result = buildResult.serverInfo.mAuthResult;
                        }
                        context.setAuthResult(auth_result);
                        if (buildResult.succeeded) {
                            result = true;
                        } else {
                            errorCode = resolveConnectError(buildResult.serverInfo, buildResult.error.error);
                        }
                    }
                    // Kept for failed results too, so the error hook can read its error detail.
                    this.buildResult = buildResult;
                } catch (InterruptedException ex) {
                    logger.trace("connectAndAuth exception:\n", ex);
                    Thread.currentThread().interrupt();
                    isCanceled = true;
                    errorCode = SessionBuilder.ErrorCode.ERROR_CONNECT_BUILDER_CANCEL;
                }
            }

            // A cancel runs reset, which cancels the new session and clears buildResult, sessionId
            // and baseDuration before stop runs.
            if (isCanceled) {
                errorCode = SessionBuilder.ErrorCode.ERROR_CONNECT_BUILDER_CANCEL;
                reset();
            }
        }

        if (result) {
            ServerInfoBean serverInfo = null;
            if (null != buildResult) {
                serverInfo = buildResult.serverInfo;
            }

            context.setServerInfo(serverInfo);
            stop(context, result);
        } else {
            context.setError(errorCode, null);
            stop(context, false);
        }
        logger.trace("-");
    }

    /**
     * Re-authenticates the held session. baseDuration is captured before start so fillTracking can
     * replace the earlier attempt's duration in the total. Returns true only for a succeeded build
     * result.
     */
    private boolean doAuth(SessionBuildContext context, ServerBean serverBean, SessionConnectOption connectOption, Long tmSessionId) {
        logger.trace("+");
        recordDuration();
        start(context);

        boolean result = false;
        boolean isCanceled = false;

        ConnectionBuilder.BuildResult buildResult = null;
        boolean ret_authenticate = connectionBuilder.authenticate(tmSessionId, serverBean, connectOption);
        SessionBuilder.ErrorCode errorCode = null;
        if (ret_authenticate) {
            if (Thread.currentThread().isInterrupted()) {
                isCanceled = true;
                errorCode = SessionBuilder.ErrorCode.ERROR_CONNECT_BUILDER_CANCEL;
            } else {
                try {
                    buildResult = connectionBuilder.awaitBuildResult();
                    if (null == buildResult) {
                        errorCode = SessionBuilder.ErrorCode.ERROR_SESSION_CONNECT_FAILED;
                    } else {
                        Integer auth_result = null;
                        if (null != buildResult.serverInfo) {
                            auth_result = buildResult.serverInfo.mAuthResult;
                        }
                        context.setAuthResult(auth_result);
                        if (buildResult.succeeded) {
                            result = true;
                        } else {
                            errorCode = resolveConnectError(buildResult.serverInfo, buildResult.error.error);
                        }
                    }
                    this.buildResult = buildResult;
                } catch (InterruptedException ex) {
                    logger.trace("doAuth exception:\n", ex);
                    Thread.currentThread().interrupt();
                    isCanceled = true;
                    errorCode = SessionBuilder.ErrorCode.ERROR_CONNECT_BUILDER_CANCEL;
                }
            }
            if (isCanceled) {
                errorCode = SessionBuilder.ErrorCode.ERROR_CONNECT_BUILDER_CANCEL;
                reset();
            }

            if (result) {
                ServerInfoBean serverInfo = null;
                if (null != buildResult) {
                    serverInfo = buildResult.serverInfo;
                }
                context.setServerInfo(serverInfo);
                this.stop(context, true);
            } else {
                context.setError(errorCode, null);
                this.stop(context, false);
            }
        } else {
            // When authenticate is refused, the session is dropped. If the listener allows a
            // retry, no error is set and stop is not called here; otherwise the step stops with a
            // connect failure.
            reset();
            if (!shouldRetry()) {
                context.setError(SessionBuilder.ErrorCode.ERROR_SESSION_CONNECT_FAILED, null);
                stop(context, false);
            }
        }
        logger.trace("-");
        return result;
    }

    public void reportBuilderError(SessionBuilder.SessionBuilderState connState, SessionBuilder.BuilderError errorCode, ServerInfoBean serverInfo) {
        connectionBuilder.reportState(connState, errorCode, serverInfo);
    }

    private void setSessionId(Long tmSessionid) {
        logger.trace("setSessionId --> {}", tmSessionid);
        sessionId = tmSessionid;
    }

    /**
     * Clearing the id sends the next connect down the new-session path, and a zero baseDuration
     * means fillTracking subtracts nothing.
     */
    @Override
    public void reset() {
        logger.trace("+, isIdle:{}", getIdle());
        connectionBuilder.cancel(sessionId);
        sessionId = null;
        buildResult = null;
        baseDuration = 0;
        logger.trace("-");
    }

    /**
     * Null and unlisted errors give a connect failure. The auth and proxy-auth errors map to
     * ERROR_AUTH_FAILED and ERROR_AUTH_PROXY, and BUILDER_ERROR_NONE gives ERROR_NONE with a
     * warning.
     */
    static SessionBuilder.ErrorCode toConnectError(SessionBuilder.BuilderError builderError) {
        if (null != builderError) {
            switch (builderError) {
                case BUILDER_ERROR_NONE: {
                    logger.warn("should not meet such case, error:{}", builderError);
                    return SessionBuilder.ErrorCode.ERROR_NONE;
                }
                case BUILDER_ERROR_AUTH: {
                    return SessionBuilder.ErrorCode.ERROR_AUTH_FAILED;
                }
                case BUILDER_ERROR_SOCKET_PROXY_AUTH_FAILED: {
                    return SessionBuilder.ErrorCode.ERROR_AUTH_PROXY;
                }
                default: {
                    return SessionBuilder.ErrorCode.ERROR_SESSION_CONNECT_FAILED;
                }
            }
        }
        return SessionBuilder.ErrorCode.ERROR_SESSION_CONNECT_FAILED;
    }

    /**
     * The server's auth result takes precedence over the builder error: 0 defers to
     * toConnectError, -1 is a connect failure, and every other value, including 1, 12 and 13, is
     * an auth failure. Without server info only the builder error counts: a null serverInfo with
     * BUILDER_ERROR_AUTH gives ERROR_AUTH_FAILED.
     */
    static SessionBuilder.ErrorCode resolveConnectError(ServerInfoBean serverInfo, SessionBuilder.BuilderError builderError) {
        logger.trace("");
        if (null != serverInfo) {
            switch (serverInfo.mAuthResult) {
                case 12:
                case 1:
                case 13: {
                    return SessionBuilder.ErrorCode.ERROR_AUTH_FAILED;
                }
                case 0: {
                    SessionBuilder.ErrorCode errorCode = toConnectError(builderError);
                    if (SessionBuilder.ErrorCode.ERROR_NONE == errorCode) {
                        logger.warn("should not meet such case, ack:{}, error:{}", serverInfo.mAuthResult, builderError);
                    }
                    return errorCode;
                }
                case -1: {
                    return SessionBuilder.ErrorCode.ERROR_SESSION_CONNECT_FAILED;
                }
                default: {
                    return SessionBuilder.ErrorCode.ERROR_AUTH_FAILED;
                }
            }
        } else {
            return toConnectError(builderError);
        }
    }
}
