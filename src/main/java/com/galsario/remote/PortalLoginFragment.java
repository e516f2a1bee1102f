/*
 * Drives a sign-in form with gateway, email and password fields, a stay-logged-in box and a
 * drop-down of saved accounts. It also serves as the LoginView that a LoginController calls back
 * while a session runs. onCreate builds the controller and reads the launching intent, and
 * onViewCreated binds the widgets and wraps them in a LoginForm. The sign-in click packs the form
 * into a LoginArgument for loginPresenter.start, and the callbacks below answer by opening dialogs
 * keyed by fragment tag or swapping fragments into R.id.portal_content. Three filled flags, kept
 * by input validators, gate the button and every automatic click, and session observation runs
 * only between onResume and onPause.
 */
package com.galsario.remote;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.tracking.ConfigUpdater;
import com.galsario.fulong.util.UrlUtils;
import com.galsario.remote.adapter.AccountSwitchAdapter;
import com.galsario.remote.bean.AccountInfo;
import com.galsario.remote.dialog.MessageDialogFragment;
import com.galsario.remote.dialog.ProgressDialogFragment2;
import com.galsario.remote.dialog.SslCertAlertDialog;
import com.galsario.remote.flavor.DefaultUriChain;
import com.galsario.remote.flavor.UriHandlerChain;
import com.galsario.remote.login.LoginForm;
import com.galsario.remote.link.LinkTarget;
import com.galsario.remote.login2.AccountStore2;
import com.galsario.remote.login2.LoginArgument;
import com.galsario.remote.login2.LoginController;
import com.galsario.remote.login2.LoginController2;
import com.galsario.remote.login2.LoginOption;
import com.galsario.remote.login2.RemoteSession;
import com.galsario.remote.login.session.SessionController;
import com.galsario.remote.login.callback.LoginView;
import com.galsario.remote.preference.AppPreferences;
import com.galsario.remote.selection.InputValidator;
import com.galsario.remote.server.ServerProbe;
import com.galsario.remote.session.TrackingHub;
import com.galsario.remote.sso2.SsoWebViewFragment;
import com.galsario.remote.utils.ActivityHelper;
import com.galsario.remote.utils.NetworkUtils;
import com.galsario.remote.utils.ServerQueryHelper;
import com.galsario.remote.widget.AccountSwipeCallback;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.slf4j.LoggerFactory;

public class PortalLoginFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener, LoginView {

    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger("ST-Remote");
    private Button loginButton;
    private TextView trialView;
    private TextView loginModeView;
    private View passwordWrapper;
    private TextInputLayout gatewayWrapper;
    private TextView forgotPasswordView;
    private EditText emailText;
    private EditText gatewayText;
    private EditText passwordText;
    private PopupWindow accountSwitchWindow;
    private CheckBox stayLoginCheck;
    /**
     * Supplies the saved accounts for a given login mode, both to the drop-down and to the
     * observer's refresh.
     */
    private ActivityHelper accountManager;
    private AccountSwitchAdapter accountAdapter;
    private SessionManager appState;
    private AppPreferences preferences = null;
    /**
     * Starts true. Saved state and the AUTO_SIGNIN extra can change it in onCreate, and
     * showFailure reads it to decide whether a stopped session is retried through tryAutoLogin.
     */
    private boolean autoLoginNeeded = true;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment; onPause clears all
     * of its pending posts.
     */
    private Handler uiHandler = new Handler();
    /**
     * The three filled flags are written only by the input validators set up in bindViews and
     * record whether each field holds non-blank text.
     */
    private boolean gatewayFilled = false;
    private boolean passwordFilled = false;
    private boolean emailFilled = false;
    /**
     * Static, so one value is shared by every instance of this fragment. onCreate resets it to
     * false before reading the EMPTY_EMAIL_TEXT extra, and onViewCreated hands it to the form.
     */
    private static boolean emptyEmailText = false;
    /**
     * Set only when tryAutoLogin clicks the button. The sign-in click turns it into the autoLogin
     * option only while the form matches what is stored.
     */
    private boolean autoLoginTriggered = false;
    /** link parsed from the launching intent */
    private LinkTarget launchLink;

    /**
     * Created in onViewCreated from the bound fields and cleared in onDestroyView, so it exists
     * only while the view does.
     */
    private LoginForm loginController;
    /**
     * Created in onCreate and kept across view recreation; its session is handed to the form and
     * read by several callbacks.
     */
    private SessionController loginPresenter;

