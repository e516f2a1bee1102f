/*
 * Bridges session state changes to a login screen. The controller registers itself as an observer
 * on the session and reposts each state, info and error notification through a Handler before
 * touching the view. A failed state becomes a title and description chosen by task result code;
 * the description may gain the first portal notification as a prefix and an extra code as a
 * suffix. It is then shown either as a certificate check or as saved credentials. The remaining
 * methods forward start, cancel, stop, logout and resume straight to the session.
 */
package com.galsario.remote.login2;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.json.FulongNotificationJson;
import com.galsario.fulong.task.FulongTask;
import com.galsario.remote.PortalNotifications;
import com.galsario.remote.login.callback.LoginView;
import com.galsario.remote.login.session.SessionController;

import java.security.cert.X509Certificate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginController extends LoginController2.StateObserver implements SessionController {
    private final Logger logger = LoggerFactory.getLogger("ST-Login");
    /**
     * Bound to the looper of the thread that constructs the controller, which must therefore have
     * one; every view call below runs there.
     */
    private final Handler handler = new Handler();

    private final Context context;
    private final RemoteSession session;
    private final LoginView view;

    public LoginController(Context context, RemoteSession session, LoginView view) {
        this.context = context;
        this.session = session;
        this.view = view;
    }

    /**
     * May be called from the session's thread, so it only logs here and defers all view work to
     * the handler.
     */
    @Override
    public void onStateChanged(final RemoteSession.SessionState state, final int taskResult, final String err, final Integer taskResultExtra) {
        logger.trace("LoginSt:{}, taskResult:{}, err:{}", state, taskResult, err);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skips everything when the view has no host activity, so a state arriving after
                // the screen is gone changes nothing.
                if (view.getHostActivity() == null) {
                    return;
                }
                // Failure details and the state reach the view for every state, before the
                // per-state handling below.
                view.showFailure(state, taskResult, err, taskResultExtra);
                view.showState(state);
                String errDesc = err;
                String showDesc;
                // The username is the default title; some failure codes replace it below.
                String errTitle = view.getUsername();
                X509Certificate[] certificate = null;
                switch (state) {
                    case ST_STOPPED:
                        view.hideProgress();
                        break;

                    case ST_PAUSED:
                        view.hideProgress();
                        break;

                    case ST_LOGGING:
                        view.showEmailPrompt(null);
                        break;

                    case ST_LOGGED:
                        view.hideProgress();
                        view.dismiss();
                        break;

                    // Builds errTitle and errDesc in three passes: a per-code switch, generic text
                    // for the flagged codes, then the extra-code suffix. The result is shown and
                    // the login is stopped.
                    case ST_FAILED:
                        view.hideProgress();
                        // only these results get the generic description and the portal notification
                        boolean withGenericDesc = false;
                        // Codes 0, 7, 8 and 9 only set the flag. Several other codes swap in fixed
                        // resource strings, some only when err is empty. Unlisted codes keep err
                        // and the username title.
                        switch (taskResult) {
                            case 0:
                            case 7:
                            case 8:
                            case 9:
                                withGenericDesc = true;
                                break;

                            case 15:
                                errDesc = context.getString(R.string.ssl_protocol_error_msg);
                                errTitle = context.getString(R.string.ssl_protocol_error_title);
                                break;

                            case 12:
                                errDesc = context.getString(R.string.ssl_certificate_warning);
                                errTitle = context.getString(R.string.ssl_certificate_warning_title);
                                break;

                            case 11:
                                errDesc = context.getString(R.string.ssl_certificate_expired);
                                errTitle = context.getString(R.string.ssl_certificate_warning_title);
                                break;

                            case 13:
                                errDesc = context.getString(R.string.ssl_certificate_not_yet_valid);
                                errTitle = context.getString(R.string.ssl_certificate_warning_title);
                                break;

                            // Returns out of the runnable, so for this code no error dialog is
                            // shown and stopLogin is not called.
                            case 20:
                                showDesc = ((LoginController2) session).getTaskMessage();
                                view.showMessage(showDesc);
                                return;

                            case 22:
                                errTitle = context.getString(R.string.oobe_login_2sv_err_title);
                                if (TextUtils.isEmpty(errDesc)) {
                                    errDesc = context.getString(R.string.oobe_login_2sv_err_title);
                                }
                                break;

                            case 3:
                                if (TextUtils.isEmpty(errDesc)) {
                                    errDesc = context.getString(R.string.oobe_login_diag_err_text_ste);
                                }
                                break;

                            case 4:
                                errTitle = context.getString(R.string.oobe_login_diag_not_allow_title);
                                if (TextUtils.isEmpty(errDesc)) {
                                    errDesc = context.getString(R.string.oobe_login_diag_not_allow_text);
                                }
                                break;

                            case 6:
                                view.showProgress();
                                break;

                            default:
                                // nothing to do
                                break;
                        }

                        // Example: code 7 with err "x" gives the timeout title and "x", a newline,
                        // then the generic error text; with an empty err it gives only the generic
                        // text. Codes 0, 8 and 9 fall back to the first-time description only when
                        // err is still empty.
                        if (withGenericDesc) {
                            if (7 == taskResult) {
                                errTitle = context.getString(R.string.oobe_logintimeout_diag_title);
                                if (TextUtils.isEmpty(errDesc)) {
                                    errDesc = context.getString(R.string.oobe_login_diag_err_text);
                                } else {
                                    errDesc = errDesc + "\n" + context.getString(R.string.oobe_login_diag_err_text);
                                }
                            }
                            if (TextUtils.isEmpty(errDesc)) {
                                errDesc = context.getString(R.string.oobe_logintimeout_firsttime_diag_err_desc);
                            }

                            // Only the text of the first notification is used, placed on its own
                            // line before the description.
                            if (PortalNotifications.hasNotifications()) {
                                String notice = null;
                                List<FulongNotificationJson> notifications = PortalNotifications.getNotifications();
                                if (notifications != null && notifications.size() > 0) {
                                    notice = notifications.get(0).getText();
                                }
                                if (notice != null) {
                                    errDesc = notice + "\n" + errDesc;
                                }
                            }
                        }

                        // An empty description shows nothing, though the login is still stopped
                        // below. Example: description "d" with extra 42 becomes "d (42)".
                        if (!TextUtils.isEmpty(errDesc)) {
                            if (taskResultExtra != null) {
                                errDesc = errDesc + " (" + String.valueOf(taskResultExtra) + ")";
                            }
                            // For the certificate-warning code, the view receives the session's
                            // region task and its certificates instead of the title and
                            // description. The certificates stay null when that task is null.
                            if (12 == taskResult) {
                                FulongTask fulongTask = ((LoginController2) session).getRegionInfo();
                                if (fulongTask != null) {
                                    certificate = fulongTask.getCertificates();
                                }
                                view.verifyCertificate(fulongTask, certificate);
                            } else {
                                view.saveCredentials(errTitle, errDesc);
                            }
                        }
                        // Reached for every failure except the early return above.
                        stopLogin();
                        break;

                }
            }
        });
    }

    /**
     * Shown on the handler thread with the text unchanged.
     */
    @Override
    public void onInfo(String info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.showMessage(info);
            }
        });
    }

    /**
     * Errors go to a toast rather than the message view.
     */
    @Override
    public void onError(final String error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.showToast(error);
            }
        });
    }

    /**
     * These casts, like the ones in onStateChanged, require the session to be a LoginController2;
     * any other RemoteSession makes them throw ClassCastException. Pair each start with a stop so
     * the session does not keep this observer.
     */
    @Override
    public void startObserving() {
        logger.trace("");
        ((LoginController2) session).addStateListener(this);
    }

    @Override
    public void stopObserving() {
        logger.trace("");
        ((LoginController2) session).removeStateObserver(this);
    }

    /**
     * Each lifecycle call forwards to the session unchanged; this class adds only a trace log.
     */
    @Override
    public void start(LoginArgument arg) {
        logger.trace("");
        session.login(arg);
    }

    @Override
    public void cancelLogin() {
        logger.trace("");
        session.cancelLogin();
    }

    @Override
    public void stopLogin() {
        logger.trace("");
        session.stopLogin();
    }

    @Override
    public void logout() {
        logger.trace("");
        session.logout();
    }

    @Override
    public void resumeLogin(LoginOption option) {
        logger.trace("");
        session.resumeLogin(option);
    }

    @Override
    public RemoteSession getSession() {
        return session;
    }
}
