/*
 * Checks that the server's credentials fit its authentication flags before a session is built, as
 * one state of a connection builder. connect runs between start and stop, chooses a check from
 * flags 16 and 5 and the caller's permission, and records an error code on the context when a
 * required field is empty. The boolean outcome goes to stop. The three tracking hooks are empty,
 * so this state adds nothing to the session settings.
 */
package com.galsario.remote.session.builder.state;

import android.text.TextUtils;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.builder.SessionBuilder;
import com.galsario.remote.tracking.SessionSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthCheckBuilder extends ConnState {
    private final Logger log = LoggerFactory.getLogger("ST-SessionBuilder");

    public AuthCheckBuilder(ConnStateListener listener) {
        super(listener);
    }

    @Override
    protected void fillTracking(SessionSettings tracking, ServerBean bean) {

    }

    @Override
    protected void fillTrackingError(SessionSettings tracking, SessionBuilder.ErrorCode code) {

    }

    @Override
    protected void fillTrackingConnected(SessionSettings tracking, ServerBean bean) {

    }

    @Override
    public void connect(SessionBuildContext context) {
        log.trace("");

        start(context);

        // The server bean must be non-null, because it is dereferenced right away for logging and
        // the flag checks.
        ServerBean bean = context.getServerBean();

        boolean ret = false;

        log.trace("bean:{}", bean.toString());
        log.trace("builderOption:{}", context.getSessionConfig());

        // With flag 16 and permission, an OS account or domain is required. Otherwise flag 5
        // requires a non-empty security code.
        if (bean.hasAuthFlag16()) {
            if (checkPermission(context)) {
                if (TextUtils.isEmpty(bean.getMacOsAcct()) && TextUtils.isEmpty(bean.getMacOsDomain())) {
                    context.setError(SessionBuilder.ErrorCode.ERROR_AUTH_NEED_OSC, null);
                    ret = false;
                } else {
                    ret = true;
                }
            } else {
                // Without permission, the flag 16 case uses the same security-code check as the
                // path without flag 16.
                if (bean.hasAuthFlag5() && TextUtils.isEmpty(bean.getSecurityCode())) {
                    context.setError(SessionBuilder.ErrorCode.ERROR_AUTH_EMPTY_PWD, null);
                    ret = false;
                } else {
                    ret = true;
                }
            }
        } else {
            if (bean.hasAuthFlag5() && TextUtils.isEmpty(bean.getSecurityCode())) {
                context.setError(SessionBuilder.ErrorCode.ERROR_AUTH_EMPTY_PWD, null);
                ret = false;
            } else {
                ret = true;
            }
        }

        stop(context, ret);
    }

    /**
     * This state holds no query or connection, so reset only logs.
     */
    @Override
    public void reset() {
        log.trace("+, isIdle:{}", getIdle());

        log.trace("-");
    }

    /**
     * Flag 8 grants permission at once, and a null config denies it. A file transfer to a device
     * type outside {0, 1, 2, 6} is allowed: type 3 returns true, while type 2 falls through to the
     * last rule. That rule needs admin connection, client-entered credentials and device type 5.
     */
    private boolean checkPermission(SessionBuildContext context) {
        SessionConfig cfg = context.getSessionConfig();

        final ServerBean serverBean = context.getServerBean();
        final boolean indirectack = serverBean.hasAuthFlag8();

        if (indirectack) {
            return true;
        }

        int connectMode = serverBean.getMacNetDevType();
        boolean isRelay = (2 == connectMode || 0 == connectMode || 1 == connectMode || 6 == connectMode);

        if (cfg == null) {
            return false;
        }

        if (cfg.sessionType == Session.SESSION_TYPE.FILE_TRANSFER) {
            if (!isRelay) {
                return true;
            }
        }

        return cfg.connectAsAdmin
                && cfg.enterCredentialByClient
                && connectMode == 5;
    }
}
