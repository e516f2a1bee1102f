package com.galsario.remote.session.presenter.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.galsario.remote.bean.ConnectOptionBean;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.service.ClientServiceApi;
import com.galsario.remote.service.ClientServiceProxy;
import com.galsario.remote.service.NoOpServiceCallback;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.input.InputEventForwarder;
import com.galsario.remote.session.input.TouchSender;
import com.galsario.remote.session.mvp.view.SessionEventListener;
import com.galsario.remote.session.video.VideoSink;
import com.galsario.remote.session.video.ViewContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one live desktop session for the session screen: binds the client service while the screen
 * is started, puts the session's video into the screen (as its ViewContainer), routes touches to
 * the session's input, and reports the session's end to the screen.
 */
public class SessionPresenterImpl implements ViewContainer {
    private final Logger logger = LoggerFactory.getLogger("ST-SessionPresenter");

    private final Context context;
    private final SessionEventListener view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ServiceConnection service = new ServiceConnection();
    private final StatusListener statusListener = new StatusListener();
    private final InputEventForwarder input = new InputEventForwarder();

    private long sessionId;
    private ServerBean serverBean;
    private ServerInfoBean serverInfo;
    private boolean sessionStarted;
    private boolean removed;

    public SessionPresenterImpl(Context context, SessionEventListener view) {
        this.context = context;
        this.view = view;
    }

    public void setSessionInfo(long sessionId, ServerBean serverBean, ServerInfoBean serverInfo) {
        this.sessionId = sessionId;
        this.serverBean = serverBean;
        this.serverInfo = serverInfo;
    }

    public void onCreateView(Context context, ViewGroup sessionLayout) {
        logger.trace("sessionId:{}", sessionId);
    }

    public void onViewCreated(Activity activity) {
        view.enterImmersive(activity.getWindow().getDecorView());
    }

    public void onRestoreInstanceState(Context context, Bundle savedInstanceState) {
    }

    public void onStart(Context context) {
        service.bind(context);
    }

    /**
     * The session resumes from the UI (its video restarts); the call waits for the binding.
     */
    public void onResume(Context context) {
        service.startSessionExtra(sessionId);
    }

    /**
     * The session pauses while the screen is away.
     */
    public void onPause(Context context) {
        service.startSessionStatus(sessionId);
    }

    public void onStop(Context context) {
        stopInput();
        service.unbind(context);
    }

    public void onDestroyView(Activity activity) {
        view.exitImmersive(activity.getWindow().getDecorView());
    }

    public void onDestroy(Context context) {
        handler.removeCallbacksAndMessages(null);
    }

    public void onSaveInstanceState(Context context, Bundle outState) {
    }

    public void onOrientationChanged(int orientation) {
        logger.trace("orientation:{}", orientation);
    }

    public boolean isSessionStarted() {
        return sessionStarted;
    }

    /**
     * Shows the session: its video goes into this container and touches go to its input.
     */
    public void startSession(long sessionId) {
        logger.trace("sessionId:{}", sessionId);
        this.sessionId = sessionId;
        sessionStarted = true;
        service.setSessionInput(sessionId, this);
        input.attach(sessionId, service);
        TouchSender.getInstance().setInput(input);
    }

    private void stopInput() {
        if (!sessionStarted) {
            return;
        }
        sessionStarted = false;
        TouchSender.getInstance().setInput(null);
        input.detach(sessionId, service);
        service.clearSessionInput(sessionId, this);
    }

    public void dispatchMotionEvent(MotionEvent event) {
    }

    public void submitConnectOption(ConnectOptionBean connectOption) {
        service.setSessionConfig(sessionId, connectOption);
    }

    public Session getSession() {
        return service.getSession(sessionId);
    }

    /**
     * Disconnects the session; its end then reaches the screen as onSessionRemove.
     */
    public void quitSession() {
        service.stopSession(sessionId);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void attachView(VideoSink videoSink) {
        view.addSessionView(videoSink.getView());
    }

    @Override
    public void detachView(VideoSink videoSink) {
        view.removeSessionView(videoSink.getView());
    }

    private void onSessionShown(Session session) {
        String name = serverBean != null ? serverBean.getMacName() : session.serverBean.getMacName();
        view.onSessionAdd(sessionId, name);
        // The screen builds the session's views in a task of its own on the main thread; the
        // video joins them after that task.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!sessionStarted && !removed) {
                    startSession(sessionId);
                }
            }
        });
    }

    private void onSessionEnded(Session session) {
        if (removed) {
            return;
        }
        removed = true;
        stopInput();
        view.onSessionRemove(sessionId, session != null ? session.sessionUuid : null,
                session != null ? session.disconnectReason : Session.DisconnectReason.DISCON_REASON_NONE);
    }

    private class ServiceConnection extends ClientServiceProxy {
        @Override
        public void onBound(ClientServiceApi clientService) {
            registerBuilderListener(statusListener);
            Session session = getSession(sessionId);
            // The session may have ended while the screen was away.
            if (session == null) {
                view.onSessionFinished(sessionId);
                return;
            }
            onSessionShown(session);
        }

        @Override
        public void onDisconnected(ClientServiceApi clientService) {
            sessionStarted = false;
        }

        @Override
        public void onBeforeUnbind(ClientServiceApi clientService) {
            if (clientService != null) {
                clientService.unregisterBuilderListener(statusListener);
            }
        }
    }

    private class StatusListener extends NoOpServiceCallback {
        private final Binder binder = new Binder();

        @Override
        public IBinder asBinder() {
            return binder;
        }

        @Override
        public void onStatusChanged(final long id, final Session.SessionStatus status, final Session session) {
            if (id != sessionId) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == Session.SessionStatus.STATUS_SESSION_STOP) {
                        onSessionEnded(session);
                    } else if (status == Session.SessionStatus.STATUS_SESSION_INITILIZED
                            || status == Session.SessionStatus.STATUS_SESSION_RESTORED) {
                        onSessionShown(session);
                    }
                }
            });
        }
    }
}