    /**
     * Keeps the open drop-down in step with the adapter. It is registered in onResume and removed
     * in onPause.
     */
    private RecyclerView.AdapterDataObserver accountObserver = new RecyclerView.AdapterDataObserver() {
        private Runnable refreshTask =new Runnable() {
            @Override
            public void run() {
                // Re-reads the accounts for the current login mode and shows either the
                // no-accounts hint or the list, then asks the popup to relayout. With zero
                // accounts the hint is visible and the list is gone; with one or more it is the
                // other way round.
                ArrayList<AccountInfo> accounts=
                        (ArrayList<AccountInfo>) accountManager.getAccounts(preferences.getLoginMode());
                TextView txtNoAccounts=(TextView) accountSwitchWindow.getContentView().findViewById(R.id.no_accounts_view);
                RecyclerView recyclerView=(RecyclerView) accountSwitchWindow.getContentView().findViewById(R.id.account_switch_recycler_view);
                txtNoAccounts.setVisibility(accounts.size()==0?View.VISIBLE:View.GONE);
                recyclerView.setVisibility(accounts.size()==0?View.GONE:View.VISIBLE);
                accountSwitchWindow.update();
            }
        };

        @Override
        public void onChanged() {
            // Posted instead of run inline, so the refresh happens on a later pass of the looper,
            // after the adapter notification has returned.
            uiHandler.post(refreshTask);
            super.onChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        {
            LOG.trace("getActivity:{}", getActivity());
            // The application object must be a RemoteApp; the session manager, settings and client
            // manager are all fetched by casting it.
            appState = ((RemoteApp) getActivity().getApplication()).getSessionManager();
            accountManager =
                    new ActivityHelper(getActivity());
            preferences = new AppPreferences(getActivity());
            accountAdapter = new AccountSwitchAdapter(getActivity());

            LoginController2 loginManager = ((RemoteApp) getActivity().getApplication()).getSettings();
            // This fragment is passed as the LoginView, so every controller callback lands on the
            // methods further down.
            loginPresenter = new LoginController(
                    getContext(),
                    loginManager,
                    this);
        }

        // Saved state is applied first. The AUTO_SIGNIN extra is read next with the current value
        // as its default, so the extra wins when present.
        if (savedInstanceState != null) {
            setAutoLoginNeeded(savedInstanceState.getBoolean("bNeedAutoLogin"));
            // Dialogs restored after recreation are new instances, so their click listeners are
            // set on them again here, before any view exists.
            restoreDialogListeners(savedInstanceState);
        }
        emptyEmailText = false;
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {

            LOG.trace("FORCE NOT SIGN IN");
            setAutoLoginNeeded(bundle.getBoolean("AUTO_SIGNIN", autoLoginNeeded));
            emptyEmailText = bundle.getBoolean("EMPTY_EMAIL_TEXT", false);
        }

        LOG.trace("getIntent bNeedAutoLogin:{}", autoLoginNeeded);
        // Runs before onViewCreated, so launchLink is already known when the form picks its mode.
        handleIntent(getActivity().getIntent());
    }

    private void setAutoLoginNeeded(boolean needed) {
        // Logs only on a real change; repeated calls with the same value change nothing.
        if (autoLoginNeeded != needed) {
            autoLoginNeeded = needed;
            LOG.trace("bNeedAutoLogin --> {}", needed);
        }
    }

    private boolean isGatewayFilled() {
        return gatewayFilled;
    }

    private boolean isPasswordFilled() {
        // In login mode 1 the password always counts as filled, whatever the field holds.
        return (passwordFilled || (preferences.getLoginMode() == 1));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The popup's width was taken from the email field when it was shown. After a
        // configuration change it is closed rather than left at a stale size and position.
        if (accountSwitchWindow != null && accountSwitchWindow.isShowing()) {
            accountSwitchWindow.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.trace("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOG.trace("");
        return inflater.inflate(R.layout.fragment_portal_login, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LOG.trace("");
        // Drops the view references, since the fragment can outlive its view on the back stack.
        // loginController goes too, because it wraps those fields.
        loginController = null;
        stayLoginCheck = null;
        emailText=null;
        gatewayText=null;
        passwordText=null;
        forgotPasswordView=null;
        trialView=null;
        loginButton=null;
    }

    @Override
    public void onResume() {
        LOG.trace("");
        super.onResume();
        // Paired with onPause, so the controller's observation and the adapter observer are active
        // only while resumed. RecyclerView throws on registering the same observer twice, so this
        // pairing must stay balanced.
        loginPresenter.startObserving();
        accountAdapter.registerAdapterDataObserver(accountObserver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LOG.trace("");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LOG.trace("");
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
        LOG.trace("");
    }

    @Override
    public void onPause() {
        LOG.trace("");
        super.onPause();
        // Removes every pending post, including a queued account refresh that would otherwise
        // touch the popup after the pause.
        uiHandler.removeCallbacksAndMessages(null);
        RecyclerView.AdapterDataObserver observer = this.accountObserver;
        if (observer != null) {
            // Failures of the adapter call are logged and swallowed so that
            // loginPresenter.stopObserving() is still reached.
            try {
                accountAdapter.unregisterAdapterDataObserver(observer);
            } catch (Exception e) {
                LOG.error("unregisterAdapterDataObserver is failed", e);
            }
        }
        loginPresenter.stopObserving();
    }

    public void updateLoginButton() {
        // The button is enabled only when all three checks pass. For example, with email and
        // gateway filled but the password blank, mode 0 disables the button and mode 1 enables it.
        if (isPasswordFilled() &&
                emailFilled &&
                isGatewayFilled()) {
            loginButton.setEnabled(true);
            loginButton.setClickable(true);
            // setBackground needs API 16, so older devices keep the layout's background.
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

    private void tryAutoLogin() {
        // The flag is cleared first, so a later ST_STOPPED report reaches the dismiss branch of
        // showFailure instead of calling this again. It also means the checkbox, together with the
        // three filled checks, decides the condition below.
        setAutoLoginNeeded(false);

        boolean isChecked = stayLoginCheck.isChecked();
        if ((isChecked || autoLoginNeeded) && emailFilled
                && isPasswordFilled() && isGatewayFilled()) {
            // Marks the click as automatic so onClick can build the autoLogin option.
            autoLoginTriggered = true;
            loginButton.performClick();
        } else
            LOG.trace("skip autoLogin, isChecked:{}, bNeedAutoLogin:{}, bMailNameIsOk:{}, bMailPwdIsOk:{}",
                    isChecked, autoLoginNeeded, emailFilled, isPasswordFilled());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LOG.trace("");

        // bindViews also constructs the login form; the checkbox listener is attached only after
        // it.
        bindViews(view);

        stayLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                preferences.setRememberMe(b);
            }
        });
    }

    private boolean handleIntent(Intent intent) {
        LOG.trace("intent:{}", intent);

        // Only view actions are resolved. A null intent, a null action or any other action leaves
        // launchLink as it was.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (UriHandlerChain.isViewAction(action)) {
                launchLink = new DefaultUriChain()
                        .setUri(intent.getData())
                        .resolve();
            } else {
                LOG.warn("PortalFrag handleIntent invalid intent action:{}", action);
            }
        }

        // launchLink is set only here, so the result and the field agree.
        boolean ret = launchLink != null;
        LOG.trace("is Uri Launch ret:{}, linkUri:{}", ret, launchLink);
        return ret;
    }

    private void bindViews(View view) {
        forgotPasswordView = (TextView) view.findViewById(R.id.portal_login_forgot_password);
        emailText = (EditText) view.findViewById(R.id.portal_email_text);
        gatewayText = (EditText) view.findViewById(R.id.portal_gateway_text);
        gatewayWrapper = (TextInputLayout) view.findViewById(R.id.portal_login_gateway_edit_wrapper);
        passwordText = (EditText) view.findViewById(R.id.portal_password_text);
        loginButton = (Button) view.findViewById(R.id.portal_login_button);
        stayLoginCheck = (CheckBox) view.findViewById(R.id.portal_login_stay_login);

        loginButton.setOnClickListener(this);
        // The underline bit is OR-ed into the existing paint flags, so the other flags stay set.
        forgotPasswordView.setPaintFlags(forgotPasswordView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPasswordView.setOnClickListener(this);

        trialView = (TextView) view.findViewById(R.id.portal_login_trial);
        trialView.setPaintFlags(trialView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        trialView.setOnClickListener(this);
        passwordWrapper = view.findViewById(R.id.portal_login_password_edit_wrapper);

        loginModeView = (TextView)view.findViewById(R.id.login_mode);
        loginModeView.setPaintFlags(forgotPasswordView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        loginModeView.setOnClickListener(this);

        gatewayWrapper.setVisibility(View.VISIBLE);

        trialView.setVisibility(View.GONE);

        // Tapping the drawable at the right end of the email field opens the account list
        emailText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Compound drawables come in left, top, right, bottom order, so index 2 is the
                    // right one. With a width of 600, right padding of 20 and a 48 px drawable, a
                    // release at any x above 532 opens the list. The field needs a right drawable,
                    // since its width is read unconditionally.
                    if (motionEvent.getX() > (view.getMeasuredWidth() - view.getPaddingRight() - emailText.getCompoundDrawables()[2].getIntrinsicWidth())) {
                        showAccountDropdown();
                        // Consuming the event keeps the field from also handling the tap.
                        return true;
                    }
                }
                return false;
            }
        });

        emailText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

                // Acts on key release only; the press returns false and flows on to the field.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (KeyEvent.ACTION_UP == keyEvent.getAction()) {

                        // With everything filled, Enter signs in; otherwise focus moves to the
                        // first missing field, gateway before password. If only the email is
                        // empty, focus stays put but the key is still consumed.
                        if (isPasswordFilled() &&
                                emailFilled &&
                                isGatewayFilled()) {
                            loginButton.performClick();
                        } else if (!isGatewayFilled()) {
                            gatewayText.requestFocus();
                        } else if (!isPasswordFilled()) {
                            passwordText.requestFocus();
                        }
                        return true;
                    }
                }

