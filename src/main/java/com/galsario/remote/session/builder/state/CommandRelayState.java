/*
 * Runs a command relay through a native helper for servers of work type 2 when command relay is
 * enabled. It derives an auth key from the account password and email and executes the relay
 * command. It parses the returned JSON into relay info. It then rewrites the server bean's relay
 * key, IP, address and port so later states connect through that relay. Native result codes become
 * ErrorCode values stored on the context. On error, tracking adds the helper's last error detail,
 * and reset closes the helper and any connection while the state is busy.
 */
package com.galsario.remote.session.builder.state;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.galsario.remote.bean.RelayInfoBean;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.session.TrackingHub;
import com.galsario.remote.session.builder.CommandRelayHelperJni;
import com.galsario.remote.session.builder.SessionBuilder.BuilderError;
import com.galsario.remote.session.builder.SessionBuilder.ErrorCode;
import com.galsario.remote.session.builder.SessionBuilder.NativeErrorInfo;
import com.galsario.remote.tracking.ConnTypes;
import com.galsario.remote.tracking.SessionSettings;
import com.galsario.remote.tracking.TrackingReporter;
import com.galsario.remote.utils.AuthKeys.AuthKey.AuthKeyBuilder;
import com.galsario.remote.utils.ByteUtils;
import com.galsario.remote.utils.CloseableConnection;
import com.galsario.remote.utils.HostnameUtils;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandRelayState extends ConnState {
    private final Logger log = LoggerFactory.getLogger("ST-SessionBuilder");

    /**
     * Native helper that runs the relay command; connect closes it after every run, and reset
     * closes it again if the state is still busy.
     */
    private final CommandRelayHelperJni relayHelper = new CommandRelayHelperJni();

    private final String relayType;
    private final String relayCommand;

    private CloseableConnection connection;

    public CommandRelayState(ConnStateListener target, String mRelayType, String mRelayCommand) {
        super(target);
        relayType = mRelayType;
        relayCommand = mRelayCommand;

        // Both strings are required, so a null type or command fails here instead of at the native
        // call.
        if (relayType == null || relayCommand == null)
            throw new IllegalArgumentException("IllegalArgument type or command string for command relay");
    }

    @Override
    protected void fillTracking(SessionSettings settings, ServerBean targetServerBean) {
        log.trace("");

        // Folds this state's duration into the duration already held by the settings rather than
        // replacing it, unlike the handshake state.
        settings.setDuration(String.valueOf(settings.getDuration() + getDuration()));

        // The start time is written only while the begin time is still empty.
        if (TextUtils.isEmpty(settings.getBeginTime())) {
            settings.setStartTime(Long.toString(getStartTime()));
        }
        settings.setEndTime(Long.toString(getEndTime()));

        settings.setPhase(SessionSettings.TrackingPhase.PHASE_CMDRELAY);

        // A command relay is recorded as the multi-relay connection type.
        settings.setConnType(ConnTypes.ConnType.CONN_TYPE_MULTI_RELAY);
    }

    @Override
    protected void fillTrackingError(SessionSettings settings, ErrorCode errorCode) {
        log.trace("");

        // Cancellation, no-error and null codes are not reported at all.
        if (errorCode == null ||
                ErrorCode.ERROR_CONNECT_BUILDER_CANCEL == errorCode ||
                ErrorCode.ERROR_NONE == errorCode) {
            log.warn("ConnStateDoCommandAuth skip tracking, no match error type:{}", errorCode);
            return;
        }

        // Each ErrorCode carries its own tracking code; without one, nothing is reported.
        SessionSettings.TrackingCode tracking = errorCode.resultCode;
        if (tracking == null) {
            log.warn("ConnStateDoCommandAuth tracking exception: can't get tracking code from {}", errorCode);
            return;
        }
        settings.setResult(tracking);

        // Adds the helper's last error description when there is one; if describing it throws,
        // that is logged and the report still goes out.
        NativeErrorInfo info = relayHelper.getLastError();
        if (info != null) {
            try {
                settings.setErrorDetail(info.describe());
            } catch (IllegalArgumentException ex) {
                log.warn("IllegalArgumentException ex:\n", ex);
            }
        }

        TrackingReporter reporter = new TrackingReporter();
        reporter.report(TrackingHub.CasTrackingManager.getInstance(), settings);
    }

    @Override
    protected void fillTrackingConnected(SessionSettings settings, ServerBean targetServerBean) {
    }

    @Override
    public void connect(SessionBuildContext context) {
        log.trace("");

        start(context);

        // Starts as the builder-exception code, so a path that never assigns a more specific code
        // still fails with it.
        ErrorCode errorCode = ErrorCode.ERROR_CONNECT_BUILDER_EXCEPTION;

        final long builderId = context.getBuilderId();
        com.galsario.remote.bean.SessionConfig settings = context.getSessionConfig();
        ServerBean targetServerBean = context.getServerBean();
        boolean isMultiRelay = false;
        RelayInfoBean.RelayInfo relayKey = null;

        // Only servers of work type 2 take the relay path, and only with the option on; any other
        // case goes straight to a successful stop.
        if (context.getConnectOption().isCommandRelayEnabled() && targetServerBean.getMacWorkType() == 2) {
            String session_pwd = context.getAppContext().getFulongContext().getPassword();
            String spid = context.getAppContext().getFulongContext().getEmail();

            // If key generation throws, the null key is still stored on the bean and the relay
            // runs with it.
            byte[] macAuthKey = null;
            try {
                AuthKeyBuilder keyBuilder = new AuthKeyBuilder(targetServerBean);
                macAuthKey = keyBuilder
                        .withSessionPwd(session_pwd)
                        .withSpid(spid)
                        .withToken(null)
                        .build().digest2();
            } catch (Exception ex) {
                log.error("Generate CommandAuth exception:\n", ex);
            }

            targetServerBean.setMacAuthKey(macAuthKey);

            CommandRelayHelperJni.CommandRelayResult relayresult = null;

            try {
                // Blocks until the native relay returns; an interrupt closes the helper and
                // restores the interrupt flag, leaving relayresult null so the no-result branch
                // below runs.
                relayresult = relayHelper.execute(builderId, targetServerBean, relayType, relayCommand);
            } catch (InterruptedException e) {
                log.error("ConnstateDoCommandAuth exception:\n", e);
                relayHelper.close();
                Thread.currentThread().interrupt();
            }

            // Result codes: 0 carries relay JSON, 1 means authentication failed, and -1 or any
            // other value means the connection failed.
            if (relayresult != null) {
                if (-1 == relayresult.code) {
                    errorCode = ErrorCode.ERROR_SESSION_CONNECT_FAILED;
                } else if (0 == relayresult.code) {
                    //parser the relay jsonstr to relayinfo structure
                    String relayStr = ByteUtils.bytesToString(relayresult.data);
                    try {
                        // the raw json carries the relay key, so only its length is logged
                        log.trace("raw relay json str length:{}", relayStr != null ? relayStr.length() : 0);
                        Gson gson = new Gson();
                        relayKey = gson.fromJson(relayStr, RelayInfoBean.RelayInfo.class);
                        log.info("Got new relay info from CmdRelay for remote:{}", relayKey);
                        if (relayKey != null && relayKey.relay_info != null) {
                            isMultiRelay = true;
                        } else {
                            errorCode = ErrorCode.ERROR_CONNECT_BUILDER_EXCEPTION;
                        }
                    } catch (Exception ex) {
                        log.error("ConnStateDoCommandAuth Parser Relay json str exception:\n", ex);
                    } finally {
                        // Runs whether or not parsing threw, so an exception or JSON without
                        // relay_info always ends with the builder-exception code.
                        if (relayKey == null || relayKey.relay_info == null) {
                            errorCode = ErrorCode.ERROR_CONNECT_BUILDER_EXCEPTION;
                        }
                    }
                } else if (1 == relayresult.code) {
                    errorCode = ErrorCode.ERROR_AUTH_FAILED;
                } else {
                    errorCode = ErrorCode.ERROR_SESSION_CONNECT_FAILED;
                }
            } else {
                // With no result, a proxy auth failure reported by the native side becomes
                // ERROR_AUTH_PROXY, and anything else becomes a connect failure.
                NativeErrorInfo info = relayHelper.getLastError();
                if (info != null && BuilderError.BUILDER_ERROR_SOCKET_PROXY_AUTH_FAILED == info.error) {
                    errorCode = ErrorCode.ERROR_AUTH_PROXY;
                    log.warn("proxy auth failed");
                } else
                    errorCode = ErrorCode.ERROR_SESSION_CONNECT_FAILED;
            }

            // Closed on every path before the bean is updated, so the relay run does not outlive
            // this step.
            relayHelper.close();

            if (isMultiRelay) {
                // Only parsed relay info with a non-null relay_info reaches here.
                targetServerBean.setMacRelayKey(relayKey.relay_info.relay_key_src);
                // With relay URL enabled, the account's server URL replaces the relay's own
                // address.
                if (context.getConnectOption().isRelayUrlEnabled()) {
                    URL url = context.getAppContext().getFulongContext().getServerUrl();
                    log.trace("commandRelay URL:{}", url);
                    if (url != null) {
                        try {
                            // The IP is cleared first, so if the host is rejected the bean keeps
                            // no IP rather than the old one.
                            targetServerBean.setMacIP(null);
                            targetServerBean.setMacIP(url.getHost());
                        } catch (IllegalArgumentException ex) {
                            log.error("Exception:\n", ex);
                        }
                        targetServerBean.setMacAddr(url.getHost());
                        targetServerBean.setMacPort(-1 != url.getPort() ? url.getPort() : url.getDefaultPort());
                    } else {
                        log.warn("Url NullPointerException");
                    }
                } else {
                    try {
                        targetServerBean.setMacIP(null);
                        targetServerBean.setMacIP(relayKey.relay_info.ip_addr);
                    } catch (IllegalArgumentException ignored) {
                    }

                    // An FQDN from the relay overrides the address, and it is resolved to fill the
                    // IP only when ip_addr left it empty.
                    if (!TextUtils.isEmpty(relayKey.relay_info.fqdn)) {
                        if (TextUtils.isEmpty(targetServerBean.getMacIP())) {
                            targetServerBean.setMacIP(HostnameUtils.resolveHost(relayKey.relay_info.fqdn));
                        }
                        targetServerBean.setMacAddr(relayKey.relay_info.fqdn);
                    }
                    targetServerBean.setMacPort(relayKey.relay_info.port);
                }

                // Success is reported even when the server URL was null and the address was left
                // unchanged.
                stop(context, true);
            } else {
                // The chosen code is stored on the context before the failing stop.
                context.setError(errorCode, null);
                stop(context, false);
            }
        } else {
            log.info("ConnStateDoCommandAuth target serverbean doesn't support multi-relay");
            stop(context, true);
        }
    }

    @Override
    public void reset() {
        log.trace("+, isIdle:{}", getIdle());

        // Only a busy state has native work to close; an idle one leaves the helper and connection
        // alone.
        if (!getIdle()) {
            if (relayHelper != null) {
                relayHelper.close();
            }
            if (connection != null) {
                connection.close();
            }
        }

        log.trace("-");
    }

}
