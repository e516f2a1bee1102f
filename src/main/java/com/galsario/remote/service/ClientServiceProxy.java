/*
 * Wraps ClientService behind ClientServiceApi through a ServiceConnection. bind() binds with
 * BIND_AUTO_CREATE, and onServiceConnected takes the service from its LocalBinder. After that,
 * every call is forwarded. While unbound, most calls log a warning and return 0 or null.
 * startService, stopService and the four session pause, resume and disconnect calls instead record
 * a pending flag and id, which are replayed on connect before the subclass's onBound. Subclasses
 * supply onBound, onDisconnected and onBeforeUnbind. unbind runs onBeforeUnbind, unbinds and drops
 * the reference.
 */
package com.galsario.remote.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.galsario.remote.bean.ConnectOptionBean;
import com.galsario.remote.bean.InputEvent;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionCmdBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.builder.SessionBuilder;
import com.galsario.remote.session.host.status.listener.HostListener;
import com.galsario.remote.session.video.ViewContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ClientServiceProxy implements ClientServiceApi, ServiceConnection {
    private static final Logger logger = LoggerFactory.getLogger("ST-Main");
    /**
     * Null while unbound. It is set only in onServiceConnected and cleared by
     * onServiceDisconnected and unbind; every forwarding method checks it.
     */
    private ClientServiceApi     clientService = null;


    /**
     * Record start and stop requests made while unbound. Both can be set at once; replay runs
     * start, then stop.
     */
    protected boolean startPending = false, stopPending = false;

    protected boolean resumePending = false;
    protected boolean disconnectPending = false;
    protected boolean pausePending = false;
    protected boolean resumeFromUiPending = false;

    /**
     * Each id keeps only the latest sessionId for its kind. Two resumes for different sessions
     * while unbound leave just the second to be replayed.
     */
    protected Long pendingResumeId = null,
            pendingDisconnectId = null,
            pendingPauseId = null,
            pendingResumeFromUiId = null;

    /**
     * The cast holds for the binder obtained through bind(); any other binder type would throw
     * ClassCastException.
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        clientService = ((ClientService.LocalBinder) service).getService();
        // replay the calls made while the service was not bound
        if(startPending)
            startService();
        // Stop is replayed after start, so if both were queued the service ends up stopped.
        if(stopPending)
            stopService();

        // Replay order is resume, disconnect, resume from the UI, pause. Each replay goes through the public method,
        // which clears its pending flag now that clientService is set.
        if(resumePending && pendingResumeId != null){
            resumeSession(pendingResumeId);
        }
        if(disconnectPending && pendingDisconnectId != null){
            disconnectSession(pendingDisconnectId);
        }
        // Queuing a resume from the UI clears a queued pause and vice versa, so at most one of these two
        // replays runs.
        if(resumeFromUiPending && pendingResumeFromUiId != null){
            resumeSessionFromUi(pendingResumeFromUiId);
        }
        if(pausePending && pendingPauseId != null){
            pauseSession(pendingPauseId);
        }

        // Runs after the replays, so the subclass sees the service already started or resumed as
        // requested.
        onBound(clientService);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // onDisconnected still receives the old reference; it is cleared only afterwards.
        logger.info("");
       onDisconnected(clientService);
       clientService = null;
    }

    public abstract void onBound(ClientServiceApi clientService);

    public abstract void onDisconnected(ClientServiceApi clientService);

    public abstract void onBeforeUnbind(ClientServiceApi clientService);

    /**
     * Binding is asynchronous. Calls made before onServiceConnected take the unbound paths, so
     * only the queued kinds survive.
     */
    public final void bind(Context context) {
        logger.trace("");
        Intent intent = new Intent(context, ClientService.class);

        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * onBeforeUnbind may get null if the connection never completed. Unbinding when not bound
     * throws IllegalArgumentException, which is printed and swallowed. Pending flags are not
     * cleared, so calls queued earlier replay on a later bind.
     */
    public final void unbind(Context context) {
        onBeforeUnbind(clientService);
        try {
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        clientService = null;
    }

    @Override
    public final void registerListener(ClientService.ServiceListener listener) {
        if (clientService != null)
            clientService.registerListener(listener);
        else
            logger.warn("Server haven't bind");
    }

    @Override
    public final void unregisterListener(ClientService.ServiceListener listener) {
        if (clientService != null)
            clientService.unregisterListener(listener);
        else
            logger.warn("Server haven't bind");
    }

    @Override
    public final void registerSessionListener(ClientService.SessionListener listener) {
        if (clientService != null)
            clientService.registerSessionListener(listener);
        else
            logger.warn("Server haven't bind");
    }

    @Override
    public final void unregisterSessionListener(ClientService.SessionListener listener) {
        if (clientService != null)
            clientService.unregisterSessionListener(listener);
        else
            logger.warn("Server haven't bind");
    }

    @Override
    public final void registerSessionBuilderListener(SessionBuilder.SessionBuilderListener listener) {
        if (clientService != null)
            clientService.registerSessionBuilderListener(listener);
        else
            logger.warn("Server haven't bind");
    }

    @Override
    public final void unregisterSessionBuilderListener(SessionBuilder.SessionBuilderListener listener) {
        if (clientService != null)
            clientService.unregisterSessionBuilderListener(listener);
        else
            logger.warn("Server haven't bind");
    }

    /**
     * The pending flag is cleared only after a real forward, so the replay in onServiceConnected
     * also resets it.
     */
    @Override
    public final void startService() {
        if(clientService != null) {
            clientService.startService();
            startPending = false;
        }
        else {
            startPending = true;
        }
    }

    @Override
    public final void stopService(){
        if(clientService != null) {
            clientService.stopService();
            stopPending = false;
        }
        else {
            stopPending = true;
        }
    }

    @Override
    public final long connectSession(ServerBean server, SessionConfig config) {
        if (clientService != null)
            return clientService.connectSession(server, config);
        else
            logger.warn("Server haven't bind");
        return 0;
    }

    @Override
    public void stopBuilder(long builderId) {
        if (clientService != null) {
            clientService.stopBuilder(builderId);
        } else {
            logger.warn("Server haven't bind");
        }
    }

    @Override
    public final void resumeBuilder(long sessionId) {
        if(clientService != null) {
            clientService.resumeBuilder(sessionId);
        }
        else {
            logger.warn("Server haven't bind");
        }
    }

    @Override
    public final void removeBuilder(long sessionId) {
        if(clientService != null) {
            clientService.removeBuilder(sessionId);
        }
        else {
            logger.warn("Server haven't bind");
        }
    }

    @Override
    public final ServerBean getServer(long sessionId) {
        if (clientService != null)
            return clientService.getServer(sessionId);
        else
            logger.warn("Server haven't bind");
        return null;
    }

    /**
     * While unbound, this overwrites any earlier queued resume id; it does not touch the pause or
     * resume-from-UI queues.
     */
    @Override
    public final void resumeSession(long sessionId) {
        if (clientService != null)
        {
            clientService.resumeSession(sessionId);
            resumePending = false;
            pendingResumeId = null;
        } else {
            logger.warn("Server haven't bind");
            resumePending = true;
            pendingResumeId = sessionId;
        }
    }

    /**
     * Queued independently of pause and resume. On connect it replays after resume and before
     * resume-from-UI or pause.
     */
    @Override
    public final void disconnectSession(long sessionId) {
        if (clientService != null)
        {
            clientService.disconnectSession(sessionId);
            disconnectPending = false;
            pendingDisconnectId = null;
        } else {
            logger.warn("Server haven't bind");
            disconnectPending = true;
            pendingDisconnectId = sessionId;
        }
    }

    @Override
    public final void pauseSession(long sessionId) {
        if (clientService != null)
        {
            clientService.pauseSession(sessionId);
            pausePending = false;
            pendingPauseId = null;
        } else {
            // Queuing a pause discards a queued resume from the UI, and resumeSessionFromUi does the
            // reverse, so only the later of the two survives.
            logger.warn("Server haven't bind");
            pausePending = true;
            pendingPauseId = sessionId;
            resumeFromUiPending = false;
            pendingResumeFromUiId = null;
        }
    }

    @Override
    public void resumeSessionFromUi(long sessionId) {
        if (clientService != null)
        {
            clientService.resumeSessionFromUi(sessionId);
            resumeFromUiPending = false;
            pendingResumeFromUiId = null;
        } else {
            logger.warn("Server haven't bind");
            resumeFromUiPending = true;
            pendingResumeFromUiId = sessionId;
            pausePending = false;
            pendingPauseId = null;
        }
    }

    /**
     * Unlike the other forwarding methods, this does nothing and logs nothing when unbound.
     */
    @Override
    public void refresh() {
        if (clientService != null)
            clientService.refresh();
    }

    @Override
    public final Session getSession(long sessionId) {
        if (clientService != null)
            return clientService.getSession(sessionId);
        else
            logger.warn("Server haven't bind");
        return null;
    }

    /**
     * Returns 0 when unbound, the same value as a bound service with no sessions.
     */
    @Override
    public int getSessionCount() {
        if (clientService != null)
            return clientService.getSessionCount();
        else
            logger.warn("Server haven't bind");
        return 0;
    }

    @Override
    public int getBuilderCount() {
        if (clientService != null)
            return clientService.getBuilderCount();
        else
            logger.warn("Server haven't bind");
        return 0;
    }

    @Override
    public final void setServiceOption(ClientService.ServiceOption option, int value) {
        if (clientService != null)
            clientService.setServiceOption(option, value);
        else
            logger.warn("Server haven't bind");
    }

    @Override
    public final void setProxy(String host, int port, String auth) {
        if (clientService != null)
            clientService.setProxy(host, port, auth);
        else
            logger.warn("Server haven't bind");
    }

    @Override
    public final void sendServiceMessage(String action, int cmd, String extra) {
        if (clientService != null)
            clientService.sendServiceMessage(action, cmd, extra);
        else
            logger.warn("Server haven't bind");
    }

    /**
     * Not part of ClientServiceApi. It forwards to disconnectSession, but unlike disconnectSession
     * it is dropped rather than queued when unbound.
     */
    public final void stopSession(long sessionId) {
        if (clientService != null)
            clientService.disconnectSession(sessionId);
        else
            logger.warn("Server haven't bind");
    }

    @Override
    public void registerHostListener(HostListener hostListener) {
        if (clientService != null)
            clientService.registerHostListener(hostListener);
        else
            logger.warn("Server haven't bind");
    }

    @Override
    public void unregisterHostListener(HostListener hostListener) {
        if (clientService != null)
            clientService.unregisterHostListener(hostListener);
        else
            logger.warn("Server haven't bind");
    }

    @Override
    public Session findSession(String macUid, String model, Session.SESSION_TYPE sType) {
        if (clientService != null) {
            return clientService.findSession(macUid, model, sType);
        } else
            logger.warn("Server haven't bind");
        return null;
    }

    @Override
    public void setSessionConfig(long sessionId, ConnectOptionBean configBean) {
        if(clientService != null) {
            clientService.setSessionConfig(sessionId , configBean);
        }
        else {
            logger.warn("Server haven't bind");
        }
    }

    /**
     * Input events sent while unbound are dropped, not queued.
     */
    @Override
    public final void sendInputDown(long sessionId, InputEvent event) {
        if(clientService != null) {
            clientService.sendInputDown(sessionId, event);
        }
        else {
            logger.warn("Server haven't bind");
        }
    }

    @Override
    public final void sendInputUp(long sessionId, InputEvent event) {
        if(clientService != null) {
            clientService.sendInputUp(sessionId, event);
        }
        else {
            logger.warn("Server haven't bind");
        }
    }

    @Override
    public void attachSessionView(long sessionId, ViewContainer viewContainer) {
        if(clientService != null) {
            clientService.attachSessionView(sessionId, viewContainer);
        }
        else {
            logger.warn("Server haven't bind");
        }
    }

    @Override
    public final void detachSessionView(long sessionId, ViewContainer viewContainer) {
        if(clientService != null) {
            clientService.detachSessionView(sessionId, viewContainer);
        }
        else {
            logger.warn("Server haven't bind");
        }
    }

    /**
     * Removal is not queued; calls while unbound are lost.
     */
    @Override
    public void removeSession(long sessionId, boolean exit) {
        if(clientService != null) {
            clientService.removeSession(sessionId, exit);
        }
        else {
            logger.warn("Server haven't bind");
        }
    }

    @Override
    public final void sendSessionCommand(long sessionId, SessionCmdBean command) {
        if(clientService != null) {
            clientService.sendSessionCommand(sessionId, command);
        }
        else {
            logger.warn("Server haven't bind");
        }
    }
}
