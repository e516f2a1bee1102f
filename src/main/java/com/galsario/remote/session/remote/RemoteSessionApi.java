/*
 * Contract for starting remote sessions and for controlling their session builders by session id,
 * through a client service proxy supplied with setService. Listeners are registered and removed
 * through the same proxy.
 */
package com.galsario.remote.session.remote;

import android.content.Context;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.service.ClientServiceProxy;
import com.galsario.remote.session.builder.SessionBuilder;

public interface RemoteSessionApi {
    /**
     * Returns the id used by the builder and server calls below.
     */
    long startSession(ServerBean serverBean, SessionConfig sessionConfig);

    /**
     * Continues the paused builder identified by the given id.
     */
    void resumeBuilder(long sessionId);

    void bindService(Context context);

    void setService(ClientServiceProxy service);

    void addListener(SessionBuilder.SessionBuilderListener listener);

    void stopBuilder(long sessionId);

    void removeListener(SessionBuilder.SessionBuilderListener listener);

    void removeBuilder(long sessionId);

    ServerBean getServer(long sessionId);
}
