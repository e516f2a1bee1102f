/*
 * Drives an automatic login started from a view intent. onCreate reads the intent's data into a
 * LinkTarget; when it is valid, startLogin builds an account and options and hands them to a
 * LoginController, which reports back through the LoginView methods. Those callbacks show or
 * update dialogs found by tag: a failure message, a progress dialog, a proxy authorization prompt
 * and a certificate warning. Their buttons restart the login, log out and close the activity, or
 * do nothing. hadHandledLogin is saved with the instance state so recreation does not start a
 * second login, and restoreDialogs reattaches this fragment's listeners to restored dialogs.
 */
package com.galsario.remote;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.tracking.ConfigUpdater;
import com.galsario.fulong.task.FulongTask;
import com.galsario.remote.link.LinkTarget;
import com.galsario.remote.dialog.MessageDialogFragment;
import com.galsario.remote.dialog.ProgressDialogFragment2;
import com.galsario.remote.dialog.SslCertAlertDialog;
import com.galsario.remote.flavor.DefaultUriChain;
import com.galsario.remote.flavor.UriHandlerChain;
import com.galsario.remote.login2.LoginArgument;
import com.galsario.remote.login2.LoginController;
import com.galsario.remote.login2.LoginController2;
import com.galsario.remote.login2.LoginOption;
import com.galsario.remote.login.session.SessionController;
import com.galsario.remote.login.callback.LoginView;
import com.galsario.remote.login2.RemoteSession.SessionState;
import com.galsario.remote.server.ServerProbe;
import com.galsario.remote.preference.AppPreferences;
import com.galsario.remote.utils.NetworkUtils;

