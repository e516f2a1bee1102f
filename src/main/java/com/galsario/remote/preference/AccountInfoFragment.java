/*
 * Shows the signed-in account: a header with name, email and, for the STE edition, the gateway
 * host, above a list of team entries fetched from the server. onCreate sends the user back to
 * sign-in when there is no usable session, and onActivityCreated then stops early. Otherwise the
 * team list is restored from saved state. When it is empty, a FulongTeamsRequest fetches it while
 * a blocking progress dialog shows. The request listener rebuilds the teams list on the handler's
 * thread, refreshes the adapter, and reports each completed result to the CommandQueue.
 */
package com.galsario.remote.preference;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.json.FulongTeamJson;
import com.galsario.fulong.json.FulongTeamsJson;
import com.galsario.fulong.json.FulongVerifyJson;
import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.FulongTeamsRequest;
import com.galsario.remote.AppContext;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.command.CommandQueue;
import com.galsario.remote.flavor.FlavorPolicy;
import com.galsario.remote.login2.LoginController2;
import com.galsario.remote.utils.ViewUtils;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountInfoFragment extends Fragment {
    private static final Logger       LOG = LoggerFactory.getLogger("ST-Main");
    /**
     * Login state and user info, read in onCreate and again when team results arrive to pick each
     * team's alias.
     */
    private              LoginController2 accountSession;
    /**
     * Created on the thread running onActivityCreated, so list updates posted from the request
     * callback run there; its queue is cleared in onDestroy.
     */
    private              Handler      handler = null;
    private              AppContext   serverClient = null;

    private ListView listView = null;
    /**
     * Passed to the adapter in onActivityCreated; the callback changes it in place with clear and
     * add, then calls notifyDataSetChanged.
     */
    private List<TeamInfo> teams = new ArrayList<>();
    private TextView webLinkView = null;
    private ProgressDialog progressDialog = null;
    private AccountInfoAdapter teamAdapter = null;

    /**
     * Last request started; requestTeams cancels it before starting another.
     */
    private FulongTask teamRequest = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A pending login or a missing account logs out, restarts the app and finishes this
        // activity.
        accountSession = ((RemoteApp) getActivity().getApplication()).getSettings();
        if (accountSession.isLoginNeeded() || accountSession.getAccount() == null) {
            ((RemoteApp) getActivity().getApplicationContext()).logoutAndRestart(false, true, false);
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings_account_info, container, false);
        listView = (ListView) root.findViewById(R.id.list_view);
        webLinkView = (TextView) root.findViewById(R.id.web_link);
        String pcpUrl = getString(R.string.default_web_pcp);
        // The format string receives the default web portal address from resources as its one
        // argument.
        webLinkView.setText(String.format(getString(R.string.settings_account_info_web_link), pcpUrl));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreate has sent the user back to sign in: there is no account to show
        if (getActivity().isFinishing()) {
            return;
        }

        if (!ViewUtils.isTablet(getActivity())) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings_header_account_info);
        }

        handler = new Handler();
        // Supplies the Fulong context used both for the gateway host below and for the teams
        // request.
        serverClient = ((RemoteApp) getActivity().getApplicationContext()).getAppConfig();

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View header = inflater.inflate(R.layout.settings_account_info_header, listView, false);
        // The header is part of the list itself, so the adapter's rows appear beneath it.
        listView.addHeaderView(header, null, true);

        TextView accountText = (TextView) header.findViewById(R.id.account_text);
        TextView nameText = (TextView) header.findViewById(R.id.name_text);

        FulongVerifyJson.FulongUserJson peipUser = accountSession.getUserInfo();
        if (peipUser != null) {
            nameText.setText(peipUser.getName());
        }
        // The email comes from the application's account info, while the name comes from the
        // session's user info and is left unset when that is null.
        accountText.setText(((RemoteApp) getActivity().getApplicationContext()).getAccountInfo().email);

        // The edition is looked up from the fixed code "ste"; for STE the gateway row shows the
        // server's host and the web link is hidden.
        switch (FlavorPolicy.Edition.fromCode("ste")) {
            case STE: {
                View gatewayView = header.findViewById(R.id.gateway);
                gatewayView.setVisibility(View.VISIBLE);
                TextView gatewayText = (TextView) header.findViewById(R.id.gateway_text);
                URL url = serverClient.getFulongContext().getServerUrl();
                if (url != null) {
                    gatewayText.setText(url.getHost());
                } else {
                    // A null server URL leaves the gateway text blank and only logs a warning.
                    LOG.warn("Url NullPointerException");
                }
                webLinkView.setVisibility(View.GONE);
                break;
            }
            default:
                break;
        }


        // After recreation the list comes back from the bundle written in onSaveInstanceState
        // under the same key.
        if (savedInstanceState != null) {
            teams = (List<TeamInfo>) savedInstanceState.getSerializable("mTeamList");
        }

        teamAdapter = new AccountInfoAdapter(getActivity(), R.layout.settings_account_info_table, teams);
        listView.setAdapter(teamAdapter);

        // A request is made on a first show, or when the restored list is null or was saved empty,
        // e.g. because recreation happened before a request finished.
        if (teams == null || teams.size() == 0)
            requestTeams();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The dialog is not kept across recreation; a restored fragment with an empty list gets a
        // fresh one from requestTeams.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        outState.putSerializable("mTeamList", (Serializable) teams);
        super.onSaveInstanceState(outState);
    }

    private void requestTeams() {
        if (teamRequest != null) {
            teamRequest.cancel();
        }

        teamRequest = new FulongTeamsRequest(serverClient.getFulongContext(), null);
        teamRequest.setRequestListener(teamsCallback);
        // The dialog is shown after execute; the listener dismisses it on every result, completed
        // or not.
        teamRequest.execute();

        showProgress();
    }

    private FulongTask.FulongRequestListener teamsCallback = new FulongTask.FulongRequestListener() {
        @Override
        public void onResult(final FulongTask task, int status, boolean completed) {
            // Runs before the completed check, so an incomplete result still clears the dialog.
            dismissProgress();

            if (!completed) {
                return;
            }

            CommandQueue queue = CommandQueue.getInstance();
            // Only status 2 refills the list; other completed statuses leave it unchanged and only
            // report to the queue.
            if (status == 2) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The post can run after the fragment is detached, when getString would
                        // fail, so the update is dropped.
                        if (getActivity() == null) {
                            return;
                        }

                        FulongVerifyJson.FulongUserJson userInfo = accountSession.getUserInfo();
                        FulongTeamsJson teams = ((FulongTeamsRequest) task).getTeams();
                        // Entries are rebuilt from scratch: business team first, then support
                        // team, each with its alias from user info or null. With no teams in the
                        // response the list stays cleared and the adapter is not notified.
                        AccountInfoFragment.this.teams.clear();

                        if (teams != null) {
                            FulongTeamJson businessTeam = teams.getBusinessTeam();
                            if (businessTeam != null) {
                                AccountInfoFragment.this.teams.add(new TeamInfo(getString(R.string.settings_account_info), (userInfo != null) ? userInfo.getStbAlias() : null, businessTeam));
                            }
                            FulongTeamJson supportTeam = teams.getSupportTeam();
                            if (supportTeam != null) {
                                AccountInfoFragment.this.teams.add(new TeamInfo(getString(R.string.settings_account_info_sos), (userInfo != null) ? userInfo.getSosAlias() : null, supportTeam));
                            }

                            teamAdapter.notifyDataSetChanged();
                        }

                    }
                });
            }

            // Runs for every completed result, including failures: the queue gets the error
            // message, or "" when there is no error info, plus the task's status.
            DiscoveryErrorInfo info = task.getErrorInfo();
            queue.setError((info == null) ? "" : info.getMessage());
            queue.setStatus(task.getStatus());

        }
    };

    private void showProgress() {
        progressDialog = new ProgressDialog(getActivity(), R.style.TransparentDialog);
        progressDialog.setIndeterminate(true);
        // Back-key cancel is blocked; the dialog ends through dismissProgress or
        // onSaveInstanceState.
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Cleared so a later call does nothing until showProgress creates a new dialog.
            progressDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops any pending list update so it cannot run after the fragment is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
