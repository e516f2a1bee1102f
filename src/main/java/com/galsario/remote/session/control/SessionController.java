/*
 * Contract SessionPresenter implements: startSession returns a builder id, treated as failure when
 * zero, which stopSession later takes; the add and remove listener calls bracket builder
 * callbacks.
 */
package com.galsario.remote.session.control;

import android.os.Bundle;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.service.ClientServiceProxy;

public interface SessionController {

    long startSession(ServerBean aServerBean, SessionConfig params);

    void addBuilderListener();

    void stopSession(long builderId);

    void restoreState(Bundle bundle);

    void setService(ClientServiceProxy proxy);

    void removeBuilderListener();
}
