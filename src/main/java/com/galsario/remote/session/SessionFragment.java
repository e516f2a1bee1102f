/*
 * Connects to the client service, starts a remote desktop session for the server passed in the
 * fragment arguments, and hands over to the session screen once that session is ready. onCreate
 * loads the signed-in account, builds the presenter and restores the target server, first from the
 * arguments and then from saved state. onStart binds the service and onStop unbinds it. When the
 * binding arrives, ClientServiceHandler registers two callbacks, wires the presenter and starts
 * the session on the first bind only. SessionUpdateListener then narrows status updates to the
 * desktop session that matches the stored server. It either launches the session screen, records
 * the session id or releases a stopped session.
 */
package com.galsario.remote.session;

import android.app.Activity;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.galsario.remote.AccountItem;
import com.galsario.remote.AppInfoProvider;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.preference.UserPrefs;
import com.galsario.remote.service.ClientService;
import com.galsario.remote.service.ClientServiceApi;
import com.galsario.remote.service.ClientServiceEvent;
import com.galsario.remote.service.ClientServiceProxy;
import com.galsario.remote.service.NoOpServiceCallback;
import com.galsario.remote.service.SessionConfigurator;
import com.galsario.remote.session.builder.DesktopSession;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.builder.SessionBuilder;
import com.galsario.remote.session.control.SessionController;
import com.galsario.remote.session.control.SessionHost;
import com.galsario.remote.session.control.SessionPresenter;
import com.galsario.remote.utils.ActivityHelper;
import com.galsario.remote.utils.ObjectEquality;
import com.galsario.remote.utils.RecentSessionTracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionFragment extends Fragment implements SessionHost {
    private final Logger logger = LoggerFactory.getLogger("ST-Remote");

    /**
     * Stays null when onCreate finds no account, which is why the service callbacks check it
     * before use.
     */
    private SessionController presenter;

    private AccountItem clientInfo;
    private UserPrefs prefs = null;

    /**
     * The target server and its extra config come from the arguments and are overwritten by saved
     * state when present; both are saved under their canonical class names.
     */
    private ServerBean serverBean;
    private SessionConfig serverExtra;
    /**
     * Cleared after the first bind, so later rebinds, such as after onStop and onStart, reattach
     * listeners without starting another session.
     */
    private boolean firstConnect = true;

    private ClientServiceHandler serviceListener = new ClientServiceHandler();
    private NoopServiceCallback serviceCallback = new NoopServiceCallback();
    private SessionUpdateListener sessionListener = new SessionUpdateListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new ActivityHelper(getContext());

        clientInfo = ((AppInfoProvider) getActivity().getApplication()).getAccountInfo();
        // Without an account nothing can be set up, so the app logs out and restarts, and this
        // activity finishes with presenter and prefs left null.
        if(clientInfo == null) {
            ((RemoteApp)getActivity().getApplicationContext()).logoutAndRestart(false, true, false);
            getActivity().finish();
            return;
        }

        prefs = new UserPrefs(getActivity().getApplicationContext(), clientInfo);

        presenter = new SessionPresenter(this, prefs);
        // Arguments are read first and saved state second, so values saved before a recreation win
        // over the original arguments.
        restoreArgs(getArguments());
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    private void restoreArgs(Bundle data) {
        if (data == null) return;

        serverBean = (ServerBean) data.getSerializable(ServerBean.class.getCanonicalName());
        serverExtra = (SessionConfig) data.getSerializable(SessionConfig.class.getCanonicalName());
    }

    @Override
    public void onStart(){
        super.onStart();
        logger.trace("");

        // Bind and start are requested on each onStart, which pairs with the unbind in onStop.
        serviceListener.bind(getContext());
        serviceListener.startService();
    }

    @Override
    public void onStop() {
        super.onStop();
        logger.trace("");
        // An IllegalArgumentException from unbinding is printed and swallowed so onStop still
        // completes.
        try {
            serviceListener.unbind(getContext());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Uses the same keys that restoreArgs and restoreState read back.
        if (savedInstanceState != null) {
            savedInstanceState.putSerializable(ServerBean.class.getCanonicalName(), serverBean);
            savedInstanceState.putSerializable(SessionConfig.class.getCanonicalName(), serverExtra);
        }
    }

    public void dismissAndFinish() {
        // Closes the connection progress dialog, if one is found, then finishes the activity; a
        // failure to finish is logged instead of thrown.
        dismissDialog("DIALOG_CONNECTION_PROGRESS_TAG");
        try {
            getActivity().finish();
        } catch (Exception e) {
            logger.warn("Exception:\n", e);
        }
    }

    private void releaseSession(Session session) {
        // Removes the session from the service, then records its end for this account in the
        // recent-session tracker.
        serviceListener.removeSession(session.sessionId, true);

        String email = this.clientInfo.email;
        RecentSessionTracker.getInstance(getContext()).recordSessionEnd(email, session);
    }

    private void dismissDialog(String tag) {
        logger.trace("tag:{}", tag);
        try {
            // A missing dialog is only logged. After dismiss, a dialog still reported as added is
            // also removed in its own transaction. Any exception, such as a fragment of another
            // type under the tag, is logged and swallowed.
            DialogFragment df = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(tag);
            if (df != null) {
                df.dismiss();
                if (df.isAdded()) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(df).commit();
                }
            } else {
                logger.trace("can't find fragment tag:{}", tag);
            }
        } catch (Exception e) {
            logger.error("dismissDialog exception:\n", e);
        }
    }

    private void restoreState(Bundle state) {
        logger.trace("");
        if (state == null) return;

        if (state.containsKey(ServerBean.class.getCanonicalName())) {
            serverBean = (ServerBean) state.getSerializable(ServerBean.class.getCanonicalName());
        }

        if (state.containsKey(SessionConfig.class.getCanonicalName())) {
            serverExtra = (SessionConfig) state.getSerializable(SessionConfig.class.getCanonicalName());
        }

        // The presenter restores its own part of the state from the same bundle.
        presenter.restoreState(state);
    }

    public void launchSessionActivity(long sessionId) {
        if(getActivity() == null)
            return;

        Bundle  bundle = new Bundle();
        ServerBean serverBean;
        ServerInfoBean serverInfo;
        // When the service has no session for the id, empty server beans go into the bundle and no
        // session start is recorded; the id is still passed on.
        Session session = serviceListener.getSession(sessionId);
        if (session != null) {
            // Sessions found here are treated as desktop sessions; any other subclass makes this
            // cast throw ClassCastException.
            final DesktopSession desktopSession = (DesktopSession) session;

            serverBean = desktopSession.serverBean;
            serverInfo = desktopSession.serverInfo;

            String email = this.clientInfo.email;
            RecentSessionTracker.getInstance(getContext()).recordSessionStart(email, session);
        } else {
            serverBean = new ServerBean();
            serverInfo = new ServerInfoBean();
        }

        bundle.putSerializable(ServerInfoBean.class.getCanonicalName(), serverInfo);
        bundle.putSerializable(ServerBean.class.getCanonicalName(), serverBean);
        bundle.putLong("INTENT_KEY_SESSION_ID", sessionId);

        // Launch Session.
        final SessionSingleActivity activity = (SessionSingleActivity) getActivity();
        // The hosting activity must be a SessionSingleActivity, or the cast above throws.
        activity.showSession(bundle);
    }

    private class ClientServiceHandler extends ClientServiceProxy {
        @Override
        public void onBound(ClientServiceApi service) {
            logger.trace("");
            // If onCreate stopped early for lack of an account, nothing is registered or started.
            if (presenter == null) return;

            // Both callbacks are registered before startSession runs, so status updates from the
            // new session can reach sessionListener.
            service.registerListener(serviceCallback);
            service.registerSessionListener(sessionListener);

            presenter.setService(serviceListener);
            presenter.addBuilderListener();

            SessionConfigurator.configureSession(getContext().getApplicationContext(), service);

            // serverBean and serverExtra are passed as they are, which may be null when neither
            // the arguments nor saved state supplied them.
            if (firstConnect) {
                presenter.startSession(serverBean, serverExtra);
            }
            firstConnect = false;
        }

        @Override
        public void onDisconnected(ClientServiceApi service) {
            logger.trace("");
            // Undoes onBound: both callbacks are unregistered and the presenter stops listening to
            // the builder.
            if (service != null) {
                service.unregisterListener(serviceCallback);
                service.unregisterSessionListener(sessionListener);
            }
            if (presenter != null) {
                presenter.removeBuilderListener();
            }
        }

        @Override
        public void onBeforeUnbind(ClientServiceApi service) {
            logger.trace("");
            // Same teardown as onDisconnected, run before the binding is released.
            if (service != null) {
                service.unregisterListener(serviceCallback);
                service.unregisterSessionListener(sessionListener);
            }
            if (presenter != null) {
                presenter.removeBuilderListener();
            }
        }
    }

    private class SessionUpdateListener extends NoOpServiceCallback {
        /**
         * The same Binder is returned on each asBinder call, giving this callback a stable IBinder
         * identity.
         */
        private final Binder binder = new Binder();
        @Override
        public IBinder asBinder() {
            return binder;
        }

        @Override
        public void onStatusChanged(long sessionId, Session.SessionStatus sessionStatus, Session session) {
            // Updates for sessions already removed, or arriving before a target server is known,
            // are dropped.
            if (session == null) {
                logger.warn("onSessionUpdate session had removed, sessionId:{}", sessionId);
                return;
            }

            if (serverBean == null) {
                logger.warn("onSessionUpdate mServerBean is null");
                return;
            }

            boolean isDestop = Session.SESSION_TYPE.DESKTOP == session.sessionType;
            // For categories 8 and 10 a session is matched by shared code. For all other categories
            // it is matched by uuid.
            boolean isSos = 8 == serverBean.getCategory() || 10 == serverBean.getCategory();
            logger.trace("isDestop:{}, isSos:{}, uuid:{}, mServerBean:{}", isDestop, isSos, session.serverBean.getMacUid(), serverBean.getMacUid());
            // Both identity checks are computed, but only one decides. Categories 8 and 10 use the
            // shared token and all others the mac uid. Example: category 8 with equal tokens and
            // different uids passes, and category 1 with equal uids passes whatever the tokens
            // are.
            boolean isSameUuid = ObjectEquality.areEqual(serverBean.getMacUid(), session.serverBean.getMacUid());
            boolean isSameSharedCode = ObjectEquality.areEqual(serverBean.getSharedToken(), session.serverBean.getSharedToken());

            // The stop check comes before the type and identity checks, so any stopped session
            // reported here is released, including non-desktop sessions and sessions for other
            // servers.
            if (sessionStatus == Session.SessionStatus.STATUS_SESSION_STOP) {
                releaseSession(session);
                logger.warn("onSessionUpdate sessionStatus{} SKIP session already stopped", sessionStatus);
                return;
            }
            if (!isDestop) {
                logger.warn("onSessionUpdate isDesktop:{}, sessionStatus:{} SKIP unsupport session type:{}", isDestop, sessionStatus, session.sessionType);
                return;
            }
            if ((isSos && !isSameSharedCode) || (!isSos && !isSameUuid)) {
                logger.warn("onSessionUpdate isSameUuid:{}, isSameSharedCode:{} SKIP Different session", isSameUuid, isSameSharedCode);
                return;
            }
            final String sessionUuid = session.sessionUuid;
            final Session.SESSION_TYPE sessionType = session.sessionType;
            // Only initialized and restored lead to the session screen; paused and all other
            // statuses record the session id under its uuid and type in the tracker.
            switch (sessionStatus) {
                case STATUS_SESSION_INITILIZED:
                case STATUS_SESSION_RESTORED: {
                    if (getActivity() != null) {
                        // onSessionReady touches dialogs and starts the session screen, so it runs
                        // on the UI thread. resumeSession is called right away on this thread and
                        // may run first. Both are skipped when getActivity() returns null.
                        getActivity().runOnUiThread(() -> onSessionReady(sessionId));
                        serviceListener.resumeSession(sessionId);
                    }
                    break;
                }
                case STATUS_SESSION_PAUSED: {
                    RecentSessionTracker.getInstance(getContext()).putSessionId(sessionUuid, sessionId, sessionType);
                    break;
                }
                default:
                    RecentSessionTracker.getInstance(getContext()).putSessionId(sessionUuid, sessionId, sessionType);
                    break;
            }
        }

        /**
         * Runs on the UI thread: it closes the progress dialog, then opens the session screen for
         * this id.
         */
        private void onSessionReady(long sessionId) {
            dismissDialog("DIALOG_CONNECTION_PROGRESS_TAG");
            launchSessionActivity(sessionId);
        }
    }

    /**
     * Ignores each service event; it is registered in onBound and unregistered on disconnect or
     * unbind, with a fixed Binder as its identity.
     */
    private static class NoopServiceCallback implements ClientService.ServiceListener {
        private final Binder binder = new Binder();
        @Override
        public IBinder asBinder() {
            return binder;
        }

        @Override
        public void onServiceEvent(ClientServiceEvent event) {

        }
    }

    @Override
    public void onSessionStateChanged(SessionBuilder.SessionPhase phase, String debugMessage) {
        // Only the STOPPED phase acts here: the hosting activity is finished if the fragment is
        // still attached.
        if (phase == SessionBuilder.SessionPhase.STOPPED) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }
}