import java.net.URL;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalFragment extends Fragment implements LoginView {
    private static final Logger log = LoggerFactory.getLogger("ST-Main");

    private AppPreferences portalPreference = null;
    private SessionController loginPresenter;
    private SessionManager sessionState;
    /**
     * Server, user and password parsed from the intent; it stays null when the intent carries no
     * view action.
     */
    private LinkTarget loginParams;
    /**
     * Set once the intent has been handled, saved as mHadHandleLogin, so a recreated fragment does
     * not log in again.
     */
    private boolean hadHandledLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.trace("");
        portalPreference = new AppPreferences(getActivity());
        sessionState = ((RemoteApp)getActivity().getApplication()).getSessionManager();
        // The controller has to exist before handleIntent runs, because startLogin calls it
        // directly.
        LoginController2 settings = ((RemoteApp) getActivity().getApplication()).getSettings();
        loginPresenter = new LoginController(getActivity(), settings, this);
        // On recreation the flag is restored before handleIntent, which is what blocks a repeat
        // login.
        if (savedInstanceState != null) {
            hadHandledLogin = savedInstanceState.getBoolean("mHadHandleLogin");
            restoreDialogs(savedInstanceState);
        }
        handleIntent(getActivity().getIntent());
    }

    private void handleIntent(Intent intent) {
        log.trace("intent:{}", intent);
        // Only view actions are parsed; a missing intent or action leaves loginParams null and
        // leads to the standalone warning below.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (UriHandlerChain.isViewAction(action)) {
                loginParams = new DefaultUriChain().setUri(intent.getData()).resolve();
            } else {
                log.warn("PortalFrag handleIntent invalid intent action:{}", action);
            }
        }
        // An invalid or missing target shows the standalone warning, whose buttons log out and
        // close the activity.
        if (loginParams != null && loginParams.isValid()) {
            if (!hadHandledLogin) {
                startLogin();
            }
        } else {
            saveCredentials(
                getString(R.string.cachatto_standalone_warning_title),
                getString(R.string.cachatto_standalone_warning_message)
            );
        }
        // Set even when no login was started, so only the first handling of an intent can trigger
        // one.
        hadHandledLogin = true;
    }

    private void startLogin() {
        // Without network no login is attempted and an error dialog is shown instead; the handled
        // flag is set in both cases.
        if (NetworkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
            // Options are auto login, no SSO, the saved FQDN and no global lookup; the lookup
            // version is then also set from the client version override preference.
            LoginOption.Builder optionBuilder = new LoginOption.Builder()
                    .autoLogin(true)
                    .sso(false)
                    .fqdn(portalPreference.getFqdn())
                    .lookUpVersion("3.4.8.0")
                    .globalLookUp(false);

            optionBuilder.lookUpVersion(portalPreference.getClientVersionOverride());
            ConfigUpdater.getInstance().setUpdated(false);

            // The account comes from the link's server, user and password and is marked read-only.
            AccountItem accountItem = new AccountItem.AccountItemBuilder()
                    .setServerUrl(loginParams.getServerAddress())
                    .setEmail(loginParams.getUser())
                    .setPassword(loginParams.getPassword())
                    .setReadOnly(true)
                    .build();

            LoginArgument loginArgument = new LoginArgument.Builder()
                    .account(accountItem)
                    .option(optionBuilder.build())
                    .build();
            loginPresenter.start(loginArgument);
        } else {
            log.warn("network is not available, abort login");
            saveCredentials(
                getString(R.string.oobe_login_diag_err_title),
                getString(R.string.oobe_login_diag_err_text)
            );
        }
        hadHandledLogin = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.trace("");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with stopObserving in onPause, so the controller is observed only between resume
        // and pause.
        loginPresenter.startObserving();
    }

    @Override
    public void onPause() {
        super.onPause();
        loginPresenter.stopObserving();
    }

    /**
     * Dismisses the dialog with this tag if present; a missing dialog, a wrong type or a fragment
     * manager error is ignored.
     */
    private void dismissDialog(String tag) {
        try {
            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(tag);
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Each tag gets the same listener it was given when first shown, because the restored dialog
     * instances do not carry this fragment's listeners.
     */
    private void restoreDialogs(Bundle saveState) {
        log.trace("");
        if (saveState == null) return;

        FragmentManager fm = getFragmentManager();

        DialogFragment fragment;
        // Failure dialog: both OK and cancel go to retryClickListener, as in saveCredentials.
        if ((fragment = (DialogFragment) fm.findFragmentByTag("portal_failed_dialog")) != null) {
            ((MessageDialogFragment)fragment).setPositiveListener(retryClickListener);
            ((MessageDialogFragment)fragment).setCancelListener(retryClickListener);
        }
        if ((fragment = (DialogFragment) fm.findFragmentByTag("ProxyAuthorizationDialogFragment")) != null) {
            ((ProxyAuthDialogFragment)fragment).setClickListener(relogClickListener);
        }

        if ((fragment= (DialogFragment) fm.findFragmentByTag("ProgressDialogFragment")) != null) {
            ((ProgressDialogFragment2)fragment).setNegativeListener(cancelClickListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("mHadHandleLogin", hadHandledLogin);
        }
    }

    // ------------------------------------------------
    // Login View callbacks
    // ------------------------------------------------
    @Override
    public String getUsername() {
        return getString(R.string.oobe_login_diag_err_title);
    }

    @Override
    public void verifyCertificate(FulongTask task, X509Certificate[] chain) {
        // Callbacks can arrive after the fragment is detached, when there is no activity to show a
        // dialog in.
        if (getActivity() == null) return;

        // Captures the task and chain so the dialog's accept button can complete the trust step
        // later.
        IgnoreCertCallback callback = () -> acceptCertificate(task, chain);

        try {
            // Check if there is already an exist dialog
            DialogFragment sslDialog = (DialogFragment) getFragmentManager().findFragmentByTag("DIALOG_SSL_CERT_TAG");
            // Only one certificate dialog is shown at a time; repeated callbacks while it is up
            // are dropped.
            if (sslDialog != null) {
                return;
            }

            SslCertAlertDialog.Builder builder = new SslCertAlertDialog.Builder()
                    .setCancelable(false).setTitleRes(R.string.ssl_certificate_warning_title)
                    .setCertificates(chain);
            // If the preference allows untrusted certificates, the user sees the details and can
            // accept (trust and retry) or reject (no action); otherwise only an OK button that
            // closes the activity is offered.
            if (portalPreference.isAllowIgnoreUntrustedCertificate()) {
                builder.setHideDetails(false)
                        .setNegativeRes(R.string.ssl_cert_reject)
                        .setPositiveRes(R.string.ssl_cert_accept);
                sslDialog = builder.build();
                ((SslCertAlertDialog) sslDialog).setPositiveListener(
                        (dialog, which) -> ignoreCertificate(callback, dialog, which)
                );
                ((SslCertAlertDialog) sslDialog).setNegativeListener(
                        PortalFragment::ignoreClick
                );
            } else {
                builder.setHideDetails(true).setPositiveRes(R.string.ok_button);
                sslDialog = builder.build();
                ((SslCertAlertDialog) sslDialog).setPositiveListener(
                        (dialog, which) -> dismissAndClose(dialog, which)
                );
            }
            // executePendingTransactions commits the show now, so a call right after finds the tag
            // and returns early instead of adding a second dialog.
            sslDialog.show(getFragmentManager(), "DIALOG_SSL_CERT_TAG");
            getFragmentManager().executePendingTransactions();
        } catch (Exception e) {
            log.error("showSSLCertDialog exception:\n", e);
        }
    }

    private static void ignoreClick(DialogInterface dialog, int which) {
    }

    private interface IgnoreCertCallback {
        void onIgnoreCert();
    }

    /**
     * Trusts the first certificate of the chain for the task's server URL, then turns off
     * certificate verification in preferences, resets the session and logs in again; the retry
     * happens even when the URL is null.
     */
    private void acceptCertificate(FulongTask task, X509Certificate[] chain) {
        URL url = task.getConfig().getServerUrl();
        if (url != null) {
            task.acceptCertificate(url.toString(), chain[0]);
        } else {
            log.error("Server Url NullPointerException");
        }
        portalPreference.setVerifyCert(false);
        sessionState.reset();
        startLogin();
    }

    private static void ignoreCertificate(
            IgnoreCertCallback callback,
            DialogInterface dialog,
            int which) {
        callback.onIgnoreCert();
    }

    /**
     * Used when untrusted certificates are not allowed: the only button closes the activity.
     */
    private void dismissAndClose(DialogInterface dialog, int which) {
        dialog.dismiss();
        exitActivity(getActivity());
    }

    @Override
    public void saveCredentials(String title, String error) {
        if (getActivity() == null) return;

        try {
            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("portal_failed_dialog");
            if (dialog != null) {
                ((MessageDialogFragment)dialog).setTitle(title);
                ((MessageDialogFragment)dialog).setMessage(error);
            } else {
                dialog = new MessageDialogFragment.Builder()
                        .title(title)
                        .message(error)
                        .cancelable(true)
                        .canceledOnTouchOutside(true)
                        .cancelListener(retryClickListener)
                        .positiveButton(getString(R.string.ok_button), retryClickListener)
                        .build();
                // Running the transaction now makes the new dialog findable by tag at once, so the
                // next failure updates it instead of adding another.
                dialog.show(getFragmentManager(), "portal_failed_dialog");
                getFragmentManager().executePendingTransactions();
            }
        } catch (Exception e) {
            log.error("showLoginFailedDialog exception:\n", e);
        }
    }

    @Override
    public void dismiss() {
        // Drops the progress dialog, releases ServerProbe and asks the host activity to open its
        // main screen.
        dismissDialog("ProgressDialogFragment");
        ServerProbe.release();
        refreshPortal();
    }

    @Override
    public void showEmailPrompt(String email) {
        log.trace("");
        // Shows the progress dialog unless one with its tag already exists; it cannot be dismissed
        // by back or outside touch, and its cancel button aborts the login and exits.
        if (getActivity() == null) return;

        try {
            FragmentManager fm = getFragmentManager();
            if (fm.findFragmentByTag("ProgressDialogFragment") != null) {
                log.trace("still show, go skip");
                return;
            }

            Bundle arguments = new Bundle();
            arguments.putString("message", getString(R.string.oobe_login_diag_title));
            arguments.putString("NegativeButton", getString(R.string.cancel_button));
            DialogFragment dialog = new ProgressDialogFragment2();
            ((ProgressDialogFragment2)(dialog)).setNegativeListener(cancelClickListener);
            dialog.setArguments(arguments);
            dialog.setCancelable(false);
            dialog.show(fm, "ProgressDialogFragment");
            fm.executePendingTransactions();
        } catch (Exception e) {
            log.error("showProgressDialog exception:\n", e);
        }
    }

    @Override
    public void showProgress() {
        try {
            FragmentManager fm = getFragmentManager();
            if (fm.findFragmentByTag("ProxyAuthorizationDialogFragment") != null) {
                log.warn("Fragment TAG:{} still in showing, skip", "ProxyAuthorizationDialogFragment");
                return;
            }
            ProxyAuthDialogFragment f = new ProxyAuthDialogFragment();
            f.setClickListener(relogClickListener);
            f.show(fm, "ProxyAuthorizationDialogFragment");
        } catch (Exception e) {
            log.error("Show ProxyDialog exception:\n", e);
        }
    }

    @Override
    public void hideProgress() {
        dismissDialog("ProgressDialogFragment");
    }

    @Override
    public void showState(SessionState state) {
    }

    @Override
    public void showFailure(SessionState state, int errorCode, String message, Integer extraCode) {
        // Only the uninitialised and stopped states are acted on: a pending valid link that has
        // not been handled starts the login, otherwise the progress dialog is closed; other states
        // are ignored.
        switch (state) {
            case ST_UNINIT:
            case ST_STOPPED:
                if (loginParams != null && loginParams.isValid() && !hadHandledLogin) {
                    startLogin();
                } else {
                    dismissDialog("ProgressDialogFragment");
                }
                break;
        }
    }

    @Override
    public void showMessage(String msg) {
    }

    @Override
    public void showToast(String msg) {
    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    // -------------------------------------------
    // Click Listener
    // -------------------------------------------
    private final DialogInterface.OnClickListener retryClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            loginPresenter.logout();
            exitActivity(getActivity());
        }
    };

    /**
     * Cancel on the progress dialog aborts the login in progress before closing.
     */
    private final DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            loginPresenter.cancelLogin();
            exitActivity(getActivity());
        }
    };

    /**
     * Retries with the stored link parameters.
     */
    private final DialogInterface.OnClickListener relogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {startLogin();}
    };

    /**
     * The cast requires the host to be a PortalCachattoActivity; a detached fragment does nothing.
     */
    private void refreshPortal() {
        if (getActivity() != null) {
            ((PortalCachattoActivity) getActivity()).openMain();
        }
    }

    /**
     * Passes false to CachattoExitActivity.startExitTask and then finishes the host; a null
     * activity, as after detaching, is skipped.
     */
    private void exitActivity(Activity activity) {
        if (activity != null) {
            CachattoExitActivity.startExitTask(activity, false);
            activity.finish();
        }
    }
}
