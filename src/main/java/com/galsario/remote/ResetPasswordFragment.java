/*
 * Shows a screen where the user enters an email address and asks for a password reset. A validator
 * on the email field sets emailValid and redraws the button and error text. A click on the button,
 * or Enter once the address is valid, builds a LoginOption and a read-only AccountItem into a
 * ResetPwArgument and passes it to the LoginStateHandler created in onCreate. That handler is
 * started in onResume and stopped in onPause, and it reports back through the ConnectionView
 * methods here: progress and proxy dialogs, failure messages, task state, and closeView, which
 * pops the back stack. Dialogs are looked up by tag, so a repeated call reuses or skips the one
 * already showing.
 */
package com.galsario.remote;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.task.FulongTask;
import com.galsario.remote.binding.ForgotPasswordBinding;
import com.galsario.remote.dialog.MessageDialogFragment;
import com.galsario.remote.dialog.ProgressDialogFragment2;
import com.galsario.remote.login3.LoginStateHandler;
import com.galsario.remote.login3.LoginTask;
import com.galsario.remote.login3.ResetPwArgument;
import com.galsario.remote.login3.LoginOption;
import com.galsario.remote.login3.SessionStateManager;
import com.galsario.remote.listener.ConnectionListener;
import com.galsario.remote.view2.ConnectionView;
import com.galsario.remote.preference.AppPreferences;
import com.galsario.remote.selection.InputValidator;
import com.galsario.remote.utils.EmailValidator;
import com.galsario.remote.utils.NetworkUtils;

