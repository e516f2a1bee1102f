/*
 * Drives the connect flow for remote sessions: it starts and stops session builders through
 * RemoteSessionApi, listens to their phase changes and turns each failure into a dialog or host
 * notice. Builder callbacks arrive through BuilderListener, which posts UI work onto the
 * activity's thread and routes PAUSE results for a non-zero builder id into onBuilderFailed.
 * Credential dialogs answer through actionCallback, which writes the answer onto the in-memory
 * ServerBean, optionally persists it through ServerStorage, then resumes the builder. startSession
 * stores the config and session type that later connecting-dialog refreshes read, and builder
 * callbacks reach this class only after addBuilderListener.
 */
package com.galsario.remote.session.control;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.ActionCallback;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.crypto.HashUtils;
import com.galsario.remote.preference.UserPrefs;
import com.galsario.remote.server.ServerListItem;
import com.galsario.remote.server.ServerStorage;
import com.galsario.remote.server.ServerStorageImpl;
import com.galsario.remote.service.ClientServiceProxy;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.builder.SessionBuilder;
import com.galsario.remote.session.connect.dialog.ContextProvider;
import com.galsario.remote.session.connect.dialog.DialogManager;
import com.galsario.remote.session.connect.dialog.DialogManagerImpl;
import com.galsario.remote.session.remote.RemoteSessionApi;
import com.galsario.remote.session.remote.RemoteSessionApiImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionPresenter implements SessionController {
    private final Logger logger = LoggerFactory.getLogger("ST-Remote");

    private final SessionHost host;
    private final UserPrefs preferences;
    private final RemoteSessionApi remoteSessionApi;
    private final DialogManager dialogs;
    /**
     * Scoped to the signed-in account's email at construction; writes saved credential choices
     * back to the stored server list.
     */
    private final ServerStorage serverUpdater;
    /**
     * Looks the activity up on every call, so dialogs use whatever activity the host holds at that
     * moment.
     */
    private ContextProvider contextProvider;
    /**
     * Both stay null until the first startSession and are read later on the UI thread when builder
     * phases refresh the connecting dialog.
     */
    private SessionConfig sessionParams;
    private Session.SESSION_TYPE sessionType;
    private BuilderListener builderListener = new BuilderListener();

    public SessionPresenter(SessionHost host, UserPrefs preferences) {
        this.host = host;
        this.preferences = preferences;

        this.contextProvider = new ContextProvider() {

            @Override
            public FragmentActivity getActivity() {
                return SessionPresenter.this.host.getActivity();
            }
        };

        // actionCallback is a field initializer, and those run before the constructor body, so it
        // is already set here even though it is declared below.
        dialogs = new DialogManagerImpl(contextProvider, actionCallback);
        remoteSessionApi = new RemoteSessionApiImpl();
        // Requires host.getActivity() to be non-null at construction, before any session starts.
        String loginName = ((RemoteApp) host.getActivity().getApplicationContext()).getAccountInfo().email;
        serverUpdater = new ServerStorageImpl(loginName);
    }

    /**
     * Receives answers from the credential and logout dialogs; each credential branch finds the
     * ServerBean by builder id, applies the answer and resumes the builder, or logs and returns if
     * no server is found.
     */
    private ActionCallback actionCallback = new ActionCallback() {
        @Override
        public void onAction(String localAuthPassword, long builderId, Boolean lockoutSave) {
            ServerBean serverBean = remoteSessionApi.getServer(builderId);
            if (null == serverBean) {
                logger.error("CONNECTING_EVENT_PASSWORD_CONFIRM error ServerBean is null");
                return;
            }

            // lockoutSave null leaves storage untouched; true stores the entered password as the
            // item's security code, false writes the item with the code cleared. Either way the
            // bean itself gets the password for this attempt.
            if (lockoutSave != null) {
                ServerListItem li = new ServerListItem(serverBean);
                li.setSecurityCode(lockoutSave ? localAuthPassword : null);
                Context context = host.getActivity().getBaseContext();
                serverUpdater.writeItem(context, li);
            }

            serverBean.setSecurityCode(localAuthPassword);
            resumeBuilder(builderId);
        }

        @Override
        public void onAction(String account, String password, String domain, long builderId, Boolean lockoutSave) {
            ServerBean serverBean = remoteSessionApi.getServer(builderId);
            if (null == serverBean) {
                logger.error("CONNECTING_EVENT_OSC_CONFIRM handleConnectingEventMessage error mServerListItem is null");
                return;
            }

            // Same three-way rule for OS credentials: null skips storage, true saves account,
            // password and domain, false writes all three as null.
            if (lockoutSave != null) {
                ServerListItem li = new ServerListItem(serverBean);
                li.setOsAcct(lockoutSave ? account : null);
                li.setExtraInfo(lockoutSave ? password : null);
                li.setOsDomain(lockoutSave ? domain : null);
                Context context = host.getActivity().getBaseContext();
                serverUpdater.writeItem(context, li);
            }

            serverBean.setMacOsAcct(account);
            serverBean.setMacOsPwd(password);
            serverBean.setMacOsDomain(domain);
            // Any personal code left from an earlier prompt is cleared before resuming.
            serverBean.setMacPersonalCode(null);
            resumeBuilder(builderId);
        }

        @Override
        public void onAction(long builderId) {
            // Cancel dismisses only the progress dialog and stops the builder.
            dialogs.dismissDialog("DIALOG_CONNECTION_PROGRESS_TAG");
            remoteSessionApi.stopBuilder(builderId);
        }

        @Override
        public void onAction(String pscCode, long builderId) {
            ServerBean serverBean = remoteSessionApi.getServer(builderId);
            if (null == serverBean) {
                logger.error("CONNECTING_EVENT_PSC_CONFIRM handleConnectingEventMessage error ServerBean is null");
                return;
            }

            byte[] comboHashCode = null;
            try {
                // The code's bytes in the platform default charset are hashed; if hashing throws,
                // comboHashCode stays null and that null is what the bean receives.
                comboHashCode = HashUtils.hash(pscCode.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }

            serverBean.setMacPersonalCode(comboHashCode);
            resumeBuilder(builderId);
        }

        // Logs out and restarts through the application, then closes the current activity.
        @Override
        public void onAction() {
            ((RemoteApp) host.getActivity().getApplicationContext()).logoutAndRestart(false, false, false);

            host.getActivity().finish();
        }
    };

    /**
     * Installed by onBuilderFailed for proxy errors and by restoreState.
     */
    private DialogManagerImpl.ResultListener dialogResultListener = new DialogManagerImpl.ResultListener() {
        @Override
        public void onDialogResult(int which, long taskId) {
            // Either answer stops the builder; a positive one also rebinds the service first.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                remoteSessionApi.bindService(host.getActivity());
            }
            remoteSessionApi.stopBuilder(taskId);
        }
    };

    /**
     * Params and type are stored before the builder is started, since BuilderListener reads them
     * when refreshing the connecting dialog. A zero builder id is logged and returned as is. Only
     * a desktop or untyped session saves its server's UID for auto-connect and calls
     * showConnectingState; with a null result that dialog appears only when
     * params.customConnectingTip is non-empty.
     */
    @Override
    public long startSession(ServerBean bean, SessionConfig params) {
        sessionParams = params;
        sessionType = params.sessionType;

        long builderId = remoteSessionApi.startSession(bean, params);
        if (builderId != 0) {
            if (null == sessionType || sessionType == Session.SESSION_TYPE.DESKTOP) {
                preferences.setAutoConnectUuid(bean.getMacUid());
                showConnectingState(params, null, builderId);
            }
        } else {
            logger.error("No target ServerBean to start connecting");
        }
        return builderId;
    }

    /**
     * Stopping stops the builder through the API; it does not disconnect a session.
     */
    @Override
    public void stopSession(long builderId) {
        remoteSessionApi.stopBuilder(builderId);
    }

    /**
     * Picks the connecting dialog's text: a non-empty customConnectingTip wins whatever the
     * result; otherwise, with a result, WAIT_REMOTE_UPDATE_PRIVILEGE gets its own string and every
     * other extra state shows the dialog with no message. With no tip and a null result, as from
     * startSession, nothing is shown. The title is always null.
     */
    private void showConnectingState(SessionConfig params, SessionBuilder.SessionBuilderResult result, long builderId) {
        String title = null;
        String msg = params.customConnectingTip;
        if (!TextUtils.isEmpty(msg)) {
            dialogs.showConnectingDialog(title, msg, null, builderId);
        } else if (result != null) {
            switch (result.extraState) {
                case WAIT_REMOTE_UPDATE_PRIVILEGE:
                    title = null;
                    msg = host.getActivity().getString(R.string.connect_wait_remote_user_elevate_permission);
                    break;
                default:
                    msg = null;
                    break;
            }
            dialogs.showConnectingDialog(title, msg, null, builderId);
        }
    }

    /**
     * Runs on the UI thread from BuilderListener for PAUSE. A missing bean is logged and a missing
     * error code ignored. Cases that return have fully handled the failure; cases that break fall
     * through to the final check, which also reports PAUSE and stops the builder when the error
     * code is not recoverable.
     */
    private void onBuilderFailed(long builderId, SessionBuilder.SessionBuilderResult result) {
        logger.debug("builderId:{}, result:{}", builderId, result);

        ServerBean bean = result.serverBean;
        if (bean == null) {
            logger.error("onBuilderFailed error ServerBean is null");
            return;
        }

        SessionBuilder.ErrorCode errCode = result.error;
        String errMsg = result.errorStr;
        if (errCode == null) {
            return;
        }

        // True only for a shared bean with category 8; it selects hintType 3 for
        // ERROR_AUTH_NEED_OSC and 2 for authAck 12.
        boolean asShareAsBroadcaster = bean.isShared() && 8 == bean.getCategory();

        switch (errCode) {
            case ERROR_FEAT_NO_ACCESS_PERMISSION_FILETRANSFER: {
                String title = host.getActivity().getString(R.string.connect_failed);
                String msg = host.getActivity().getString(R.string.access_permission_not_allow_filetransfer);
                dialogs.dismissDialog("DIALOG_CONNECTION_PROGRESS_TAG");
                dialogs.showFailureDialog(title, msg, builderId);
                return;
            }
            case ERROR_FEAT_NO_ACCESS_PERMISSION_CHAT: {
                String title = host.getActivity().getString(R.string.connect_failed);
                String msg = host.getActivity().getString(R.string.access_permission_not_allow_chat);
                dialogs.dismissDialog("DIALOG_CONNECTION_PROGRESS_TAG");
                dialogs.showFailureDialog(title, msg, builderId);
                return;
            }
            case ERROR_FEAT_STREAMER_NOT_SUPPORT: {
                String title = host.getActivity().getString(R.string.prompt_streamer_need_upgrade_title);
                // A non-empty errMsg from the builder replaces the formatted upgrade text.
                String msg = TextUtils.isEmpty(errMsg) ?
                        String.format(host.getActivity().getResources().getString(R.string.prompt_streamer_need_upgrade_content), "http://www.vendor.example") :
                        errMsg;
                dialogs.dismissDialog("DIALOG_CONNECTION_PROGRESS_TAG");
                dialogs.showFailureDialog(title, msg, builderId);
                return;
            }
            case ERROR_PROXY_AUTH_FAILED:
            case ERROR_AUTH_PROXY:

            // The result listener is set before showing, so the proxy dialog's answer reaches
            // dialogResultListener, which stops the builder.
            case ERROR_PROXY_NEED_AUTH:
                dialogs.dismissDialog("DIALOG_CONNECTION_PROGRESS_TAG");
                dialogs.setResultListener(dialogResultListener);
                dialogs.showProxyAuthDialog(builderId);
                return;

            // Shows nothing here; only the recoverable check after the switch can act on it.
            case ERROR_FULONG_NEED_RELAY: {
                break;
            }

            case ERROR_FULONG_NEED_REFRESH: {
                dialogs.showFailureResource(errMsg, R.string.connect_failed);
                break;
            }

            case ERROR_FULONG_AUTH_FAILED: {
                dialogs.dismissDialog("DIALOG_CONNECTION_PROGRESS_TAG");
                // Passes no builder id and returns before the recoverable check, so nothing in
                // this method stops the builder.
                dialogs.showFailure(null);
                return;
            }

            // Asks for a password with hintType 1; the bundle carries the builder id and the bean,
            // keyed by ServerBean's simple class name.
            case ERROR_AUTH_EMPTY_PWD: {
                Bundle args = new Bundle();
                args.putInt("hintType", 1);
                args.putLong("builderId", builderId);
                args.putSerializable(ServerBean.class.getSimpleName(), bean);
                dialogs.showPasswordDialog(args);
                break;
            }

            case ERROR_AUTH_NEED_OSC: {
                Bundle args = new Bundle();
                args.putLong("builderId", builderId);
                if (asShareAsBroadcaster) {
                    args.putInt("hintType", 3);
                }
                args.putSerializable(ServerBean.class.getSimpleName(), bean);

                dialogs.showHintDialog(args);
                break;
            }

            case ERROR_FULONG_INVALID_TOKEN: {
                String title = host.getActivity().getString(R.string.sos_join_invalid_token_title);
                String msg = TextUtils.isEmpty(errMsg) ? host.getActivity().getString(R.string.sos_join_invalid_token_msg) : errMsg;
                dialogs.dismissDialog("DIALOG_CONNECTION_PROGRESS_TAG");
                dialogs.showErrorDialog(title, msg, builderId);
                return;
            }

            case ERROR_CONNECT_BUILDER_BUSY: {
                dialogs.showFailureResource(errMsg, R.string.prompt_streamer_occupied_title);
                break;
            }

            // Example: this code passes errMsg and the max-concurrent string to
            // showFailureResource; if the code is not recoverable, the check after the switch then
            // reports PAUSE, with the generic connect-failed text when errMsg is empty, and stops
            // the builder.
            case ERROR_FEAT_MAX_CONCURRENT: {
                dialogs.showFailureResource(errMsg, R.string.connect_failed_max_concurrent);
                break;
            }

            case ERROR_AUTH_FAILED: {
                // Without an ack code the generic failure is shown, PAUSE reported and the builder
                // stopped.
                if (result.authAck == null) {
                    logger.warn("onBuilderFailed ERROR_AUTH_FAILED authAck NPE");
                    dialogs.showFailureResource(errMsg, R.string.connect_failed);
                    showConnectFailure(errMsg, builderId);
                    break;
                }
                // authAck is the auth result code reported by the builder
                switch (result.authAck) {
                    case 13: {
                        Bundle args = new Bundle();
                        args.putInt("hintType", 1);
                        args.putLong("builderId", builderId);
                        args.putSerializable(ServerBean.class.getSimpleName(), bean);
                        dialogs.showConfirmDialog(args);
                        break;
                    }

                    case 12: {
                        Bundle args = new Bundle();
                        args.putInt("hintType", asShareAsBroadcaster ? 2 : 1);
                        args.putLong("builderId", builderId);
                        args.putSerializable(ServerBean.class.getSimpleName(), bean);
                        dialogs.showHintDialog(args);
                        break;
                    }

                    // Ack 1 offers a password dialog with hintType 2 only when hasAuthFlag5 is
                    // true; that bundle carries no bean, unlike the other dialog bundles here.
                    case 1: {
                        if (bean.hasAuthFlag5()) {
                            Bundle args = new Bundle();
                            args.putInt("hintType", 2);
                            args.putLong("builderId", builderId);
                            dialogs.showPasswordDialog(args);
                        } else {
                            dialogs.showFailureResource(errMsg, R.string.connect_failed);
                            showConnectFailure(errMsg, builderId);
                        }
                        break;
                    }
                    case 10: {
                        dialogs.showFailureResource(errMsg, R.string.connect_user_timeout);
                        showConnectFailure(errMsg, builderId);
                        break;
                    }
                    case 9: {
                        dialogs.showFailureResource(errMsg, R.string.connect_user_cancel);
                        showConnectFailure(errMsg, builderId);
                        break;
                    }

                    // Returns, so like the other return cases it skips the recoverable check.
                    case 2: {
                        String title = host.getActivity().getString(R.string.prompt_streamer_occupied_title);
                        String msg = TextUtils.isEmpty(errMsg) ?
                                host.getActivity().getString(R.string.prompt_streamer_occupied_content) :
                                errMsg;

                        dialogs.dismissDialog("DIALOG_CONNECTION_PROGRESS_TAG");
                        dialogs.showFailureDialog(title, msg, builderId);
                        return;
                    }

                    // Ack 15 shows nothing and 16 only reports PAUSE and stops the builder; both
                    // still reach the recoverable check after the outer break.
                    case 15: {
                        break;
                    }

                    case 16: {
                        showConnectFailure(errMsg, builderId);
                        break;
                    }

                    // Acks 17, 18 and 20 open the hint dialog with hintTypes 4, 5 and 6
                    // respectively.
                    case 17: {
                        Bundle args = new Bundle();
                        args.putInt("hintType", 4);
                        args.putLong("builderId", builderId);
                        args.putSerializable(ServerBean.class.getSimpleName(), bean);
                        dialogs.showHintDialog(args);
                        break;
                    }

                    case 18: {
                        Bundle args = new Bundle();
                        args.putInt("hintType", 5);
                        args.putLong("builderId", builderId);
                        args.putSerializable(ServerBean.class.getSimpleName(), bean);
                        dialogs.showHintDialog(args);
                        break;
                    }

                    case 20: {
                        Bundle args = new Bundle();
                        args.putInt("hintType", 6);
                        args.putLong("builderId", builderId);
                        args.putSerializable(ServerBean.class.getSimpleName(), bean);
                        dialogs.showHintDialog(args);
                        break;
                    }

                    default: {
                        dialogs.showFailureResource(errMsg, R.string.connect_failed);
                        showConnectFailure(errMsg, builderId);
                        break;
                    }
                }
                // Every ack branch except 2 breaks to here and then meets the recoverable check.
                break;
            }

            // Shows nothing; as with NEED_RELAY, only a non-recoverable code leads to
            // showConnectFailure.
            case ERROR_CONNECT_BUILDER_CANCEL: {
                break;
            }

            default: {
                dialogs.showFailureResource(errMsg, R.string.connect_failed);
                break;
            }
        }
        // Reached by every case that breaks rather than returns; a non-recoverable code then
        // reports PAUSE and stops the builder, even when a dialog was just shown for it.
        if (!errCode.recoverable) {
            showConnectFailure(errMsg, builderId);
        }
    }

    /**
     * Falls back to the generic connect-failed text when errMsg is null or empty, reports PAUSE
     * with it to the host, then stops the builder.
     */
    private void showConnectFailure(String errMsg, long builderId) {
        String toastMsg = errMsg;
        if (TextUtils.isEmpty(toastMsg)) {
            toastMsg = host.getActivity().getString(R.string.connect_failed);
        }
        host.onSessionStateChanged(SessionBuilder.SessionPhase.PAUSE, toastMsg);

        remoteSessionApi.stopBuilder(builderId);
    }

    /**
     * Closes every dialog, then resumes the builder. The credential confirmations above end
     * here.
     */
    private void resumeBuilder(long builderId) {
        dialogs.dismissAll();
        remoteSessionApi.resumeBuilder(builderId);
    }

    @Override
    public void restoreState(Bundle bundle) {
        // Set before restoring so the listener is already in place for any dialog the bundle
        // brings back.
        dialogs.setResultListener(dialogResultListener);
        dialogs.restoreState(bundle);
    }

    @Override
    public void setService(ClientServiceProxy proxy) {
        remoteSessionApi.setService(proxy);
    }

    @Override
    public void addBuilderListener() {
        // Builder callbacks reach this presenter only between addBuilderListener and removeBuilderListener.
        remoteSessionApi.addListener(builderListener);
    }

    @Override
    public void removeBuilderListener() {
        remoteSessionApi.removeListener(builderListener);
    }

    /**
     * Dialog and host work is posted with runOnUiThread and is dropped when the host has no
     * activity.
     */
    private class BuilderListener implements SessionBuilder.SessionBuilderListener {
        /**
         * The same Binder is returned on every asBinder call, giving this listener one fixed
         * identity.
         */
        private final Binder binder = new Binder();

        @Override
        public IBinder asBinder() {
            return binder;
        }

        @Override
        public void onStateChanged(final long builderId,
                                   final SessionBuilder.SessionPhase state,
                                   final SessionBuilder.SessionBuilderResult result) {
            logger.trace("builderId:{}, st:{}, result:{}", builderId, state, result);
            final Activity activity = host.getActivity();

            switch (state) {
                // Early phases refresh the connecting dialog for desktop or untyped sessions and
                // forward the phase with an empty message; sessionParams and sessionType are read
                // when the runnable runs, not when it is posted.
                case INIT:
                case STARTED:
                case RESUME:
                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (sessionParams != null && (null == sessionType || sessionType == Session.SESSION_TYPE.DESKTOP)) {
                                    showConnectingState(sessionParams, result, builderId);
                                }
                                host.onSessionStateChanged(state, "");
                            }
                        });
                    break;

                case PAUSE:
                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A zero builderId skips onBuilderFailed: only the progress dialog
                                // is closed and the phase forwarded.
                                if (builderId == 0) {
                                    logger.error("Bad builderId, maybe SessionBuilder had already removed");
                                    dialogs.dismissDialog("DIALOG_CONNECTION_PROGRESS_TAG");
                                    host.onSessionStateChanged(state, "");
                                    return;
                                }
                                onBuilderFailed(builderId, result);
                            }
                        });
                    break;

                case STOPPED:
                    // With no activity, remoteSessionApi.removeBuilder is skipped as well, unlike
                    // FINISH.
                    if (activity == null)
                        return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogs.dismissDialog("DIALOG_CONNECTION_PROGRESS_TAG");
                            host.onSessionStateChanged(state, "");
                        }
                    });
                    // Runs on the calling thread right away, so the builder may be removed before
                    // the posted UI work runs.
                    remoteSessionApi.removeBuilder(builderId);
                    break;

                // Touches no UI; it only removes the builder.
                case FINISH:
                    remoteSessionApi.removeBuilder(builderId);
                    break;
            }
        }

        /**
         * Ignores a zero builder id; of the messages only MSG_WAIT_PERMISSION is acted on, by
         * reshowing the connecting dialog with the wait-for-permission text. data is only logged.
         */
        @Override
        public void onMessage(final long builderId, SessionBuilder.SessionMessage msg, long data,
                              final ServerBean mServerBean) {
            logger.trace("buildId:{}, msg:{}, otion:{}", builderId, msg, data);
            if (0 == builderId) {
                return;
            }

            if (msg != null) {
                switch (msg) {
                    case MSG_WAIT_PERMISSION:
                        final Activity activity = host.getActivity();
                        if (activity != null)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String title = null;
                                    String msg = activity.getString(R.string.connect_wait_permission);
                                    dialogs.showConnectingDialog(title, msg, null, builderId);
                                }
                            });
                        break;
                }
            }
        }
    }
}
