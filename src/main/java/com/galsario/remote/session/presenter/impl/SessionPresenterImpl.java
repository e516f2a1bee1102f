package com.galsario.remote.session.presenter.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.galsario.fulong.task.RebootTask;
import com.galsario.remote.AppInfoProvider;
import com.galsario.remote.HintPreferences;
import com.galsario.remote.bean.ConnectOptionBean;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SessionCmdBean;
import com.galsario.remote.keyboard.mvp.view.SoftKeyboardView;
import com.galsario.remote.player.PlayerView;
import com.galsario.remote.player.SessionEventHandler;
import com.galsario.remote.preference.AppPreferences;
import com.galsario.remote.service.ClientServiceApi;
import com.galsario.remote.service.ClientServiceProxy;
import com.galsario.remote.service.NoOpServiceCallback;
import com.galsario.remote.session.SessionStatsOverlay;
import com.galsario.remote.session.builder.DesktopSession;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.input.InputEventForwarder;
import com.galsario.remote.session.input.TouchSender;
import com.galsario.remote.session.mvp.view.SessionEventListener;
import com.galsario.remote.session.toolbar.SessionToolbar;
import com.galsario.remote.session.toolbar.ToastHandler;
import com.galsario.remote.session.video.VideoSink;
import com.galsario.remote.session.video.ViewContainer;
import com.galsario.remote.utils.RecentSessionTracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one live desktop session for the session screen: binds the client service while the screen
 * is started, puts the session's video into the screen (as its ViewContainer) under the player
 * view that takes its touches and typed text and the toolbar, carries out the toolbar's commands,
 * shows the touch hints, and reports the session's end to the screen.
 */
public class SessionPresenterImpl implements ViewContainer, SoftKeyboardView, Handler.Callback {
    private final Logger logger = LoggerFactory.getLogger("ST-SessionPresenter");

    private final Context context;
    private final SessionEventListener view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ServiceConnection service = new ServiceConnection();
    private final StatusListener statusListener = new StatusListener();
    private final InputEventForwarder input = new InputEventForwarder();
    /**
     * The zoom, focus and overlays of the remote picture, shared by the video and the touch pad.
     */
    private final com.galsario.viewer.SessionConfig viewConfig = new com.galsario.viewer.SessionConfig();
    private final Handler commands = new Handler(Looper.getMainLooper(), this);
    private final HintPreferences hints;

    private PlayerView playerView;
    private SessionStatsOverlay statsOverlay;
    private int serverType;
    private boolean multiTouch;

    private long sessionId;
    private ServerBean serverBean;
    private ServerInfoBean serverInfo;
    private boolean sessionStarted;
    private boolean removed;

    public SessionPresenterImpl(Context context, SessionEventListener view) {
        this.context = context;
        this.view = view;
        hints = ((AppInfoProvider) context.getApplicationContext()).registerPreferenceListener(null);
    }

    public void setSessionInfo(long sessionId, ServerBean serverBean, ServerInfoBean serverInfo) {
        this.sessionId = sessionId;
        this.serverBean = serverBean;
        this.serverInfo = serverInfo;
    }

    /**
     * Puts the player view (touch pad and keyboard target) and the toolbar over the place where
     * the session's picture will show; the stats line joins them in debug mode.
     */
    public void onCreateView(Context context, ViewGroup sessionLayout) {
        logger.trace("sessionId:{}", sessionId);
        serverType = serverBean != null ? serverBean.getMacOs() : 0;
        playerView = new PlayerView(context, serverType, viewConfig);
        playerView.setSoftkeyboard(this);
        playerView.setFocusableInTouchMode(true);
        sessionLayout.addView(playerView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        new SessionToolbar(context, (RelativeLayout) sessionLayout, commands, new ToastHandler(context), serverType,
                serverBean != null ? serverBean.getCategory() : 0, serverBean != null ? serverBean.getMacName() : null);
        if (new AppPreferences(context).isDebugMode()) {
            statsOverlay = new SessionStatsOverlay();
            statsOverlay.show(context, sessionLayout);
        }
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
        service.resumeSessionFromUi(sessionId);
        if (statsOverlay != null) {
            statsOverlay.resume();
        }
    }

    /**
     * The session pauses while the screen is away.
     */
    public void onPause(Context context) {
        service.pauseSession(sessionId);
        if (statsOverlay != null) {
            statsOverlay.pause();
        }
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
        commands.removeCallbacksAndMessages(null);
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
        service.attachSessionView(sessionId, this);
        input.attach(sessionId, service);
        TouchSender.getInstance().setInput(input);
        Session session = service.getSession(sessionId);
        if (statsOverlay != null && session instanceof DesktopSession) {
            statsOverlay.setSession((DesktopSession) session);
        }
    }

    private void stopInput() {
        if (!sessionStarted) {
            return;
        }
        sessionStarted = false;
        if (statsOverlay != null) {
            statsOverlay.setSession(null);
        }
        TouchSender.getInstance().setInput(null);
        input.detach(sessionId, service);
        service.detachSessionView(sessionId, this);
    }

    /**
     * Touches reach the player view's touch pad through the view tree (the toolbar takes those on
     * its buttons), so nothing more is done with them here.
     */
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
        videoSink.setSession(viewConfig);
        view.addSessionView(videoSink.getView());
    }

