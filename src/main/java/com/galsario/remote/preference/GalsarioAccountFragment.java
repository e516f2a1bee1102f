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


    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (t() != null) {
                        ((RemoteApp) t().getApplicationContext()).logoutAndRestart(true, false, false);
                    }
                    break;

                case 2:
                    if (t() != null) {
                        ServerProbe.getInstance(t().getApplicationContext()).saveServers();
                    }
                    break;

            }
            return true;
        }
    };
    private Handler handler = new Handler(handlerCallback);

    private DialogInterface.OnClickListener retryClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            handler.sendEmptyMessage(1);
        }
    };
    private final String authFailedTag = "AuthFailedDialogTag";

    private LoginController2 loginManager;

    private DialogInterface.OnClickListener clearCredentialsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            handler.sendEmptyMessage(2);
        }
    };
    private final String clearCredentialsTag = "ClearCredentialsDialogTag";

    private LoginController2.StateObserver loginStateListener = new LoginController2.StateObserver() {
        @Override
        public void onStateChanged(RemoteSession.SessionState state, int err, String errStr, Integer type) {
            LOG.trace("state:{}", state);
            v().runOnUiThread(new UiStateUpdater(state));
        }

        @Override
        public void onInfo(String info) {

        }

        @Override
        public void onError(String error) {

        }

    };


    @Override
    public void b(Bundle savedInstanceState) {
        LOG.trace("");
        super.b(savedInstanceState);

        c(false);

        serverDbHelper = new ActivityHelper(v());
        prefHelper = new AppPreferences(v());
        loginManager = ((RemoteApp) v().getApplication()).getSettings();

        // logout the user and restart when the user is login-needed or the login manager has no account
        if (loginManager.isLoginNeeded() || loginManager.getAccount() == null) {
            ((RemoteApp) v().getApplicationContext()).logoutAndRestart(false, true, false);

            v().finish();
        }
    }

    @Override
    public void P() {
        LOG.trace("");
        super.P();

        final Activity activity = v();
        if (activity != null) {
            try {
                ((PreferenceViewActivity) activity).setNavigateUpListener(null);
            } catch (Exception e) {
                LOG.error("Exception:\n", e);
            }
        }
    }

    @Override
    public void d(Bundle savedInstanceState) {
        LOG.trace("");
        super.d(savedInstanceState);
        ActionBar mActionBar = ((AppCompatActivity) v()).g();
        mActionBar.a(R.string.settings_header_galsario_account);

        bindViews();
        setupViews();

        if (savedInstanceState != null) {
            restoreDialogListeners(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.trace("");

        if (r() != null) {
            final Activity activity = v();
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

        return inflater.inflate(R.layout.settings_galsario_account, container, false);
    }

    private void bindViews() {
        emailText = (TextView) v().findViewById(R.id.email_text);
        aliasText = (TextView) v().findViewById(R.id.alias_text);
        reconnectSection = v().findViewById(R.id.reconnect_section);
        reconnectButton = (Button) v().findViewById(R.id.reconnect_button);
        reconnectProgress = (ProgressBar) v().findViewById(R.id.reconnect_progressBar);

        signOutButton = (Button) v().findViewById(R.id.sign_out_btn);
        accountInfoLink = (LinearLayout) v().findViewById(R.id.accountifo_link);

        clearOscButton = (Button) v().findViewById(R.id.clearall_osc_link);

        gatewayLayout = v().findViewById(R.id.gateway_layout);
        gatewayLine = v().findViewById(R.id.gateway_line);
        gatewayText = (TextView) v().findViewById(R.id.gateway_text);
    }

    private void setupViews() {

        emailText.setText(loginManager.getAccount().email);
        FulongVerifyJson.FulongUserJson userInfo = loginManager.getUserInfo();
        if (userInfo != null) {
            if (TextUtils.isEmpty(userInfo.getName())) {
                aliasText.setText("--");
            } else {
                aliasText.setText(userInfo.getName());
            }
        }

        final View regionSection = v().findViewById(R.id.region_section);
        final TextView regionText = (TextView) v().findViewById(R.id.region_text);

        reconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginManager.login(loginManager.getSessionInfo());
            }
        });

        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String account = emailText.getText().toString();
                final String gateway = loginManager.getAccount().gateway;

                final FlavorPolicy.Edition edition = FlavorPolicy.Edition.fromCode("");
                if (edition == FlavorPolicy.Edition.STE) {
                    String serverAddress = AppUtils.getServerAddress(t());

                    AccountInfo login = serverDbHelper.loadAccount(account, gateway);
                    ArrayList<AccountInfo> accounts = new ServerQueryHelper.Builder().queryAccounts(t(), login, true);
                    for (AccountInfo info : accounts) {
                        serverDbHelper.getAccountSettings().setAccount(info.getAccountId(), info.getAccountName());
                    }

                    if (serverAddress != null) {
                        for (ServerBean info : serverDbHelper.loadServers(account, serverAddress, false)) {
                            serverDbHelper.getServerStore().removeServer(info);
                        }
                    } else {
                        LOG.error("ServerBeanTag NullPointerException");
                    }
                } else {
                    serverDbHelper.getAccountSettings().removeAccount(account);
                    for (ServerBean info : serverDbHelper.loadServers(account, false)) {
                        serverDbHelper.getServerStore().removeServer(info);
                    }
                }

                ((RemoteApp) v().getApplicationContext()).logoutAndRestart(true, false, false);
                z().a().a(GalsarioAccountFragment.this).b();
            }
        });
        signOutButton.requestFocus();

        if (AnalyticsTracker.getInstance().getFeature("business_team") != null) {
            accountInfoLink.setVisibility(View.VISIBLE);
            accountInfoLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!NetworkUtils.isNetworkAvailable(accountInfoLink.getContext())) {
                        LOG.warn("network is not available, abort lookup account info");
                        final String title = a(R.string.oobe_logintimeout_diag_title);
                        final String message = a(R.string.oobe_login_diag_err_text);
                        showAccountFailedDialog(title, message);
                    } else {
                        // enter account info section
                        z().a().b(R.id.preference_content, new AccountInfoFragment()).addToBackStack(null).b();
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

        final FlavorPolicy.Edition edition = FlavorPolicy.Edition.fromCode("");
        switch (edition) {
            case STE:
                gatewayLayout.setVisibility(View.VISIBLE);
                gatewayLine.setVisibility(View.VISIBLE);
                gatewayText.setText(loginManager.getAccount().gateway);
                break;
        }

    }


    /**
     * Show message dialog indicating account login issue
     */
    private void showAccountFailedDialog(String title, String msg) {
        DialogFragment df = (DialogFragment) z().a("main_account_failed_dialog");
        if (df != null) {
            return;
        }
        showDialog(new MessageDialogFragment.Builder()
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setSingleButton(true)
                .build(), "main_account_failed_dialog");
    }

    private void showDialog(DialogFragment dialogFragment, final String tag) {
        final FragmentManager fm = z();
        if (fm.a(tag) != null) {
            return;
        }

        try {
            dialogFragment.a(fm, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoginErrorDialog(String error) {
        if (z().a(authFailedTag) != null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("title", a(R.string.oobe_login_diag_err_title));
        bundle.putString("message", error);

        showDialog(new MessageDialogFragment.Builder()
                .setTitle(a(R.string.oobe_login_diag_err_title))
                .setMessage(error)
                .setSingleButton(true)
                .setCancelable(false)
                .setPositiveButton(a(R.string.ok_button), retryClickListener)
                .build(), authFailedTag);
    }


    private void showClearCredentialsDialog() {
        if (z().a(clearCredentialsTag) != null) {
            return;
        }

        showDialog(new MessageDialogFragment.Builder()
                .setTitle(a(R.string.clear_osc_dialog_title))
                .setMessage(a(R.string.clear_osc_dialog_msg))
                .setPositiveButton(a(R.string.ok_button), clearCredentialsListener)
                .setNegativeButton(a(R.string.cancel_button), null)
                .setCancelable(false)
                .build(), clearCredentialsTag);
    }


    private void restoreDialogListeners(Bundle state) {
        LOG.trace("");
        if (state == null)
            return;

        FragmentManager fm = z();
        DialogFragment dialog = (DialogFragment) fm.a(authFailedTag);
        if (dialog != null) {

            ((MessageDialogFragment) dialog).setPositiveListener(retryClickListener);
        }

        dialog = (DialogFragment) fm.a(clearCredentialsTag);
        if (dialog != null) {
            ((MessageDialogFragment) dialog).setPositiveListener(clearCredentialsListener);
        }
    }


    @Override
    public void k() {
        LOG.trace("");
        super.k();
        loginManager.addStateListener(loginStateListener);
    }

    @Override
    public void l() {
        LOG.trace("");
        super.l();
        loginManager.removeStateObserver(loginStateListener);
    }


    /**
     * Start observing login status updates.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (v() != null) {
            CommandQueue.getInstance().addObserver(this);
        }
    }

    /**
     * Stop observing login status updates.
     */
    @Override
    public void j() {
        super.j();
        if (v() != null) {
            CommandQueue.getInstance().deleteObserver(this);
        }
    }


    /**
     * Shows the login error dialog when the observed status reports an error.
     */
    @Override
    public void update(Observable o, Object arg) {
        final int status = ((CommandQueue) o).getStatus();
        final String errorMessage = ((CommandQueue) o).getError();
        LOG.trace("status:{}, error:{}", status, errorMessage);

        if (3 == status) {
            v().runOnUiThread(new Runnable() {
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
        if (r() != null) {
            r().a(s(), message, null);
            v().n().d();
        }
    }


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
                        signOutButton.performClick();
                        break;
                }
                reconnectButton.setVisibility(View.GONE);
                reconnectProgress.setVisibility(View.GONE);
            } catch (Exception e) {
                // ignore UI update failures
            }
        }
    }

}
