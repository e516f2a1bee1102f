/*
 * Shows the signed-in account's email, alias and gateway, and offers reconnect, sign-out,
 * account-info and clear-credentials actions. From onStart to onStop a LoginController2 state
 * observer posts each session state to the UI thread, where UiStateUpdater sets the reconnect
 * controls. From attach to detach the fragment observes CommandQueue and shows a login error
 * dialog when the status is 3. Dialog buttons post message 1 (log out and restart) or 2 (save
 * servers) to the shared handler. onCreate may finish the activity when login is needed;
 * onActivityCreated then skips view binding, so later code can assume an account exists.
 */
package com.galsario.remote.preference;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.json.FulongVerifyJson;
import com.galsario.remote.AnalyticsTracker;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.bean.AccountInfo;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.command.CommandQueue;
import com.galsario.remote.dialog.MessageDialogFragment;
import com.galsario.remote.flavor.FlavorPolicy;
import com.galsario.remote.login2.LoginController2;
import com.galsario.remote.login2.RemoteSession;
import com.galsario.remote.server.ServerProbe;
import com.galsario.remote.utils.ActivityHelper;
import com.galsario.remote.utils.AppUtils;
import com.galsario.remote.utils.NetworkUtils;
import com.galsario.remote.utils.ServerQueryHelper;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GalsarioAccountFragment extends Fragment implements Observer {

    private static final Logger LOG = LoggerFactory.getLogger("ST-Main");
    private TextView aliasText;
    private TextView emailText;
    private Button signOutButton;
    private View reconnectSection;
    private Button reconnectButton;
    private ProgressBar reconnectProgress;
    private LinearLayout accountInfoLink;
    private Button clearOscButton;
    private View gatewayLayout;
    private View gatewayLine;
    private TextView gatewayText;

    private ActivityHelper serverDbHelper;
    private AppPreferences prefHelper;


    /**
     * Message 1 logs out and restarts the app, and message 2 saves the server list. The context
     * checks drop a message that arrives after the fragment has lost its context.
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (getContext() != null) {
                        ((RemoteApp) getContext().getApplicationContext()).logoutAndRestart(true, false, false);
                    }
                    break;

                case 2:
                    if (getContext() != null) {
                        ServerProbe.getInstance(getContext().getApplicationContext()).saveServers();
                    }
                    break;

            }
            return true;
        }
    };
    /**
     * Built without a Looper argument, so it binds to the looper of the thread that constructs the
     * fragment.
     */
    private Handler handler = new Handler(handlerCallback);

    /**
     * Posts a message instead of acting directly, so the logout runs after the dialog's click
     * handling returns.
     */
    private DialogInterface.OnClickListener retryClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            handler.sendEmptyMessage(1);
        }
    };
    /**
     * The same tag is used to show the dialog and to find it again after recreation, so
     * restoreDialogListeners can reattach the listener.
     */
    private final String authFailedTag = "AuthFailedDialogTag";

    private LoginController2 loginManager;

    private DialogInterface.OnClickListener clearCredentialsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            handler.sendEmptyMessage(2);
        }
    };
    private final String clearCredentialsTag = "ClearCredentialsDialogTag";

    /**
     * Session state can arrive off the UI thread, so each change is handed to UiStateUpdater
     * through runOnUiThread.
     */
    private LoginController2.StateObserver loginStateListener = new LoginController2.StateObserver() {
        @Override
        public void onStateChanged(RemoteSession.SessionState state, int err, String errStr, Integer type) {
            LOG.trace("state:{}", state);
            getActivity().runOnUiThread(new UiStateUpdater(state));
        }

        @Override
        public void onInfo(String info) {

        }

        @Override
        public void onError(String error) {

        }

    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.trace("");
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);

        serverDbHelper = new ActivityHelper(getActivity());
        prefHelper = new AppPreferences(getActivity());
        // getSettings supplies the shared LoginController2 that later drives login, the account
        // data and state callbacks.
        loginManager = ((RemoteApp) getActivity().getApplication()).getSettings();

        // logout the user and restart when the user is login-needed or the login manager has no account
        if (loginManager.isLoginNeeded() || loginManager.getAccount() == null) {
            ((RemoteApp) getActivity().getApplicationContext()).logoutAndRestart(false, true, false);

            // Finishing here lets onActivityCreated detect isFinishing and skip setupViews, which
            // would fail on a null account.
            getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        LOG.trace("");
        super.onDestroy();

        // Clears the navigate-up listener set in onCreateView. The catch covers a host that is not
        // a PreferenceViewActivity, where the cast throws.
        final Activity activity = getActivity();
        if (activity != null) {
            try {
                ((PreferenceViewActivity) activity).setNavigateUpListener(null);
            } catch (Exception e) {
                LOG.error("Exception:\n", e);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LOG.trace("");
        super.onActivityCreated(savedInstanceState);
        ActionBar mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        mActionBar.setTitle(R.string.settings_header_galsario_account);
        // onCreate has sent the user back to sign in: there is no account to show
        if (getActivity().isFinishing()) {
            return;
        }

        // bindViews must run first because setupViews uses the fields it fills.
        bindViews();
        setupViews();

        // Dialogs recreated by the FragmentManager come back without their click listeners. They
        // are reattached only when restoring from saved state.
        if (savedInstanceState != null) {
            restoreDialogListeners(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.trace("");

        // The navigate-up hook is installed only when a target fragment exists, because goToPage
        // reports its result to that target.
        if (getTargetFragment() != null) {
            final Activity activity = getActivity();
            try {
                ((PreferenceViewActivity) activity).setNavigateUpListener(new PreferenceViewActivity.NavigateUpListener() {
                    @Override
                    public void onNavigateUp() {
                        goToPage(0);
                    }
                });
            } catch (Exception e) {
                LOG.error("Exception:\n", e);
            }
        }

        // attachToRoot is false because the FragmentManager attaches the view itself.
        return inflater.inflate(R.layout.settings_galsario_account, container, false);
    }

    /**
     * Views are looked up through the activity rather than the fragment's view, so this only works
     * once the inflated layout is in the activity's hierarchy, as it is by onActivityCreated.
     */
    private void bindViews() {
        emailText = (TextView) getActivity().findViewById(R.id.email_text);
        aliasText = (TextView) getActivity().findViewById(R.id.alias_text);
        reconnectSection = getActivity().findViewById(R.id.reconnect_section);
        reconnectButton = (Button) getActivity().findViewById(R.id.reconnect_button);
        reconnectProgress = (ProgressBar) getActivity().findViewById(R.id.reconnect_progressBar);

        signOutButton = (Button) getActivity().findViewById(R.id.sign_out_btn);
        accountInfoLink = (LinearLayout) getActivity().findViewById(R.id.accountifo_link);

        clearOscButton = (Button) getActivity().findViewById(R.id.clearall_osc_link);

        gatewayLayout = getActivity().findViewById(R.id.gateway_layout);
        gatewayLine = getActivity().findViewById(R.id.gateway_line);
        gatewayText = (TextView) getActivity().findViewById(R.id.gateway_text);
    }

    private void setupViews() {

        // getAccount is non-null here because onCreate finishes the activity otherwise.
        emailText.setText(loginManager.getAccount().email);
        FulongVerifyJson.FulongUserJson userInfo = loginManager.getUserInfo();
        // With no user info the alias keeps its layout text. An empty name shows "--".
        if (userInfo != null) {
            if (TextUtils.isEmpty(userInfo.getName())) {
                aliasText.setText("--");
            } else {
                aliasText.setText(userInfo.getName());
            }
        }

        final View regionSection = getActivity().findViewById(R.id.region_section);
        final TextView regionText = (TextView) getActivity().findViewById(R.id.region_text);

        reconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new login with the stored argument. The resulting state changes come
                // back through loginStateListener.
                loginManager.login(loginManager.getLoginArgument());
            }
        });

        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account key is taken from the displayed email text, which setupViews filled
                // from the login account.
                final String account = emailText.getText().toString();
                final String gateway = loginManager.getAccount().serverUrl;

                // For the STE edition, every account the query returns for this login is deleted,
                // and so are the servers bound to the account at the current server address.
                // Otherwise, the account is deleted with a null gateway, along with every server
                // stored for it.
                final FlavorPolicy.Edition edition = FlavorPolicy.Edition.fromCode("ste");
                if (edition == FlavorPolicy.Edition.STE) {
                    String serverAddress = AppUtils.getServerAddress(getContext());

                    // The gateway is lowercased for the lookup, and a null gateway is passed
                    // through as null.
                    AccountInfo login = serverDbHelper.findAccount(account, gateway == null ? null : gateway.toLowerCase());
                    ArrayList<AccountInfo> accounts = new ServerQueryHelper.Builder().queryAccounts(getContext(), login, true);
                    for (AccountInfo info : accounts) {
                        serverDbHelper.deleteAccount(info.getEmail(), info.getGateway());
                    }

                    // Without a server address the stored servers are left in place and only an
                    // error is logged.
                    if (serverAddress != null) {
                        for (ServerBean info : serverDbHelper.getRepository().queryServersByAccount(account, serverAddress, false)) {
                            serverDbHelper.getRepository().deleteServer(info);
                        }
                    } else {
                        LOG.error("ServerBeanTag NullPointerException");
                    }
                } else {
                    serverDbHelper.deleteAccount(account, null);
                    for (ServerBean info : serverDbHelper.getRepository().queryServers(account, false)) {
                        serverDbHelper.getRepository().deleteServer(info);
                    }
                }

                ((RemoteApp) getActivity().getApplicationContext()).logoutAndRestart(true, false, false);
                // After logout starts, this fragment is removed so it no longer shows the deleted
                // account.
                getFragmentManager().beginTransaction().remove(GalsarioAccountFragment.this).commit();
            }
        });
        signOutButton.requestFocus();

        // The account-info link is shown only when the analytics feature "business_team" is
        // present; otherwise it is hidden.
        if (AnalyticsTracker.getInstance().getFeature("business_team") != null) {
            accountInfoLink.setVisibility(View.VISIBLE);
            accountInfoLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checking the network first shows a failure dialog instead of opening
                    // AccountInfoFragment with no connection.
                    if (!NetworkUtils.isNetworkAvailable(accountInfoLink.getContext())) {
                        LOG.warn("network is not available, abort lookup account info");
                        final String title = getString(R.string.oobe_logintimeout_diag_title);
                        final String message = getString(R.string.oobe_login_diag_err_text);
                        showAccountFailedDialog(title, message);
                    } else {
                        // enter account info section
                        getFragmentManager().beginTransaction().replace(R.id.preference_content, new AccountInfoFragment()).addToBackStack(null).commit();
                    }
                }
            });
        } else {
            accountInfoLink.setVisibility(View.GONE);
        }

        clearOscButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearCredentialsDialog();

            }
        });

        // The gateway row is made visible only for the STE edition. Other editions leave it as the
        // layout defines it.
        final FlavorPolicy.Edition edition = FlavorPolicy.Edition.fromCode("ste");
        switch (edition) {
            case STE:
                gatewayLayout.setVisibility(View.VISIBLE);
                gatewayLine.setVisibility(View.VISIBLE);
                gatewayText.setText(loginManager.getAccount().serverUrl);
                break;
        }

    }


    /**
     * Show message dialog indicating account login issue
     */
    private void showAccountFailedDialog(String title, String msg) {
        // Returns early if the failure dialog is already showing, so repeated clicks don't stack
        // dialogs.
        DialogFragment df = (DialogFragment) getFragmentManager().findFragmentByTag("main_account_failed_dialog");
        if (df != null) {
            return;
        }
        showDialog(new MessageDialogFragment.Builder()
                .title(title)
                .message(msg)
                .cancelable(false)
                .build(), "main_account_failed_dialog");
    }

    /**
     * Does nothing if a fragment with the tag already exists. Exceptions from show, such as
     * IllegalStateException after the state has been saved, are printed and swallowed.
     */
    private void showDialog(DialogFragment dialogFragment, final String tag) {
        final FragmentManager fm = getFragmentManager();
        if (fm.findFragmentByTag(tag) != null) {
            return;
        }

        try {
            dialogFragment.show(fm, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoginErrorDialog(String error) {
        if (getFragmentManager().findFragmentByTag(authFailedTag) != null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.oobe_login_diag_err_title));
        bundle.putString("message", error);

        // Not cancelable, so the only way out is OK, which posts message 1 and logs out and
        // restarts.
        showDialog(new MessageDialogFragment.Builder()
                .title(getString(R.string.oobe_login_diag_err_title))
                .message(error)
                .cancelable(false)
                .positiveButton(getString(R.string.ok_button), retryClickListener)
                .build(), authFailedTag);
    }


    /**
     * OK posts message 2 to save servers through ServerProbe. Cancel has no listener and only
     * dismisses the dialog.
     */
    private void showClearCredentialsDialog() {
        if (getFragmentManager().findFragmentByTag(clearCredentialsTag) != null) {
            return;
        }

        showDialog(new MessageDialogFragment.Builder()
                .title(getString(R.string.clear_osc_dialog_title))
                .message(getString(R.string.clear_osc_dialog_msg))
                .positiveButton(getString(R.string.ok_button), clearCredentialsListener)
                .negativeButton(getString(R.string.cancel_button), null)
                .cancelable(false)
                .build(), clearCredentialsTag);
    }


    /**
     * Each tag is matched to its listener, and the found fragment is assumed to be a
     * MessageDialogFragment.
     */
    private void restoreDialogListeners(Bundle state) {
        LOG.trace("");
        if (state == null)
            return;

        FragmentManager fm = getFragmentManager();
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(authFailedTag);
        if (dialog != null) {

            ((MessageDialogFragment) dialog).setPositiveListener(retryClickListener);
        }

        dialog = (DialogFragment) fm.findFragmentByTag(clearCredentialsTag);
        if (dialog != null) {
            ((MessageDialogFragment) dialog).setPositiveListener(clearCredentialsListener);
        }
    }


    @Override
    public void onStart() {
        LOG.trace("");
        super.onStart();
        // Paired with removal in onStop, so state updates reach the views only while the fragment
        // is started.
        loginManager.addStateListener(loginStateListener);
    }

    @Override
    public void onStop() {
        LOG.trace("");
        super.onStop();
        loginManager.removeStateObserver(loginStateListener);
    }


    /**
     * Start observing login status updates.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getActivity() != null) {
            // Paired with deleteObserver in onDetach, so CommandQueue holds no reference to a
            // detached fragment.
            CommandQueue.getInstance().addObserver(this);
        }
    }

    /**
     * Stop observing login status updates.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() != null) {
            CommandQueue.getInstance().deleteObserver(this);
        }
    }


    /**
     * Shows the login error dialog when the observed status reports an error.
     */
    @Override
    public void update(Observable o, Object arg) {
        // update may run on any thread. Only status 3 leads to the error dialog, which is shown on
        // the UI thread.
        final int status = ((CommandQueue) o).getStatus();
        final String errorMessage = ((CommandQueue) o).getError();
        LOG.trace("status:{}, error:{}", status, errorMessage);

        if (3 == status) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoginErrorDialog(errorMessage);
                }
            });
        }
    }

    /**
     * Reports the result to the target fragment and pops the back stack.
     */
    private void goToPage(int message) {
        LOG.trace("");
        if (getTargetFragment() != null) {
            // message is passed as the result code, so navigate-up delivers 0 with no data before
            // the back stack is popped.
            getTargetFragment().onActivityResult(getTargetRequestCode(), message, null);
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }


    /**
     * Maps session state to the reconnect controls. ST_LOGGED shows the button disabled,
     * ST_STOPPED shows it enabled, and ST_LOGGING and ST_STOPPING hide the section and show
     * progress. Any other state hides the button and the progress bar. Exceptions are swallowed,
     * for example when views were never bound.
     */
    private class UiStateUpdater implements Runnable {
        private RemoteSession.SessionState state;

        public UiStateUpdater(RemoteSession.SessionState s) {
            state = s;
        }

        @Override
        public void run() {
            try {
                switch (state) {
                    case ST_LOGGED:
                        reconnectSection.setVisibility(View.VISIBLE);
                        reconnectButton.setVisibility(View.VISIBLE);
                        reconnectButton.setEnabled(false);
                        reconnectProgress.setVisibility(View.GONE);
                        break;
                    case ST_STOPPED:
                        reconnectSection.setVisibility(View.VISIBLE);
                        reconnectButton.setVisibility(View.VISIBLE);
                        reconnectButton.setEnabled(true);
                        reconnectProgress.setVisibility(View.GONE);
                        break;
                    case ST_LOGGING:
                    case ST_STOPPING:
                        reconnectSection.setVisibility(View.GONE);
                        reconnectButton.setVisibility(View.GONE);
                        reconnectProgress.setVisibility(View.VISIBLE);
                        break;
                    case ST_UNINIT:
                        // Clicking programmatically runs the full sign-out path: the stored
                        // accounts and servers are deleted and the app restarts.
                        signOutButton.performClick();
                        break;
                    default:
                        reconnectButton.setVisibility(View.GONE);
                        reconnectProgress.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // ignore UI update failures
            }
        }
    }

}