import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPasswordFragment extends Fragment implements ConnectionView {

    private final Logger logger = LoggerFactory.getLogger("ST-Remote");
    //Views
    private ForgotPasswordBinding binding;

    /**
     * Written only by the validator: it is reset to false at the start of every validate() call
     * and set to true only when the trimmed text passes EmailValidator. The Enter-key handler and
     * updateState read it to decide whether the button may act.
     */
    private boolean emailValid = false;
    /**
     * Created in onCreate with this fragment as its view, so nothing may call it before onCreate
     * has run.
     */
    private ConnectionListener resetPresenter;

    /**
     * States the validator moves through. updateViews shows error text only for ERR_BAD_FORMAT and
     * treats every value other than ERR_OK as a disabled button with no error shown.
     */
    enum ValidationError {
        ERR_NONE,
        ERR_TOO_SHORT,
        ERR_BAD_FORMAT,
        ERR_OK
    }
    /*
     * Override Fragment Methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");

        // The application context is cast to RemoteApp to get the config for the shared
        // SessionStateManager, so getActivity() must be non-null here; a fragment is attached by
        // the time onCreate runs.
        SessionStateManager sessionMgr = SessionStateManager.getInstance(((RemoteApp) getActivity().getApplicationContext()).getAppConfig());
        resetPresenter = new LoginStateHandler(getContext(), sessionMgr, this);

        // A proxy dialog can already exist under its tag only when the fragment is recreated, so
        // its click listener is reattached only in that case.
        if (savedInstanceState != null) {
            restoreDialogListeners(savedInstanceState);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with resetPresenter.stop() in onPause().
        resetPresenter.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        resetPresenter.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.trace("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.trace("");
        // attachToRoot is false because the fragment manager adds the returned root view to the
        // container itself.
        binding = ForgotPasswordBinding.inflate(inflater, container, false);
        binding.progressBar.setVisibility(View.GONE);
        // The button starts disabled, and only the validator reaching ERR_OK enables it, so an
        // empty field can never be submitted.
        binding.forgotButton.setEnabled(false);
        binding.forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.trace("");
                // Clicks that arrive once getActivity() is null are logged and dropped, because the context
                // lookups below need it.
                if (null == getActivity()) {
                    logger.warn("Activity had detached");
                } else {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // HIDE_NOT_ALWAYS closes the keyboard unless the user opened it explicitly.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Connectivity is checked before any request is built. When offline, the
                    // failure dialog is shown instead and the presenter is never called.
                    if (NetworkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                        AppPreferences preference = new AppPreferences(getActivity());
                        LoginOption request = new LoginOption.LoginOptionBuilder()
                                .setGlobalLookup(false)
                                .setFqdn(preference.getFqdn())
                                .setVersion("3.4.8.0")
                                .build();
                        AccountItem account = new AccountItem.AccountItemBuilder()
                                .setEmail(binding.emailWrapper.getEditText().getText().toString().trim().toLowerCase())
                                .setReadOnly(true)
                                .build();
                        ResetPwArgument resetPwRequest = new ResetPwArgument.ResetPwBuilder()
                                .setAccount(account)
                                .setOption(request)
                                .build();
                        // Results do not come back from this call. The presenter reports them
                        // later through updateState, the progress and proxy dialog methods,
                        // showFailedDialog and closeView.
                        resetPresenter.login(resetPwRequest);
                    } else {
                        logger.warn("network is not available, abort reset password");
                        showFailedDialog(getString(R.string.oobe_reset_dialog_fail), getString(R.string.oobe_login_diag_err_text));
                    }
                }
            }
        });

        // The instance is not kept in any field; it is created for the checks it runs on the email
        // edit text.
        new InputValidator<String>(binding.emailWrapper.getEditText()) {
            // Starts at ERR_NONE, which updateViews draws as a disabled button with no error,
            // matching the initial button state set above.
            private ValidationError error = ValidationError.ERR_NONE;

            // Redraws only when the state changes, so typing more characters into an address that
            // is already valid does not rebuild the button background on every keystroke.
            private void setState(ValidationError s) {
                if (error != s) {
                    error = s;
                    updateViews();
                }
            }

            @Override
            protected boolean validate(String value) {
                // Cleared first so that every early return below leaves emailValid false.
                ResetPasswordFragment.this.emailValid = false;
                if (value == null) {
                    setState(ResetPasswordFragment.ValidationError.ERR_TOO_SHORT);
                    return false;
                }
                String trimmed = value.trim();
                // Whitespace-only input counts as too short: "   " trims to length 0, so the field
                // shows no format error.
                if (trimmed.length() == 0) {
                    setState(ResetPasswordFragment.ValidationError.ERR_TOO_SHORT);
                    return false;
                }
                // The format is checked on the trimmed text, so spaces around an address do not
                // produce ERR_BAD_FORMAT, and the click handler trims in the same way.
                if (!EmailValidator.isValid(trimmed)) {
                    setState(ResetPasswordFragment.ValidationError.ERR_BAD_FORMAT);
                    return false;
                }

                setState(ResetPasswordFragment.ValidationError.ERR_OK);
                ResetPasswordFragment.this.emailValid = true;
                return true;
            }

            // Left empty because the button and error text are driven from validate() through
            // setState.
            @Override
            protected void onValidChanged(boolean valid) {

            }


            private void updateViews() {
                logger.trace("err:{}", error);
                switch (error) {
                    case ERR_OK:
                        binding.emailWrapper.setError(null);
                        binding.emailWrapper.setErrorEnabled(false);
                        binding.forgotButton.setEnabled(true);
                        binding.forgotButton.setClickable(true);

                        // setBackground needs API 16 (JELLY_BEAN). Below that level only the
                        // enabled and clickable flags change, and the background keeps its layout
                        // value.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            binding.forgotButton.setBackground(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
                        }
                        break;
                    // Only a non-empty, badly formed address shows the error text.
                    case  ERR_BAD_FORMAT:
                        binding.emailWrapper.setError(getString(R.string.portal_forgot_email_error));
                        binding.forgotButton.setEnabled(false);
                        binding.forgotButton.setClickable(false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            binding.forgotButton.setBackground(new ColorDrawable(getResources().getColor(R.color.login_button_disable_background_color)));
                        }
                        break;
                    // Covers ERR_TOO_SHORT and ERR_NONE. An empty field disables the button and
                    // clears any earlier format error rather than flagging the blank text.
                    default:
                        binding.emailWrapper.setError(null);
                        binding.emailWrapper.setErrorEnabled(false);
                        binding.forgotButton.setEnabled(false);
                        binding.forgotButton.setClickable(false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            binding.forgotButton.setBackground(new ColorDrawable(getResources().getColor(R.color.login_button_disable_background_color)));
                        }
                        break;
                }
            }

        };
        binding.emailWrapper.getEditText().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Enter is consumed, and it is consumed even when the address
                // is invalid. Because it submits through performClick, it takes the same path as a
                // tap.
                if (keyCode == KeyEvent.KEYCODE_ENTER && KeyEvent.ACTION_UP == event.getAction()) {
                    if (emailValid) {
                        binding.forgotButton.performClick();
                    }
                    return true;
                }
                return false;
            }
        });

        // The cast requires the host to be LoginPortalActivity. Any failure is caught and logged
        // so the view is still returned.
        try {
            ((LoginPortalActivity) getActivity()).setBackPressListener(new LoginPortalActivity.BackPressListener() {
                @Override
                public void handleBack() {
                    // A back press pops the back stack, the same as closeView.
                    dismissFragment();
                }
            });
        } catch (Exception e) {
            logger.warn("setOnBackPressedListener exception:\n", e);
        }

        return binding.getRoot();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logger.trace("");
        // Removes the listener set in onCreateView(), so the activity no longer holds a callback that
        // dismisses this fragment.
        try {
            ((LoginPortalActivity) getActivity()).setBackPressListener(null);
        } catch (Exception e) {
            logger.warn("setOnBackPressedListener exception:\n", e);
        }
    }

    @Override
    public void showProgressDialog(String message) {
        if (null == getActivity()) {
            return;
        }
        try {
            FragmentManager fMgr = getFragmentManager();
            // An existing dialog under "ProgressDialogFragment" means one is already showing, so a
            // second call does nothing. dismissProgressDialog removes the dialog by the same tag.
            DialogFragment fragment = (DialogFragment) fMgr.findFragmentByTag("ProgressDialogFragment");
            if (null != fragment) {
                logger.trace("still show, go skip");
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("message", getString(R.string.reset_pwd_diag_title));

            fragment = new ProgressDialogFragment2();
            fragment.setArguments(bundle);
            // Not cancelable, so the user cannot close it; only dismissProgressDialog removes it.
            fragment.setCancelable(false);
            fragment.show(fMgr, "ProgressDialogFragment");

            // Commits the show at once, so an immediate second call finds the tag and skips
            // instead of adding a duplicate.
            fMgr.executePendingTransactions();
        } catch (Exception e) {
            logger.error("showProgressDialog exception:\n", e);
        }
    }

    @Override
    public void dismissProgressDialog() {
        dismissDialog("ProgressDialogFragment");
    }

    @Override
    public void closeView() {
        dismissFragment();
    }

    @Override
    public void showProxyDialog() {
        try {
            FragmentManager fMgr = getFragmentManager();
            // A single instance is kept by tag, as with the progress dialog.
            DialogFragment fragment = (DialogFragment) fMgr.findFragmentByTag("ProxyAuthorizationDialogFragment");
            if (null != fragment) {
                logger.warn("Fragment TAG:{} still in showing, skip", "ProxyAuthorizationDialogFragment");
                return;
            }
            fragment = new ProxyAuthDialogFragment();
            ((ProxyAuthDialogFragment) fragment).setClickListener(proxyDialogListener);
            fragment.show(fMgr, "ProxyAuthorizationDialogFragment");
        } catch (Exception e) {
            logger.error("Show ProxyDialog exception:\n", e);
        }
    }

    @Override
    public void onCertificateCheck(FulongTask task, X509Certificate[] cert) {
    }

    @Override
    public void updateState(LoginTask.TaskState state) {
        // While the address is invalid, no task state can enable the button. While the address is
        // valid, the button and email field are locked during ST_STARTING and ST_STOPPING and
        // unlocked in every other state.
        if (emailValid) {
            switch (state) {
                case ST_STARTING:
                case ST_STOPPING:
                    binding.forgotButton.setEnabled(false);
                    binding.forgotButton.setClickable(false);
                    binding.emailWrapper.setEnabled(false);
                    break;
                case ST_STARTED:
                    binding.forgotButton.setEnabled(true);
                    binding.forgotButton.setClickable(true);
                    binding.emailWrapper.setEnabled(true);
                    break;
                default:
                    binding.forgotButton.setEnabled(true);
                    binding.forgotButton.setClickable(true);
                    binding.emailWrapper.setEnabled(true);
                    break;
            }
        } else {
            binding.forgotButton.setEnabled(false);
            binding.forgotButton.setClickable(false);
        }
    }


    /**
     * Field initializers run at construction, so this listener already exists when onCreate
     * reaches restoreDialogListeners. The which argument is ignored, so every button that reports
     * here resends the reset through performClick with the current email.
     */
    private final DialogInterface.OnClickListener proxyDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            binding.forgotButton.performClick();
        }
    };

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }


    @Override
    public void showFailedDialog(String title, String message) {
        if (null == getActivity()) {
            return;
        }
        try {
            FragmentManager fMgr = getFragmentManager();
            MessageDialogFragment fragment = (MessageDialogFragment) fMgr.findFragmentByTag("forgot_pwd_failed_dialog");
            // When a failure dialog is already showing, its title and message are replaced instead
            // of stacking a second dialog. For example, two offline taps leave one dialog on
            // screen.
            if (null != fragment) {
                fragment.setTitle(title);
                fragment.setMessage(message);
                return;
            }

            MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
            fragment = builder.title(title)
                    .message(message)
                    .cancelable(true)
                    .linkify(true)
                    .build();

            fragment.show(getFragmentManager(), "forgot_pwd_failed_dialog");
            // Commits the show now so that the next call finds the tag and updates this dialog.
            getFragmentManager().executePendingTransactions();
        } catch (Exception e) {
            logger.error("showFailedDialog exception:\n", e);
        }
    }

    /**
     * Does nothing if no dialog has the tag. Exceptions from the fragment manager are logged at
     * trace level and not rethrown.
     */
    private void dismissDialog(String tag) {
        try {
            FragmentManager fMgr = getFragmentManager();
            DialogFragment fragment = (DialogFragment) fMgr.findFragmentByTag(tag);
            if (fragment != null) {
                fragment.dismiss();
            }
        } catch (Exception e) {
            logger.trace("dismissDialog exception:\n", e);
        }
    }

    private void dismissFragment() {
        try {
            // Pops the fragment manager's most recent back-stack entry; failures are logged, not
            // rethrown.
            getFragmentManager().popBackStack();
        } catch (Exception e) {
            logger.warn("dismissFrag exception:\n", e);
        }
    }

    /**
     * Re-attaches the click listener to a proxy dialog that was restored from saved state.
     *
     * @param savedInstanceState The saved state; nothing is done when it is null
     */
    private void restoreDialogListeners(Bundle savedInstanceState) {
        logger.trace("");
        if (null == savedInstanceState) {
            return;
        }
        /**
         * Restore ProxyDialog listener
         */
        ProxyAuthDialogFragment fragment = (ProxyAuthDialogFragment) getFragmentManager().findFragmentByTag("ProxyAuthorizationDialogFragment");
        if (null != fragment) {
            fragment.setClickListener(proxyDialogListener);
        }
    }
}
