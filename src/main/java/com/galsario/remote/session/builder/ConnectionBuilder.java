package com.galsario.remote.session.builder;

import com.galsario.remote.JNILib2;
import com.galsario.remote.bean.ClientInfoBean;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SessionConnectOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens and authenticates one connection on the engine and waits for the engine's verdict, which
 * arrives as builder states through reportState: READY without error succeeds, any builder error
 * fails.
 */
public class ConnectionBuilder {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SessionBuilder");

    public static class BuildResult {
        public final boolean succeeded;
        public final ServerInfoBean serverInfo;
        public final SessionBuilder.NativeErrorInfo error;

        BuildResult(boolean succeeded, ServerInfoBean serverInfo, SessionBuilder.NativeErrorInfo error) {
            this.succeeded = succeeded;
            this.serverInfo = serverInfo;
            this.error = error;
        }

        @Override
        public String toString() {
            return "BuildResult{succeeded=" + succeeded + ", serverInfo=" + serverInfo + ", error=" + error + '}';
        }
    }

    private final JNILib2 jniClient;
    private BuildResult result;

    public ConnectionBuilder(JNILib2 jniClient) {
        this.jniClient = jniClient;
    }

    /**
     * Returns the engine's id of the new connection, 0 when it could not be opened.
     */
    public long connectSession(ServerBean server, SessionConnectOption option, long id, ClientInfoBean clientInfo) {
        synchronized (this) {
            result = null;
        }
        return jniClient.connect(server, option, id, clientInfo);
    }

    public boolean authenticate(Long id, ServerBean server, SessionConnectOption option) {
        synchronized (this) {
            result = null;
        }
        return id != null && jniClient.authenticate(id, server, option);
    }

    public synchronized BuildResult awaitBuildResult() throws InterruptedException {
        while (result == null) {
            wait();
        }
        return result;
    }

    public synchronized void reportState(SessionBuilder.SessionBuilderState state, SessionBuilder.BuilderError error,
                                         ServerInfoBean serverInfo) {
        LOG.trace("state:{}, error:{}", state, error);
        if (error != null && error != SessionBuilder.BuilderError.BUILDER_ERROR_NONE) {
            result = new BuildResult(false, serverInfo, new SessionBuilder.NativeErrorInfo(error, 0, 0));
        } else if (state == SessionBuilder.SessionBuilderState.SESSION_BUILDER_READY) {
            result = new BuildResult(true, serverInfo, null);
        } else if (state == SessionBuilder.SessionBuilderState.SESSION_BUILDER_DEAD) {
            result = new BuildResult(false, serverInfo,
                    new SessionBuilder.NativeErrorInfo(SessionBuilder.BuilderError.BUILDER_ERROR_SOCKET_CLOSED_BY_PEER, 0, 0));
        } else {
            return;
        }
        notifyAll();
    }

    public void cancel(Long id) {
        if (id != null) {
            jniClient.cancel(id);
        }
    }
}
