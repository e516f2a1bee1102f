/*
 * Operations that UI code calls on the client service: starting and stopping it, connecting a
 * ServerBean with a SessionConfig to get a long session id, and using that id for input, views,
 * commands, pause, resume and removal. It also covers registering service, session, host and
 * builder listeners. ClientServiceProxy implements it by forwarding to the bound ClientService.
 */
package com.galsario.remote.service;

import com.galsario.remote.bean.ConnectOptionBean;
import com.galsario.remote.bean.InputEvent;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionCmdBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.builder.SessionBuilder;
import com.galsario.remote.session.host.status.listener.HostListener;
import com.galsario.remote.session.video.ViewContainer;

public interface ClientServiceApi {

    void stopBuilder(long sessionId);

    void removeBuilder(long sessionId);

    void resumeBuilder(long sessionId);

    void refresh();

    int getSessionCount();

    int getBuilderCount();

    void startService();

    void stopService();

    /**
     * Returns the id that the per-session methods take; through ClientServiceProxy it is 0 while
     * unbound.
     */
    long connectSession(ServerBean server, SessionConfig sessionConfig);

    void registerListener(ClientService.ServiceListener listener);

    void unregisterListener(ClientService.ServiceListener listener);

    void registerSessionListener(ClientService.SessionListener listener);

    void unregisterSessionListener(ClientService.SessionListener listener);

    void setServiceOption(ClientService.ServiceOption option, int value);

    void setProxy(String host, int port, String auth);

    void registerHostListener(HostListener hostListener);

    void unregisterHostListener(HostListener hostListener);

    void registerSessionBuilderListener(SessionBuilder.SessionBuilderListener listener);

    void unregisterSessionBuilderListener(SessionBuilder.SessionBuilderListener listener);

    void sendServiceMessage(String action, int cmd, String extra);

    Session getSession(long sessionId);

    /**
     * Looks a session up by macUid, model and type rather than by id.
     */
    Session findSession(String macUid, String model, Session.SESSION_TYPE sType);

    void setSessionConfig(long sessionId, ConnectOptionBean configBean);

    void sendInputDown(long sessionId, InputEvent event);

    void sendInputUp(long sessionId, InputEvent event);

    void attachSessionView(long sessionId, ViewContainer viewContainer);

    void detachSessionView(long sessionId, ViewContainer viewContainer);

    void removeSession(long sessionId, boolean exit);

    void sendSessionCommand(long sessionId, SessionCmdBean command);

    ServerBean getServer(long sessionId);

    void resumeSession(long sessionId);

    void disconnectSession(long sessionId);

    void pauseSession(long sessionId);

    void resumeSessionFromUi(long sessionId);
}
