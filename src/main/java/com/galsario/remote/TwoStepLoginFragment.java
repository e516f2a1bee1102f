/*
 * Second step of a sign-in: the user types a security code, can tick a trust-device box, and the
 * fragment resumes a login described by a LoginOption. The option comes from the arguments, along
 * with a hint string shown above the field, or after recreation from saved state. onClick writes
 * the trimmed code and trust flag into the option, passes it to the LoginController's resumeLogin,
 * and shows a progress dialog with a cancel button. The controller calls back through the
 * LoginView methods here to show or hide dialogs, error text and button state. dismiss() ends by
 * restarting the main activity through the host.
 */
package com.galsario.remote;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.task.FulongTask;
import com.galsario.remote.dialog.MessageDialogFragment;
import com.galsario.remote.dialog.ProgressDialogFragment2;
import com.galsario.remote.login2.LoginController;
import com.galsario.remote.login2.LoginController2;
import com.galsario.remote.login.session.SessionController;
import com.galsario.remote.login.callback.LoginView;
import com.galsario.remote.login2.LoginOption;
import com.galsario.remote.login2.RemoteSession;
import com.galsario.remote.preference.AppPreferences;
import com.galsario.remote.selection.InputValidator;
import com.galsario.remote.server.ServerProbe;
import com.galsario.remote.session.TrackingHub;
import com.galsario.remote.utils.NetworkUtils;