    /**
     * Text typed on the on-screen keyboard goes to the remote computer as it is committed.
     */
    @Override
    public InputConnection createInputConnection(View target, EditorInfo outAttrs) {
        return new BaseInputConnection(target, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                Session session = getSession();
                if (session != null) {
                    session.sendText(text.toString());
                }
                return true;
            }
        };
    }

    /**
     * The toolbar's commands (SessionToolbar.MSG_*, and 104 with the monitor command from the
     * video panel).
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 104:
                if (msg.obj instanceof Session.Command) {
                    sendCommand((Session.Command) msg.obj, 0);
                }
                break;
            case SessionToolbar.MSG_DISPLAY_MODE:
                sendCommand(Session.Command.VIDEO_DISPLAY_MODE, msg.arg1);
                break;
            case SessionToolbar.MSG_HIDE_CURSOR:
                sendCommand(Session.Command.CURSOR_HIDE, msg.arg1);
                break;
            case SessionToolbar.MSG_QUIT:
                view.showQuitDialog();
                break;
            case SessionToolbar.MSG_REBOOT:
                // The session drops while the computer restarts; the screen then waits for it.
                Session session = getSession();
                ServerBean target = serverBean != null ? serverBean : session != null ? session.serverBean : null;
                if (target != null) {
                    view.setExitCode(2);
                    new RebootTask(((AppInfoProvider) context.getApplicationContext()).getSettings().getFulongContext(),
                            target.getMacUid(), msg.arg1).execute();
                }
                break;
            case SessionToolbar.MSG_KEYBOARD:
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (msg.arg1 == 1) {
                    playerView.requestFocus();
                    imm.showSoftInput(playerView, 0);
                } else {
                    imm.hideSoftInputFromWindow(playerView.getWindowToken(), 0);
                }
                break;
            case SessionToolbar.MSG_TOUCH_MODE:
                setMultiTouch(!multiTouch);
                if (hints.isHintsEnabled()) {
                    view.showGestureToast(hintArgs(), null);
                }
                break;
            case SessionToolbar.MSG_ONE_FINGER_PAN:
                playerView.getGesturePad().setOneFingerPan(msg.arg1 == 1).apply();
                break;
            case SessionToolbar.MSG_REMOTE_PINCH:
                playerView.getGesturePad().setRemotePinch(msg.arg1 == 1).apply();
                break;
            case SessionToolbar.MSG_FILE_TRANSFER:
                view.startFileTransfer(serverBean);
                break;
            case SessionToolbar.MSG_HINTS:
                Bundle args = hintArgs();
                args.putBoolean("CHKBOX_SHOW", false);
                view.showHints(args);
                break;
            case SessionToolbar.MSG_MINIMIZE:
                ((Activity) context).moveTaskToBack(true);
                break;
            default:
                return false;
        }
        return true;
    }

    private void sendCommand(Session.Command command, long argument) {
        service.sendSessionCommand(sessionId, new SessionCmdBean(command, argument));
    }

    private void setMultiTouch(boolean enabled) {
        multiTouch = enabled;
        playerView.getGesturePad().setEnabled(enabled).apply();
    }

    /**
     * What the touch hints show: the pages of this computer's type, opened at the current touch
     * mode, with the "don't show again" box.
     */
    private Bundle hintArgs() {
        SessionEventHandler.TouchMode mode = multiTouch ? SessionEventHandler.TouchMode.MULTITOUCH_MODE
                : SessionEventHandler.TouchMode.GESTURE_MODE;
        Bundle args = new Bundle();
        args.putBoolean("KEY_ENABLE_MULTITOUCH", multiTouch);
        args.putInt("KEY_SERVER_TYPE", serverType);
        args.putBoolean("CHKBOX_SHOW", true);
        args.putSerializable("GESTURE_PAGE_INDEX", mode);
        args.putSerializable("ToastTouchMode", mode);
        return args;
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
                    if (hints.isHintsEnabled()) {
                        view.showHints(hintArgs());
                    }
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
        // The ended session leaves the service, so that connecting again builds a new one, and
        // its end is recorded as the connecting screen records its start.
        service.removeSession(sessionId, true);
        if (session != null) {
            RecentSessionTracker.getInstance(context).recordSessionEnd(
                    ((AppInfoProvider) context.getApplicationContext()).getAccountInfo().email, session);
        }
        view.onSessionRemove(sessionId, session != null ? session.sessionUuid : null,
                session != null ? session.disconnectReason : Session.DisconnectReason.DISCON_REASON_NONE);
    }

    private class ServiceConnection extends ClientServiceProxy {
        @Override
        public void onBound(ClientServiceApi clientService) {
            registerSessionListener(statusListener);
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
            stopInput();
        }

        @Override
        public void onBeforeUnbind(ClientServiceApi clientService) {
            if (clientService != null) {
                clientService.unregisterSessionListener(statusListener);
            }
        }
    }

    private class StatusListener extends NoOpServiceCallback {
        private final Binder binder = new Binder();

        @Override
        public IBinder asBinder() {
            return binder;
        }

        /**
         * The engine lets every touch through to the remote computer, or not.
         */
        @Override
        public void onMultiTouch(final Session session, final boolean result) {
            if (session.sessionId == sessionId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setMultiTouch(result);
                    }
                });
            }
        }

        @Override
        public void onNoControl(final Session session, final boolean result) {
            if (session.sessionId == sessionId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        playerView.getGesturePad().setNoControl(result).apply();
                    }
                });
            }
        }

        /**
         * The remote user is being switched: the drop that follows waits for the new user.
         */
        @Override
        public void onSwitchUser(final Session session, final boolean result) {
            if (session.sessionId == sessionId && result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setExitCode(1);
                    }
                });
            }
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