                return false;
            }
        });

        passwordText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (KeyEvent.ACTION_UP == keyEvent.getAction()) {

                        // Same rule as the email field, with email as the fallback focus target
                        // instead of password.
                        if (isPasswordFilled() &&
                                emailFilled &&
                                isGatewayFilled()) {
                            loginButton.performClick();
                        } else if (!isGatewayFilled()) {
                            gatewayText.requestFocus();
                        } else if (!emailFilled) {
                            emailText.requestFocus();
                        }
                        return true;
                    }
                }

                return false;
            }
        });

        // Each of the three validators treats text of only spaces as empty. Its onValidChanged
        // stores the result in the matching flag and recomputes the button state.
        new InputValidator<String>(emailText) {
            @Override
            protected boolean validate(String data) {
                return data.trim().length() > 0;
            }

            @Override
            protected void onValidChanged(boolean valid) {
                emailFilled = valid;

                updateLoginButton();
            }
        };

        new InputValidator<String>(passwordText) {
            @Override
            protected boolean validate(String data) {
                return data.trim().length() > 0;
            }

            @Override
            protected void onValidChanged(boolean valid) {
                passwordFilled = valid;

                updateLoginButton();
            }
        };

        new InputValidator<String>(gatewayText) {
            @Override
            protected boolean validate(String data) {
                return data.trim().length() > 0;
            }

            @Override
            protected void onValidChanged(boolean valid) {
                gatewayFilled = valid;

                updateLoginButton();
            }
        };

        // Built once per view with focusable set to true. Together with outside touch and a
        // background drawable, a tap outside the popup closes it.
        View content = LayoutInflater.from(getContext()).inflate(R.layout.account_switch_window_layout, null, false);
        accountSwitchWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        accountSwitchWindow.setOutsideTouchable(true);
        accountSwitchWindow.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.popup_window)
        );

        RecyclerView recycler = (RecyclerView) content.findViewById(R.id.account_switch_recycler_view);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setAdapter(accountAdapter);
        // Swipes on rows go to AccountSwipeCallback, which works on the same adapter.
        new ItemTouchHelper(new AccountSwipeCallback(getActivity(), accountAdapter)).attachToRecyclerView(recycler);
        recycler.addOnItemTouchListener(new RecyclerItemTouchListener(getContext(), recycler, new RecyclerItemTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                LOG.trace("position:{}", position);
                accountSwitchWindow.dismiss();

                // Each row's view tag must hold its AccountInfo. The tapped account fills all
                // three fields, overwriting what was typed.
                AccountInfo entity = (AccountInfo) view.getTag();
                emailText.setText(entity.getEmail());
                passwordText.setText(entity.getPassword());
                gatewayText.setText(entity.getGateway());

                // The filled flags are read right after setText; when all three pass, the chosen
                // account signs in at once.
                if (emailFilled && isPasswordFilled() && isGatewayFilled()) {
                    loginButton.performClick();
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                LOG.trace("view:{} position:{}", view, position);
            }
        }));


        AccountStore2 accountStore = ((RemoteApp) getActivity().getApplication()).getClientManager();
        // The form wraps the live fields, the account store, the preferences and the presenter's
        // session; its handler later saves accounts from it and reads them back.
        this.loginController = new LoginForm(
                gatewayText,
                emailText,
                passwordText,
                stayLoginCheck,
                accountStore,
                preferences,
                this.loginPresenter.getSession());
        // A link from the launching intent selects the URILaunch mode; otherwise the form uses
        // Standard.
        if (launchLink != null) {
            loginController.update(LoginForm.LoginMode.URILaunch, launchLink, emptyEmailText);
        } else {
            loginController.update(LoginForm.LoginMode.Standard, null, emptyEmailText);
        }
        hideLoginModeView();
    }

    private void hideLoginModeView() {
        loginModeView.setVisibility(View.GONE);
    }

    private void showAccountDropdown() {
        // Rebuilds each account through the builder, so the adapter receives new objects carrying
        // only gateway, id, email, password and type. They are then sorted before being handed
        // over.
        ArrayList<AccountInfo> accounts =
                (ArrayList<AccountInfo>)accountManager.getAccounts(preferences.getLoginMode());
        ArrayList<AccountInfo> safeAccounts
                = new ArrayList<>(accounts.size());
        for(AccountInfo account:accounts) {
            safeAccounts.add(new AccountInfo.Builder()
                    .setGateway(account.getGateway())
                    .setId(account.getId())
                    .setEmail(account.getEmail())
                    .setPassword(account.getPassword())
                    .setType(account.getType())
                    .build());
        }


        ServerQueryHelper.Builder builder = new ServerQueryHelper.Builder();
        ArrayList<AccountInfo> accountArrayList = (ArrayList<AccountInfo>) builder.sort(safeAccounts);
        accountAdapter.setAccounts(accountArrayList);

        //No Account hint View
        TextView txtNoAccounts = (TextView) accountSwitchWindow.getContentView().findViewById(R.id.no_accounts_view);
        // The hint follows the source list, whose size equals that of the sorted copy.
        if (accounts.size() == 0) {
            txtNoAccounts.setVisibility(View.VISIBLE);
        } else {
            txtNoAccounts.setVisibility(View.GONE);
        }

        // Sizes the popup to the email field's current width and anchors it below the field.
        accountSwitchWindow.setWidth(emailText.getWidth());
        accountSwitchWindow.showAsDropDown(emailText);

        // Hides the keyboard so it does not cover the list.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
        }
    }

    private void notifyActivityLoggedIn() {
        // The host must be a LoginPortalActivity; a detached fragment skips the restart.
        if (getActivity() != null) {
            ((LoginPortalActivity) getActivity()).restartMainActivity();
        }
    }

    /**
     * Clears the password field when it gains focus.
     *
     * @param v
     * @param hasFocus
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the password field's id is handled; any other view falls through unchanged.
        switch (v.getId()) {
            case R.id.portal_password_text:
                if (hasFocus) {
                    ((EditText)v).setText("");
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // A click that arrives after detach has no activity for strings or system services, so it
        // is dropped.
        if (getActivity() == null) {
            LOG.warn("Activity had detached");
            return;
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        switch (v.getId()) {
            case R.id.portal_login_button: {
                LOG.trace("SIGIN/SIGOUT");

                TrackingHub.CasTrackingManager.getInstance().trackLogin();

                // With a session present, the gateway text, trimmed and lower-cased, must parse as
                // an HTTP URL. A null or malformed value shows the bad-address dialog and returns
                // before the network check.
                if (this.loginPresenter.getSession() != null) {
                    try {
                        String strGatewayText = gatewayText.getText().toString().trim().toLowerCase();
                        UrlUtils.toHttpUrl(strGatewayText);
                    } catch (NullPointerException | IllegalArgumentException e) {
                        saveCredentials(getString(R.string.oobe_login_diag_err_title),
                                getString(R.string.portal_bad_api_address));
                        LOG.error("gateway getapiaddress exception:\n", e);
                        return;
                    }
                }


                if (NetworkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {

                    // Compares the form with the stored account before reading the account out. If
                    // an automatic click finds a changed field, the autoLogin option becomes
                    // false.
                    boolean changed = loginController.getHandler().isChanged(loginController);
                    AccountItem account = loginController.getHandler().readAccount(loginController);
                    // The sso option follows the stay-logged-in box, fqdn and the default address
                    // come from preferences, and global lookup is off.
                    LoginOption.Builder optionBuilder = new LoginOption.Builder()
                            .autoLogin(autoLoginTriggered && !changed)
                            .globalLookUp(false)
                            .fqdn(preferences.getFqdn())
                            .lookUpVersion("3.4.8.0")
                            .sso(stayLoginCheck.isChecked());

                    optionBuilder.defaultAddress(preferences.getDefaultAddress());

                    // Config updates are switched off before the session starts.
                    ConfigUpdater.getInstance().setEnabled(false);

                    LoginArgument request = new LoginArgument.Builder()
                            .account(account)
                            .option(optionBuilder.build())
                            .build();
                    // From here the controller reports progress through the LoginView callbacks
                    // below.
                    loginPresenter.start(request);
                } else {
                    LOG.warn("network is not available, abort login");

                    // Without a network, only the error dialog opens and no session starts.
                    saveCredentials(
                            getString(R.string.oobe_login_diag_err_title),
                            getString(R.string.oobe_login_diag_err_text));
                }

            }
            break;
            case R.id.portal_login_forgot_password:
                LOG.trace("FORGOT PASSWORD");
                {
                    this.showForgotPassword();
                }
                break;
            case R.id.portal_login_trial:
                // NO_HISTORY keeps the opened page's activity out of history. If no app can handle
                // the link, the exception is printed and the click ends.
                Intent freeTrialIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(getResources().getString(R.string.free_trial_link_stb)));
                freeTrialIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                try {
                    startActivity(freeTrialIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.login_mode:
                int mode = preferences.getLoginMode();

                // Mode 0 becomes 1, while 1 or any other stored value becomes 0.
                mode = (mode == 0) ? 1 : 0;
                preferences.setLoginMode(mode);
                hideLoginModeView();

                break;
        }
    }

    private void dismissDialogByTag(String tag) {
        LOG.trace("tag:{}", tag);
        // Any failure in the lookup, the cast or the dismiss is swallowed; a missing tag does
        // nothing.
        try {
            DialogFragment frag = (DialogFragment) getFragmentManager().findFragmentByTag(tag);
            if (frag != null) {
                frag.dismiss();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private void restoreDialogListeners(Bundle savedInstanceState) {
        LOG.trace("");

        if (savedInstanceState == null)
            return;

        FragmentManager fm = getFragmentManager();
        // These tags must match the ones used when the proxy and progress dialogs are shown.
        DialogFragment dlgFragment
                = (DialogFragment) fm.findFragmentByTag("ProxyAuthorizationDialogFragment");
        if (dlgFragment != null) {
            ((ProxyAuthDialogFragment) dlgFragment).setClickListener(proxyAuthListener);
        }
        dlgFragment =
                (DialogFragment) fm.findFragmentByTag("ProgressDialogFragment");
        if (dlgFragment != null) {
            ((ProgressDialogFragment2) dlgFragment).setNegativeListener(progressCancelListener);
        }
    }

    private void showForgotPassword() {
        this.showResetPasswordDialog(
                getString(R.string.portal_forgot_title),
                getString(R.string.portal_forgot_content));
    }

    private void showResetPasswordDialog(String title, String msg) {
        if (getActivity() == null) {
            return;
        }

        FragmentManager fm = getFragmentManager();

        String TAG = "STEResetPasswordFragmentTag";

        DialogFragment dlgFrag =
                (DialogFragment) fm.findFragmentByTag(TAG);
        // An existing dialog under this tag means one is already showing, so a second tap does
        // nothing.
        if (dlgFrag != null) {
            return;
        }

        dlgFrag =
                new MessageDialogFragment.Builder()
                        .title(title)
                        .message(msg)
                        .positiveButton(getString(R.string.ok_button), resetPasswordListener)
                        .cancelable(true)
                        .build();
        try {
            dlgFrag.show(fm, TAG);
            // Running the pending transaction at once makes the dialog findable by tag right away,
            // so the duplicate check also works for rapid taps.
            fm.executePendingTransactions();
        } catch (Exception e) {
            LOG.error("showSTEResetPasswordDialog exception:\n", e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // Read back in onCreate under the same key.
            outState.putBoolean("bNeedAutoLogin", autoLoginNeeded);
        }

        super.onSaveInstanceState(outState);
    }

    private final DialogInterface.OnClickListener proxyAuthListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any button on the proxy dialog runs the sign-in click again.
            loginButton.performClick();
        }
    };

    /**
     * OK on the forgot-password dialog opens the reset screen over the form; it closes itself. The
     * reset goes to the gateway typed in the form, checked as the sign-in button checks it.
     */
    private final DialogInterface.OnClickListener resetPasswordListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                // The server URL on the settings context must be set before the reset screen
                // opens. A bad address shows the error dialog and keeps the form.
                URL gateway = UrlUtils.toHttpUrl(gatewayText.getText().toString().trim().toLowerCase());
                ((RemoteApp) getActivity().getApplication()).getSettings().getFulongContext().setServerUrl(gateway);
            } catch (NullPointerException | IllegalArgumentException e) {
                saveCredentials(getString(R.string.oobe_login_diag_err_title), getString(R.string.portal_bad_api_address));
                return;
            }
            // Added to the back stack so Back returns to the form.
            getFragmentManager().beginTransaction()
                    .replace(R.id.portal_content, new ResetPasswordFragment(), "ResetPasswordFragment")
                    .addToBackStack(null)
                    .commit();
        }
    };

    private final DialogInterface.OnClickListener progressCancelListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Cancelling the progress dialog ends auto-login for this fragment and stops observing
            // the session.
            PortalLoginFragment.this.setAutoLoginNeeded(false);
            loginPresenter.stopObserving();
        }
    };

    @Override
    public String getUsername() {
        // Returns the error-dialog title string; no field is read.
        return getString(R.string.oobe_login_diag_err_title);
    }

    @Override
    public void showMessage(String hint) {
        LOG.trace("");
        // The form is saved before the activity check, so it is saved even when the fragment is
        // detached.
        loginController.getHandler().save(loginController);

        if (getActivity() == null) {
            return;
        }

        Bundle data = new Bundle();
        data.putString("BUNDLE_SECURITY_HINT_TAG", hint);
        // The session must be non-null; its login option travels to the next fragment as a
        // Serializable under the option class's simple name.
        data.putSerializable(LoginOption.class.getSimpleName(),
                this.loginPresenter.getSession().getLoginArgument().getOption());
        FragmentTransaction ft = this.getFragmentManager().beginTransaction();

        if (ft != null) {
            Fragment prev = new TwoStepLoginFragment();

            ft.replace(R.id.portal_content, prev, "Login2SVFragment");

            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            prev.setArguments(data);
            // Added to the back stack so Back returns to the form; a failed commit is only logged.
            ft.addToBackStack(null);

            try {
                ft.commit();
            } catch (Exception e) {
                LOG.error("showLogin2SVFrag exception:\n", e);
            }
        } else {
            LOG.error("showLogin2SVFrag null FragmentTransaction");
        }
    }

    @Override
    public void showToast(String stringUrl) {
        LOG.trace("");

        if (getActivity() == null) {
            return;
        }
        // The progress dialog closes before the web view opens.
        hideProgress();

        Bundle bundle = new Bundle();
        bundle.putString("URL", stringUrl);
        // The session must hold an account; its email is passed along with the URL.
        bundle.putString("ACCOUNT",
                this.loginPresenter.getSession().getAccount().email);

        FragmentTransaction ft = this.getFragmentManager().beginTransaction();

        if (ft != null) {
            String FRAGMENT_TAG="WebViewFragment";
            FragmentManager fm = this.getFragmentManager();
            // A web view already present under this tag blocks a second one.
            if (fm.findFragmentByTag(FRAGMENT_TAG) != null) {
                return;
            }

            Fragment fragment =
                    new SsoWebViewFragment();
            fragment.setArguments(bundle);
            // Request code 1 ties the web view's result to onActivityResult, which either resumes
            // or stops the login.
            fragment.setTargetFragment(this, 1);
            ft.replace(R.id.portal_content, fragment, FRAGMENT_TAG).addToBackStack(null);

            try {
                ft.commit();
            } catch (Exception e) {
                LOG.error("openLoginSSOUrl exception:\n", e);
            }
        }
    }

    @Override
    public void verifyCertificate(FulongTask subTask, X509Certificate[] certs) {
        if (getActivity() == null) {
            // activity does not exist, do nothing
            return;
        }

        // Accepting goes through this callback so the static dialog handlers can reach the
        // instance method with the task and chain.
        IgnoreCertCallback ignoreCertCallback = new IgnoreCertCallback() {
            @Override
            public void onIgnoreCert() {
                acceptServerCertificate(subTask, certs);
            }
        };

        String FRAG_SSL_CERT_DIALOG_TAG = "DIALOG_SSL_CERT_TAG";
        try {
            DialogFragment dlgFrag =
                    (DialogFragment) this.getFragmentManager()
                            .findFragmentByTag(FRAG_SSL_CERT_DIALOG_TAG);
            // dialog is already exist
            if (dlgFrag != null) {
                // A certificate dialog that is already present blocks a new one.
                return;
            }

            SslCertAlertDialog.Builder sslBuilder = new SslCertAlertDialog.Builder()
                    .setCancelable(false)
                    .setTitleRes(R.string.ssl_certificate_warning_title)
                    .setCertificates(certs);

            // When the preference allows ignoring untrusted certificates, the details are shown
            // with accept and reject buttons. Accept runs the callback, and reject's handler does
            // nothing. Otherwise the details are hidden and a single OK dismisses the dialog.
            if (preferences.isAllowIgnoreUntrustedCertificate()) {
                sslBuilder
                        .setHideDetails(false)
                        .setNegativeRes(R.string.ssl_cert_reject)
                        .setPositiveRes(R.string.ssl_cert_accept);

                dlgFrag = sslBuilder.build();

                ((SslCertAlertDialog) dlgFrag).setNegativeListener(PortalLoginFragment::ignoreDialogClick);
                ((SslCertAlertDialog) dlgFrag).setPositiveListener(
                        (dialog, which) -> PortalLoginFragment.ignoreCertificate(ignoreCertCallback, dialog, which));

            } else {
                sslBuilder
                        .setHideDetails(true)
                        .setPositiveRes(R.string.ok_button);

                dlgFrag = sslBuilder.build();
                ((SslCertAlertDialog) dlgFrag).setPositiveListener(PortalLoginFragment::dismissDialog);
            }

            dlgFrag.show(this.getFragmentManager(), FRAG_SSL_CERT_DIALOG_TAG);
            // Executed at once so the tag check above sees this dialog on the next call.
            this.getFragmentManager().executePendingTransactions();

        } catch (Exception e) {
            LOG.error("showSSLCertDialog exception:\n", e);
        }

    }

    private void acceptServerCertificate(FulongTask subTask, X509Certificate[] certs) {
        // Accepts the first certificate of the chain for the URL string of the task that hit it,
        // so certs must be non-empty.
        URL url = subTask.getConfig().getServerUrl();
        if (url != null) {
            // Accept certificate by server URL
            subTask.acceptCertificate(url.toString(), certs[0]);
        } else {
            LOG.error("Server Url NullPointerException");
        }
        // After setVerifyCert(false) is stored and the session manager is reset, sign-in runs
        // again.
        preferences.setVerifyCert(false);
        appState.reset();
        loginButton.performClick();
    }

    private interface IgnoreCertCallback {
        void onIgnoreCert();
    }
    /**
     * These static helpers have the click-listener signature and serve as method references, or
     * inside a lambda, for the certificate dialog's buttons.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    }
    private static void ignoreCertificate(IgnoreCertCallback callback,DialogInterface dialog,int which) {
        callback.onIgnoreCert();
    }

    @Override
    public void saveCredentials(String title, String message) {
        if (getActivity() == null) {
            return;
        }

        try {
            DialogFragment dlgFrag =
                    (DialogFragment) getFragmentManager()
                            .findFragmentByTag("portal_failed_dialog");
            // An existing error dialog takes the new title and message instead of a second dialog
            // being shown.
            if (dlgFrag != null) {
                // already existed, reuse it
                ((MessageDialogFragment) dlgFrag).setTitle(title);
                ((MessageDialogFragment) dlgFrag).setMessage(message);
                return;
            }
            // Links in the message are made clickable, and the dialog can be cancelled.
            new MessageDialogFragment.Builder()
                    .title(title)
                    .message(message)
                    .linkify(true)
                    .cancelable(true)
                    .build()
                    .show(getFragmentManager(), "portal_failed_dialog");
            getFragmentManager().executePendingTransactions();
        } catch (Exception e) {
            LOG.error("showLoginFailedDialog exception:\n", e);
        }
    }

    @Override
    public void dismiss() {
        // On success it closes the progress dialog, releases the probe, saves the form and then
        // restarts the main activity.
        this.dismissDialogByTag("ProgressDialogFragment");
        ServerProbe.release();
        this.loginController.getHandler().save(this.loginController);
        notifyActivityLoggedIn();
    }

    @Override
    public void showEmailPrompt(String email) {
        LOG.trace("");

        if (getActivity() == null) {
            return;
        }

        try {
            FragmentManager fm = this.getFragmentManager();
            // A progress dialog that is still showing blocks a new one.
            DialogFragment dlgFrag = (DialogFragment) fm.findFragmentByTag("ProgressDialogFragment");

            if (dlgFrag != null) {
                LOG.trace("still show, go skip");
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("message",
                    getString(R.string.oobe_login_diag_title));
            bundle.putString("NegativeButton",
                    getString(R.string.cancel_button));

            // The dialog is non-cancelable, so only its Cancel button, wired to
            // progressCancelListener, can end it.
            dlgFrag = new ProgressDialogFragment2();
            ((ProgressDialogFragment2) dlgFrag).setNegativeListener(progressCancelListener);
            dlgFrag.setArguments(bundle);
            dlgFrag.setCancelable(false);

            dlgFrag.show(fm, "ProgressDialogFragment");
            fm.executePendingTransactions();
        } catch (Exception e) {
            LOG.error("showProgressDialog exception:\n", e);
        }
    }

    @Override
    public void showProgress() {
        try {
            FragmentManager fm = this.getFragmentManager();
            // Shows the proxy authorization dialog unless one is already up, and wires its buttons
            // to re-run the sign-in click.
            DialogFragment dlgFrag = (DialogFragment) fm.findFragmentByTag("ProxyAuthorizationDialogFragment");

            if (dlgFrag != null) {
                LOG.warn("Fragment TAG:{} still in showing, skip", "ProxyAuthorizationDialogFragment");
                return;
            }

            dlgFrag = new ProxyAuthDialogFragment();
            ((ProxyAuthDialogFragment) dlgFrag).setClickListener(proxyAuthListener);
            dlgFrag.show(fm, "ProxyAuthorizationDialogFragment");

        } catch (Exception e) {
            LOG.error("Show ProxyDialog exception:\n", e);
        }
    }

    @Override
    public void hideProgress() {
        this.dismissDialogByTag("ProgressDialogFragment");
    }

    @Override
    public void showFailure(RemoteSession.SessionState state, int code, String message, Integer detail) {
        switch (state) {
            case ST_UNINIT:
            case ST_STOPPED:
                // While the flag holds, a stopped or uninitialised session is retried through
                // tryAutoLogin, which clears the flag, so the retry happens once. Otherwise the
                // progress dialog closes, and other states are ignored.
                if (autoLoginNeeded) {
                    tryAutoLogin();
                    break;
                }
                dismissDialogByTag("ProgressDialogFragment");
                break;
            default:
                break;
        }
    }

    @Override
    public void showState(RemoteSession.SessionState state) {

        // With a field blank, only the button is disabled and the fields keep their state. With
        // all three filled, logging, stopping and logged lock the whole form, and any other state
        // unlocks it.
        if (isPasswordFilled() && emailFilled && isGatewayFilled()) {

            switch (state) {
                case ST_LOGGING:
                case ST_STOPPING:
                    loginButton.setEnabled(false);
                    loginButton.setClickable(false);
                    emailText.setEnabled(false);
                    passwordText.setEnabled(false);
                    gatewayText.setEnabled(false);
                    break;
                case ST_LOGGED:
                    loginButton.setEnabled(false);
                    loginButton.setClickable(false);
                    emailText.setEnabled(false);
                    passwordText.setEnabled(false);
                    gatewayText.setEnabled(false);
                    break;
                default:
                    loginButton.setEnabled(true);
                    loginButton.setClickable(true);
                    emailText.setEnabled(true);
                    passwordText.setEnabled(true);
                    gatewayText.setEnabled(true);
                    break;
            }
        } else {
            loginButton.setEnabled(false);
            loginButton.setClickable(false);
        }
    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one set on the SSO web view. RESULT_OK resumes the login with
        // null, and any other result stops it.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                this.loginPresenter.resumeLogin(null);
            } else {
                this.loginPresenter.stopLogin();
            }
        }
    }
}