import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwoStepLoginFragment extends Fragment implements View.OnClickListener, LoginView {
    private final Logger logger = LoggerFactory.getLogger("ST-Main");

    /**
     * Shown in messageView only when it is non-empty; otherwise the layout's own text stays.
     */
    private String securityHint;
    /**
     * May be null when no arguments were given, and onClick then only tracks the tap. onClick
     * changes it in place, and onSaveInstanceState saves it.
     */
    private LoginOption loginRequest;
    private SessionController loginPresenter;

    /**
     * Created in onViewCreated before bindViews, which reads it to set the checkbox.
     */
    private AppPreferences preferences = null;

    /**
     * The four view fields are set in bindViews and cleared in onDestroyView.
     */
    private TextInputLayout securityCodeLayout;
    private Button loginButton;
    private TextView messageView;
    private CheckBox trustDeviceCheckBox;

    /**
     * Set only through the validator's onValidChanged. It gates onClick, the Enter key and
     * showState.
     */
    private boolean codeValid = false;


    /*
     * Override Fragment Methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both the hint and the request stay null.
        if (null != getArguments()) {
            securityHint = getArguments().getString("BUNDLE_SECURITY_HINT_TAG");
            loginRequest = (LoginOption)getArguments().getSerializable(LoginOption.class.getSimpleName());
        } else {
            securityHint = null;
            loginRequest = null;
        }
        // The application is cast to RemoteApp to get the LoginController2 that the presenter is
        // built on.
        LoginController2 sessionModule = ((RemoteApp) getActivity().getApplication()).getSettings();
        loginPresenter = new LoginController(getContext(), sessionModule, this);

        // The saved request wins over the argument because onSaveInstanceState() stores the copy already changed in
        // onClick.
        if (savedInstanceState != null) {
            restoreDialogListeners(savedInstanceState);
            // If the saved bundle has no entry under the class's simple name, getSerializable
            // returns null and the request from the arguments is replaced by null.
            loginRequest = (LoginOption)savedInstanceState.getSerializable(LoginOption.class.getSimpleName());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.trace("");
        // A back press pops the back stack. If the host is not LoginPortalActivity, the cast fails
        // and the stack trace is printed.
        try {
            ((LoginPortalActivity) getActivity()).setBackPressListener(new LoginPortalActivity.BackPressListener() {
                @Override
                public void handleBack() {
                    getFragmentManager().popBackStack();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inflater.inflate(R.layout.fragment_portal_2sv_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before bindViews, which reads preferences for the checkbox state.
        preferences = new AppPreferences(getActivity());
        bindViews(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logger.trace("");
        // Dropping the view references lets the destroyed view hierarchy be collected while the
        // fragment itself stays alive.
        messageView = null;
        securityCodeLayout = null;
        loginButton = null;
        trustDeviceCheckBox = null;
        try {
            ((LoginPortalActivity) getActivity()).setBackPressListener(null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

    }

    private void bindViews(View view) {
        securityCodeLayout = (TextInputLayout) view.findViewById(R.id.portal_2sv_login_security_code_edit_wrapper);
        loginButton = (Button) view.findViewById(R.id.portal_2sv_login_button);
        trustDeviceCheckBox = (CheckBox) view.findViewById(R.id.trust_device_cb);
        messageView = (TextView) view.findViewById(R.id.message_2sv);
        // The checkbox starts from the saved preference, and every toggle is written back at once,
        // so the choice persists even if the user never signs in.
        trustDeviceCheckBox.setChecked(preferences.isTrustDevice());
        trustDeviceCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setTrustDevice(isChecked);
            }
        });

        if (!TextUtils.isEmpty(securityHint)) {
            messageView.setText(securityHint);
        }

        loginButton.setOnClickListener(this);
        // Any code with at least one non-whitespace character is valid: " 12 " passes and "   "
        // does not. The code's format is not checked.
        new InputValidator<String>(securityCodeLayout.getEditText()) {
            @Override
            protected boolean validate(String value) {
                return value.trim().length()>0;
            }

            @Override
            protected void onValidChanged(boolean valid) {
                // Called only when validity flips, and the button is redrawn on each flip.
                codeValid = valid;
                updateLoginButton();
            }
        };


        securityCodeLayout.getEditText().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed on key-up even when the code is invalid; a valid code submits
                // through performClick, the same path as a tap.
                if (keyCode == KeyEvent.KEYCODE_ENTER && KeyEvent.ACTION_UP == event.getAction()) {
                    if (codeValid) {
                        loginButton.performClick();
                    }
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    public void onClick(View v) {
        if (null == getActivity()) {
            logger.warn("Activity had detached");
            return;
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hide the keyboard unconditionally.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        if (v.getId() == R.id.portal_2sv_login_button) {
            logger.trace("SIGIN/SIGOUT");
            // Tracked before the network check, so every tap on the login button is counted,
            // including offline taps and taps with an invalid code.
            TrackingHub.CasTrackingManager.getInstance().trackLogin();
            if (NetworkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                // A valid code and a non-null request are both required. Otherwise the tap does
                // nothing more and no message is shown.
                if (codeValid && loginRequest != null) {
                    loginRequest.setRememberPassword(true);
                    // The trimmed security code is stored in the request through setLoginAddress.
                    loginRequest.setLoginAddress(securityCodeLayout.getEditText().getText().toString().trim());
                    // The trust checkbox sets the request's skip-verification flag.
                    loginRequest.setSkipVerification(trustDeviceCheckBox.isChecked());
                    loginPresenter.resumeLogin(loginRequest);
                    // Here showEmailPrompt opens the progress dialog with a cancel button wired to
                    // cancelLogin.
                    showEmailPrompt(null);
                }

            } else {
                logger.warn("network is not available, abort login");
                // saveCredentials shows or updates the failure dialog with these texts.
                saveCredentials(getString(R.string.oobe_login_2sv_err_title), getString(R.string.oobe_login_diag_err_text));
            }
        }
    }

    /**
     * Used by the proxy dialog. Any click replays the login button through performClick, so the
     * current code and request are sent again.
     */
    private final DialogInterface.OnClickListener proxyListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            loginButton.performClick();
        }
    };

    /**
     * The progress dialog's negative button calls cancelLogin() on the presenter.
     */
    private final DialogInterface.OnClickListener progressListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            loginPresenter.cancelLogin();
        }
    };


    /**
     * Does nothing if no dialog has the tag, and any exception is swallowed silently.
     */
    private void dismissDialog(String tag) {
        try {
            FragmentManager fMgr = getFragmentManager();
            DialogFragment prev = (DialogFragment)fMgr.findFragmentByTag(tag);
            if (prev != null) {
                prev.dismiss();
            }
        } catch (Exception ignore) { }
    }

    /**
     * Re-attaches the click listeners to proxy and progress dialogs that were restored from saved state.
     *
     * @param savedInstanceState The saved state; nothing is done when it is null
     */
    private void restoreDialogListeners(Bundle savedInstanceState) {
        logger.trace("");
        if (null == savedInstanceState) {
            return;
        }
        // Restore listener for proxy dialog
        FragmentManager fMgr = getFragmentManager();
        DialogFragment proxyDialog = (DialogFragment)fMgr.findFragmentByTag("ProxyAuthorizationDialogFragment");
        if (null != proxyDialog) {
            ((ProxyAuthDialogFragment)proxyDialog).setClickListener(proxyListener);
        }

        // Restore listener for Progress dialog
        DialogFragment progressDialog = (DialogFragment)fMgr.findFragmentByTag("ProgressDialogFragment");
        // The progress dialog carries a cancel button, so its listener must be restored too, or
        // cancelling after recreation would not reach the presenter.
        if (null != progressDialog) {
            ((ProgressDialogFragment2)progressDialog).setNegativeListener(progressListener);
        }

    }

    /**
     * The presenter is stopped in onStart() and paused in onStop(); in this class it is started only from
     * onClick.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Paired with stopObserving in onStop.
        loginPresenter.startObserving();
    }

    @Override
    public void onStop() {
        super.onStop();
        loginPresenter.stopObserving();
    }



    /**
     * Enabling clears any error text. Disabling leaves error text set by showMessage in place.
     */
    public void updateLoginButton() {
        if (codeValid) {
            securityCodeLayout.setError(null);
            securityCodeLayout.setErrorEnabled(false);
            loginButton.setEnabled(true);
            loginButton.setClickable(true);

            // setBackground needs API 16 (JELLY_BEAN); below that only the enabled and clickable
            // flags change.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                loginButton.setBackground(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
            }
        } else {
            loginButton.setEnabled(false);
            loginButton.setClickable(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                loginButton.setBackground(new ColorDrawable(getResources().getColor(R.color.login_button_disable_background_color)));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the request, including the code and trust flag set in onClick, so that onCreate() can
        // restore it.
        if (outState != null) {
            // Stores null when no request was ever given, which onCreate then restores as null.
            outState.putSerializable(LoginOption.class.getSimpleName(), loginRequest);
        }
    }

    @Override
    public void verifyCertificate(FulongTask task, X509Certificate[] cert) {

    }

    @Override
    public String getUsername() {
        return getString(R.string.oobe_login_2sv_err_title);
    }

    @Override
    public void showMessage(String message) {
        // A null or empty message is ignored, so it never clears an error already shown.
        if (!TextUtils.isEmpty(message)) {
            securityCodeLayout.setError(message);
        }

    }

    @Override
    public void saveCredentials(String title, String message) {
        if (null == getActivity()) {
            return;
        }
        try {
            FragmentManager fMgr = getFragmentManager();
            MessageDialogFragment fragment = (MessageDialogFragment) fMgr.findFragmentByTag("2sv_failed_dialog");
            // When a failure dialog is already showing, its title and message are updated instead
            // of opening a second one.
            if (null != fragment) {
                fragment.setTitle(title);
                fragment.setMessage(message);
                return;
            }

            MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
            fragment = builder.title(title)
                    .message(message)
                    .linkify(true)
                    .cancelable(true)
                    .build();
            fragment.show(getFragmentManager(), "2sv_failed_dialog");
            // Commits the show at once so that a quick repeat call finds the tag.
            getFragmentManager().executePendingTransactions();
        } catch (Exception e) {
            logger.error("showLoginFailedDialog exception:\n", e);
        }
    }

    @Override
    public void showFailure(RemoteSession.SessionState state, int resultCode, String message, Integer objectId) {

    }

    @Override
    public void dismiss() {
        // Closes the progress dialog and releases ServerProbe before restarting the main activity.
        // This cast is not wrapped in try/catch, so the host must be an attached
        // LoginPortalActivity.
        dismissDialog("ProgressDialogFragment");
        ServerProbe.release();
        ((LoginPortalActivity) getActivity()).restartMainActivity();
    }


    @Override
    public void showEmailPrompt(String inputEmail) {
        if (null == getActivity()) {
            return;
        }
        try {
            FragmentManager fMgr = getFragmentManager();
            // Shows the progress dialog once: if one already exists under the tag, the call is
            // skipped.
            DialogFragment fragment = (DialogFragment) fMgr.findFragmentByTag("ProgressDialogFragment");
            if (null != fragment) {
                logger.trace("still show, go skip");
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("message", getString(R.string.oobe_login_diag_title));
            // The "NegativeButton" entry gives the dialog a cancel button labelled from
            // cancel_button, and progressListener handles its click.
            bundle.putString("NegativeButton", getString(R.string.cancel_button));

            fragment = new ProgressDialogFragment2();
            ((ProgressDialogFragment2) fragment).setNegativeListener(progressListener);
            fragment.setArguments(bundle);
            fragment.setCancelable(false);
            fragment.show(fMgr, "ProgressDialogFragment");

            // Commits the show now so that a second call in the same pass sees the tag.
            fMgr.executePendingTransactions();
        } catch (Exception e) {
            logger.error("showProgressDialog exception:\n", e);
        }
    }

    @Override
    public void showProgress() {
        try {
            FragmentManager fMgr = getFragmentManager();
            // Opens the proxy authorization dialog, and only one instance exists by tag.
            DialogFragment fragment = (DialogFragment)fMgr.findFragmentByTag("ProxyAuthorizationDialogFragment");
            if (null != fragment) {
                logger.warn("Fragment TAG:{} still in showing, skip", "ProxyAuthorizationDialogFragment");
                return;
            }
            fragment = new ProxyAuthDialogFragment();
            ((ProxyAuthDialogFragment) fragment).setClickListener(proxyListener);
            fragment.show(fMgr, "ProxyAuthorizationDialogFragment");
        } catch (Exception e) {
            logger.error("Show ProxyDialog exception:\n", e);
        }
    }

    @Override
    public void hideProgress() {
        logger.trace("");
        // Closes the progress dialog by the same tag that showEmailPrompt uses.
        dismissDialog("ProgressDialogFragment");
    }

    @Override
    public void showState(RemoteSession.SessionState state) {
        logger.trace("state:{}", state);
        // An invalid code keeps the button disabled in every state. With a valid code, the button
        // is enabled in every state other than ST_LOGGING, ST_STOPPING and ST_LOGGED.
        if (codeValid) {
            switch (state) {
                case ST_LOGGING:
                case ST_STOPPING:
                    loginButton.setEnabled(false);
                    loginButton.setClickable(false);
                    break;
                case ST_LOGGED:
                    // A completed login also leaves the button disabled, so the code cannot be
                    // sent a second time.
                    loginButton.setEnabled(false);
                    loginButton.setClickable(false);
                    break;
                default:
                    loginButton.setEnabled(true);
                    loginButton.setClickable(true);
                    break;
            }
        } else {
            loginButton.setEnabled(false);
            loginButton.setClickable(false);
        }
    }

    @Override
    public void showToast(String message) {

    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }
}
