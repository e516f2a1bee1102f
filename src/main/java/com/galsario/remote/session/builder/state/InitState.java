/*
 * Opening step of a connection build. It applies the remote-bubble policy and checks that the
 * context has a peer, an app context and room for another session. It then starts a fresh tracking
 * record from the target server. Errors are reported with the error code's own tracking code, and
 * the state holds nothing that reset needs to release.
 */
package com.galsario.remote.session.builder.state;

import android.text.TextUtils;

import com.galsario.fulong.AppInfo;
import com.galsario.fulong.json.FulongPolicySRCJson;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.service.PolicyManager;
import com.galsario.remote.session.TrackingHub;
import com.galsario.remote.session.builder.SessionBuilder.ErrorCode;
import com.galsario.remote.tracking.ConnTypes;
import com.galsario.remote.tracking.SessionSettings;
import com.galsario.remote.tracking.TrackingReporter;
import com.galsario.remote.utils.HostnameUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/******************************************************************************
 *
 *  Description: foundation state construct for preqeuest every pharse in building connection
 *
 *
 ******************************************************************************/
public class InitState extends ConnState {
    private final Logger log = LoggerFactory.getLogger("ST-SessionBuilder");
    ;

    public InitState(ConnStateListener target) {
        super(target);
    }


    @Override
    protected void fillTracking(SessionSettings settings, ServerBean targetServerBean) {
        log.trace("");

        // Clears every tracking field first so values from an earlier build do not carry into this
        // record; the retry count starts at 0.
        settings.
                setSessionId("")
                .setRelayIp("")
                .setPhase((SessionSettings.TrackingPhase) null)
                .setPublicIp("")
                .setErrorCode("")
                .setErrorDetail("")
                .setRetryCount("0")
                .setLocalIp("")
                .setEndTime("")
                .setStatus("")
                .setBeginTime("")
                .setStartTime("")
                .setExtra("")
                .setPeerAddr("")
                .setDuration("")
                .setStep("");

        settings.setUid(targetServerBean.getMacUid());
        settings.setSrsType(ConnTypes.SrsType.SRS_TYPE_GENERIC);

        // The app type is the numeric code derived from the server's OS.
        settings.setAppType(String.valueOf(AppInfo.fromCode(targetServerBean.getMacOs()).code));

        settings.setDisplayName(targetServerBean.getTag());

        // The relay IP is resolved from the address only for non-local servers of work type 2 that
        // have one; otherwise it stays empty.
        if (targetServerBean.getMacWorkType() == 2 && !targetServerBean.isLocalRelay() && !TextUtils.isEmpty(targetServerBean.getMacAddr())) {
            settings.setRelayIp(HostnameUtils.resolveHost(targetServerBean.getMacAddr()));
        }

        settings.setPublicIp(targetServerBean.getPublicIp());
    }

    @Override
    protected void fillTrackingError(SessionSettings settings, ErrorCode errorCode) {
        log.trace("");

        // Cancellation, no-error and null codes are not reported.
        if (errorCode == null ||
                ErrorCode.ERROR_CONNECT_BUILDER_CANCEL == errorCode ||
                ErrorCode.ERROR_NONE == errorCode) {
            log.warn("ConnStateInit skip tracking, no match error type:{}", errorCode);
            return;
        }

        SessionSettings.TrackingCode tracking = errorCode.resultCode;
        if (tracking == null) {
            log.warn("ConnStateInit tracking exception: can't get tracking code from {}", errorCode);
            return;
        }
        settings.setResult(tracking);

        TrackingReporter reporter = new TrackingReporter();
        reporter.report(TrackingHub.CasTrackingManager.getInstance(), settings);
    }

    @Override
    protected void fillTrackingConnected(SessionSettings settings, ServerBean targetServerBean) {
        log.trace("");
    }

    @Override
    public void connect(SessionBuildContext context) {
        log.trace("");

        start(context);

        // Any level of the policy may be missing; the bubble option changes only when
        // show-remote-bubble is explicitly set, and otherwise keeps its current value.
        final FulongPolicySRCJson policySRCJson = PolicyManager.getInstance().getPolicy();
        if (policySRCJson != null &&
                (policySRCJson.getPolicy() != null) &&
                (policySRCJson.getPolicy().getUiControl() != null)) {
            final FulongPolicySRCJson.PolicySRC.UIControl.ConnBubble connBubble = policySRCJson.getPolicy().getUiControl().getConnBubble();
            if (connBubble != null && connBubble.getShowRemoteBubble() != null) {
                // using "showbuble" from policy.
                context.getConnectOption().setHideRemoteBubble(!connBubble.getShowRemoteBubble());
            }
        }

        // Checks run in order and the first failure stops the state; for example, with no server
        // bean the session count is never read.
        if (context.getServerBean() == null) {
            context.setError(ErrorCode.ERROR_CONNECT_BUILDER_EXCEPTION, null);
            log.warn("ConnStateInit fatal error, no peer to connect");
            stop(context, false);
        } else if (context.getAppContext() == null) {
            context.setError(ErrorCode.ERROR_CONNECT_BUILDER_EXCEPTION, null);
            log.warn("ConnStateInit fatal error, empty fulong context");
            stop(context, false);
        } else if (context.getSessionCount() >= 4) {
            context.setError(ErrorCode.ERROR_FEAT_MAX_CONCURRENT, null);
            log.warn("ConnStateInit fatal error, reach max concurrent");
            stop(context, false);
        } else {
            stop(context, true);
        }
    }

    @Override
    public void reset() {
        // Holds no probe or native helper, so there is nothing to close.
        log.trace("+, isIdle:{}", getIdle());

        log.trace("-");
    }

}
