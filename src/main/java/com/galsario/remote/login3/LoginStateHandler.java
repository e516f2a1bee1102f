/*
 * Bridges login task state changes to a ConnectionView. Once start registers it with the task, it
 * receives each state change, re-posts it to its Handler, and there updates the view. It shows
 * progress, closes the view on success, or picks a failure title and message from the result code.
 * The task must also be a SessionStateManager, because start, stop and the certificate case cast
 * it. Success and failure both end by stopping the task through finish.
 */
package com.galsario.remote.login3;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.json.FulongNotificationJson;
import com.galsario.fulong.task.FulongTask;
import com.galsario.remote.PortalNotifications;
import com.galsario.remote.login2.LoginController2;
import com.galsario.remote.listener.ConnectionListener;
import com.galsario.remote.view2.ConnectionView;

import java.security.cert.X509Certificate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginStateHandler extends SessionStateManager.StateObserver implements ConnectionListener {

    private final Logger  log = LoggerFactory.getLogger("ST-Login");

    /**
     * Bound to the constructing thread's Looper, so every view update runs on that thread; a
     * thread without a Looper cannot construct it.
     */
    private final Handler handler = new Handler();
    private final Context context;
    private final LoginTask task;
    private final ConnectionView view;

    public LoginStateHandler(Context context, LoginTask task, ConnectionView view) {
        this.context = context;
        this.task = task;
        this.view = view;
    }

    @Override
    public void onStateChanged(final LoginTask.TaskState state, final int taskResult, final String message, final Integer errorCode) {
        log.trace("LoginSt:{}, taskResult:{}, err:{}", state, taskResult, message);

        handler.post(new Runnable() {
            @Override
            public void run() {

                // Drops the update when the view has no host activity, so nothing is shown on a
                // detached view.
                if (view.getHostActivity() != null) {
                    view.updateState(state);

                    String msg = message;
                    // Generic failure title; the result-code cases below may replace it.
                    String title = context.getString(R.string.oobe_reset_dialog_fail);
                    // ST_UNINIT and ST_STOPPING have no case here, so they only update the view
                    // state.
                    switch (state) {
                        case ST_STARTING:
                            view.showProgressDialog(null);
                            break;

                        case ST_STARTED:
                            view.dismissProgressDialog();
                            view.closeView();
                            finish();
                            break;

                        case ST_FAILED:
                            view.dismissProgressDialog();
                            switch (taskResult) {
                                // Result 6 shows the proxy dialog but leaves the message as given,
                                // so a non-empty message still produces a failed dialog below.
                                case 6:
                                    view.showProxyDialog();
                                    break;

                                // Results 11, 12 and 13 all use the certificate warning title,
                                // each with its own message; only 12 later goes to the certificate
                                // check instead of a dialog.
                                case 12:
                                    msg = context.getString(R.string.ssl_certificate_warning);
                                    title = context.getString(R.string.ssl_certificate_warning_title);
                                    break;

                                case 11:
                                    msg = context.getString(R.string.ssl_certificate_expired);
                                    title = context.getString(R.string.ssl_certificate_warning_title);
                                    break;

                                case 13:
                                    msg = context.getString(R.string.ssl_certificate_not_yet_valid);
                                    title = context.getString(R.string.ssl_certificate_warning_title);
                                    break;

                                case 15:
                                    // Result 15 swaps in the protocol error title and message.
                                    msg = context.getString(R.string.ssl_protocol_error_msg);
                                    title = context.getString(R.string.ssl_protocol_error_title);
                                    break;

                                // For 0, 7, 8 and 9 the timeout title is used, except for 8, which
                                // keeps the generic title. An empty message becomes the first-time
                                // timeout description.
                                case 0:
                                case 7:
                                case 8:
                                case 9: {
                                    // the first portal notification, if any, is shown before the message
                                    List<FulongNotificationJson> nList = null;
                                    String info = null;
                                    if (PortalNotifications.hasNotifications()) {
                                        nList = PortalNotifications.getNotifications();
                                        if (nList != null && nList.size() > 0) {
                                            info = nList.get(0).getText();
                                        }
                                    }
                                    if (taskResult != 8) {
                                        title = context.getString(R.string.oobe_logintimeout_diag_title);
                                    }
                                    if (TextUtils.isEmpty(msg)) {
                                        msg = context.getString(R.string.oobe_logintimeout_firsttime_diag_err_desc);
                                    }
                                    if (info != null) {
                                        msg = info + "\n" + msg;
                                    }
                                }
                                break;

                                default:
                                    break;
                            }
                            // An empty message at this point means no dialog at all. For example,
                            // result 2 with an empty message only dismisses progress and then
                            // finishes.
                            if (!TextUtils.isEmpty(msg)) {
                                if (errorCode != null) {
                                    // The error code is appended in parentheses: message "Timeout"
                                    // with code 42 becomes "Timeout (42)".
                                    msg += " (" + String.valueOf(errorCode) + ")";
                                }

                                // The certificate check receives the task and its certificates;
                                // the assembled title and message go unused in this case.
                                if (12 == taskResult) {
                                    // For code 12 the certificates come from the failed task.
                                    // Certificates stay null when there is no region info.
                                    FulongTask info = ((SessionStateManager) task).getTask();

                                    X509Certificate[] certs = null;
                                    if (info != null) {
                                        certs = info.getCertificates();
                                    }
                                    view.onCertificateCheck(info, certs);
                                } else {
                                    view.showFailedDialog(title, msg);
                                }
                            }
                            // Both ST_STARTED and ST_FAILED call finish(), which calls
                            // task.stop() again.
                            finish();
                            break;

                        case ST_STOPPED:
                            // Stopping only clears the progress dialog and does not call finish.
                            view.dismissProgressDialog();
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void start() {
        log.trace("");
        ((SessionStateManager)(task)).addListener(this);
    }

    @Override
    public void stop() {
        log.trace("");
        ((SessionStateManager)(task)).removeListener(this);
    }

    @Override
    public void login(ResetPwArgument arguments) {
        log.trace("");
        // Passes the arguments straight to the task; progress comes back through onStateChanged.
        task.login(arguments);
    }

    public void finish() {
        log.trace("");
        // Runs after both success and failure, and callers may also invoke it directly to stop the
        // task.
        task.stop();
    }
}
