/*
 * Probes a list of candidate servers, picks one reachable server and stores it on the build
 * context for later states. connect marks non-local relays whose address is a hostname for
 * connect-by-hostname. It then runs the handshake probe and copies the chosen result back onto the
 * matching original bean. Tracking records the handshake phase and an online or offline probe
 * result. That result depends on whether any original bean is marked online, and the probe's last
 * error is added to it. reset stops a running probe.
 */
package com.galsario.remote.session.builder.state;

import android.text.TextUtils;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.discovery.Discovery.ProbeError;
import com.galsario.remote.discovery.Discovery.ProbeError2;
import com.galsario.remote.session.TrackingHub;
import com.galsario.remote.session.builder.Handshaker;
import com.galsario.remote.session.builder.HandshakeHelper;
import com.galsario.remote.session.builder.SessionBuilder.ErrorCode;
import com.galsario.remote.session.builder.SessionBuilder2;
import com.galsario.remote.tracking.ConnTypes;
import com.galsario.remote.tracking.SessionSettings;
import com.galsario.remote.tracking.TrackingReporter;
import com.galsario.remote.utils.net.IpUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandshakeState extends ConnState {
    private final Logger log = LoggerFactory.getLogger("ST-SessionBuilder");;

    /**
     * The original server beans; connect sets flags on them and hands one to the context, so
     * callers see these objects change.
     */
    private final List<ServerBean> servers;

    private final Handshaker probe;


    public HandshakeState(ConnStateListener target, List<ServerBean> list) {
        super(target);

        probe = new HandshakeHelper();

        servers = list;
    }

    
    /**
     * True as soon as any bean is marked online; a null or empty list gives false.
     */
    private boolean isWanBuildSuccess(final List<ServerBean> servers) {
        boolean isSuccess = false;
        if (servers != null) {
            for (ServerBean bean : servers) {
                if (bean.isMacOnline()) {
                    isSuccess = true;
                    break;
                }
            }
        }
        return isSuccess;
    }

    @Override
    protected void fillTracking(SessionSettings settings, ServerBean targetServerBean) {
        log.trace("");

        // Overwrites duration and start time with this state's own values.
        settings.setDuration(String.valueOf(getDuration()));
        settings.setStartTime(Long.toString(getStartTime()));
        settings.setEndTime(Long.toString(getEndTime()));

        settings.setPhase(SessionSettings.TrackingPhase.PHASE_HANDSHAKE);
    }

    @Override
    protected void fillTrackingError(SessionSettings settings, ErrorCode errorCode) {
        log.trace("");

        if (errorCode == null ||
                ErrorCode.ERROR_CONNECT_BUILDER_CANCEL == errorCode ||
                ErrorCode.ERROR_NONE == errorCode) {
            log.warn("ConnStateHandShake skip tracking, no match error type:{}", errorCode);
            return;
        }

        // fill error code
        final boolean isWanConnected = isWanBuildSuccess(servers);
        SessionSettings.TrackingCode trackingCode;
        // Separates a failed probe while some server is online from one where none is.
        if (isWanConnected) {
            trackingCode = SessionSettings.TrackingCode.RESULT_ERROR_PROBE_ONLINE;
        } else {
            trackingCode = SessionSettings.TrackingCode.RESULT_ERROR_PROBE_OFFLINE;
        }
        settings.setResult(trackingCode);

        // fill error description
        ProbeError2 error = probe.getLastProbeError();
        if (error != null) {
            try {
                String desc = error.getDescription();
                if (!TextUtils.isEmpty(desc)) {
                    settings.setErrorDetail(desc);
                }
            } catch (IllegalArgumentException ex) {
                log.warn("ConnStateHandShake IllegalArgumentException ex:\n", ex);
            }
        } else {
            log.warn("ConnStateHandShake tracking exception: can't get relay probe error");
        }

        TrackingReporter reporter = new TrackingReporter();
        reporter.report(TrackingHub.CasTrackingManager.getInstance(), settings);
    }

    @Override
    protected void fillTrackingConnected(SessionSettings settings, ServerBean targetServerBean) {
        log.trace("");
        // Work type 2 is recorded as relay, and any other type as SLAN.
        if (2 == targetServerBean.getMacWorkType()) {
            settings.setConnType(ConnTypes.ConnType.CONN_TYPE_RELAY);
        } else {
            settings.setConnType(ConnTypes.ConnType.CONN_TYPE_SLAN);
        }
    }

    @Override
    public void connect(SessionBuildContext context) {
        log.trace("");

        start(context);

        // A new list holding the same bean objects, so the hostname flag set below also shows on
        // servers.
        List<ServerBean> targets = new ArrayList<>();

        for (ServerBean bean : servers) {
            targets.add(bean);

            // connect by hostname when the address of a non-local relay is a hostname, not an ip
            if (bean.getMacWorkType() == 2 &&
                    !bean.isLocalRelay() &&
                    !TextUtils.isEmpty(bean.getMacAddr()) &&
                    !IpUtils.isIpAddress(bean.getMacAddr())) {
                bean.setMacConnectByHostname(true);
            }
        }

        log.info("+ <Count:{}>", targets.size());

        for (ServerBean bean : targets) {
            log.info("[ [{}][{}] : {} by {} ]", bean.getMacIP(), bean.getMacAddr(), bean.getMacPort(), (bean.isMacConnectByHostname()) ? ("hostname") : ("ip"));
        }

        // do probe

        List<ServerBean> beans = null;
        boolean probeFailed = false;
        final int timeout = 10;
        final int tries = 3;

        // An already interrupted thread skips the probe and counts as a cancel.
        if (!Thread.currentThread().isInterrupted()) {
            try {
                SessionBuilder2.applyServerSettings(targets, context.getServerBean());
                context.setServerList(servers);
                // Blocks until discovery returns; an interrupt marks the probe failed and restores
                // the interrupt flag.
                beans = probe.discover(targets, timeout, tries);
            } catch (InterruptedException e) {
                probeFailed = true;
                log.error("Handshake exception:\n", e);
                Thread.currentThread().interrupt();
            }
        } else {
            probeFailed = true;
        }

        // A cancel is recorded as ERROR_CONNECT_BUILDER_CANCEL, which fillTrackingError does not
        // report, and reset stops any running probe.
        if (probeFailed) {
            context.setError(ErrorCode.ERROR_CONNECT_BUILDER_CANCEL, null);
            reset();
            beans = null;
        }

        // print log if success
        if (beans != null) {
            for (ServerBean bean : beans) {
                log.info("[ [{}][{}] : {} by {} ] - OK", bean.getMacIP(), bean.getMacAddr(), bean.getMacPort(), (bean.isMacConnectByHostname()) ? ("hostname") : ("ip"));
            }
        }

        // choose and assign result
        ServerBean ret = null;

        if (beans != null) {
            // Probe results are matched back to the originals by uid, IP, port and address; for
            // example, a chosen bean with the same uid but another port matches nothing, so ret
            // stays null.
            ServerBean targetServerBean = SessionBuilder2.chooseServer(beans);
            for (ServerBean bean : servers) {
                if (!bean.isSameUid(targetServerBean)
                        || !bean.isSameIp(targetServerBean)
                        || !bean.isSamePort(targetServerBean)
                        || !bean.isSameAddr(targetServerBean)) {
                    continue;
                }

                // Copies what the probe learned onto the original bean and marks it online, which
                // is what isWanBuildSuccess later checks.
                bean.setMacForceAuth(targetServerBean.getMacForceAuth());
                bean.setMacLanSSL(targetServerBean.isMacLanSSL());
                bean.setMacWorkType(targetServerBean.getMacWorkType());
                bean.setMacConnectByHostname(targetServerBean.isMacConnectByHostname());
                bean.setMacOnline(true);

                ret = bean;
                break;
            }
        }

        log.info("<Count:{}> <Size:{}>", servers.size(), ((beans != null) ? (beans.size()) : (0)));
        log.debug("- ret:{}", ((ret != null) ? (ret.toDisplayString()) : (ret)));

        // Without a match, a proxy auth failure from the probe becomes ERROR_AUTH_PROXY, and any
        // other case becomes a handshake failure.
        if (ret != null) {
            context.setServer(ret);
            stop(context, true);
        } else {
            ProbeError2 error = probe.getLastProbeError();
            if (error != null && ProbeError.ERROR_SOCKET_PROXY_AUTH_FAILED == error.getError()) {
                log.warn("proxy auth failed");
                context.setError(ErrorCode.ERROR_AUTH_PROXY, null);
            } else {
                log.warn("handshake failed");
                context.setError(ErrorCode.ERROR_HANDSHAKE_FAILED, null);
            }

            stop(context, false);
        }
    }

    @Override
    public void reset() {
        log.trace("+, isIdle:{}", getIdle());

        // Only a busy state has a probe to stop.
        if (!getIdle()) {
            probe.stop();
        }

        log.trace("-");
    }

}
