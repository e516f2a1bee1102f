/*
 * Implements RemoteSessionApi by passing each call to the ClientServiceProxy set with setService.
 * While no proxy is set, each call logs a warning and does nothing. In that case startSession
 * returns 0 and getServer returns null.
 */
package com.galsario.remote.session.remote;

import android.content.Context;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.service.ClientServiceProxy;
import com.galsario.remote.service.SessionConfigurator;
import com.galsario.remote.session.builder.SessionBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteSessionApiImpl implements RemoteSessionApi {
    private final Logger log = LoggerFactory.getLogger("ST-Remote");
    private ClientServiceProxy service;

    @Override
    public long startSession(ServerBean serverBean, SessionConfig sessionConfig) {
        if (service == null) {
            log.warn("Server haven't bind");
            // 0 is returned in place of a session id when no proxy is available.
            return 0;
        }

        return service.connectSession(serverBean, sessionConfig);
    }

    @Override
    public void resumeBuilder(long sessionId) {
        if (service == null) {
            log.warn("Server haven't bind");
            return;
        }

        service.resumeBuilder(sessionId);
    }


    @Override
    public void stopBuilder(long sessionId) {
        if (service == null) {
            log.warn("Server haven't bind");
            return;
        }

        service.stopBuilder(sessionId);
    }


    @Override
    public void removeBuilder(long sessionId) {
        if (service == null) {
            log.warn("Server haven't bind");
            return;
        }

        service.removeBuilder(sessionId);
    }


    @Override
    public ServerBean getServer(long sessionId) {
        if (service != null) {
            return service.getServer(sessionId);
        }

		log.warn("Server haven't bind");
        return null;
    }

    @Override
    public void bindService(Context context) {
        if (service != null) {
            // Does no binding itself: it runs the session configurator with the application
            // context and the proxy that is already set.
            SessionConfigurator.configureSession(context.getApplicationContext(), service);
        } else {
            log.warn("Server haven't bind");
        }
    }

    @Override
    public void addListener(SessionBuilder.SessionBuilderListener listener) {
        if (service != null) {
            service.registerSessionBuilderListener(listener);
        } else {
            log.warn("Server haven't bind");
        }
    }


    @Override
    public void removeListener(SessionBuilder.SessionBuilderListener listener) {
        if (service != null) {
            service.unregisterSessionBuilderListener(listener);
        } else {
            log.warn("Server haven't bind");
        }
    }

    @Override
    public void setService(ClientServiceProxy service) {
        // Passing null puts every other method back into the warning path.
        this.service = service;
    }
}
