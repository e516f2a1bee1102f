package com.galsario.remote;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.json.FulongNotificationJson;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.login2.LoginController2;
import com.galsario.remote.preference.PreferenceViewActivity;
import com.galsario.remote.preference.UserPrefs;
import com.galsario.remote.server.ServerListItem;
import com.galsario.remote.service.ClientService;
import com.galsario.remote.session.SessionSingleActivity;
import com.galsario.remote.session.builder.Session;


import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main screen after sign-in: the computer list, the recent computers and the support (SOS)
 * page as tabs, with the options menu and the computer search. It starts the session and file
 * transfer screens for the computers its fragments pick.
 */
public class MainActivity extends AppCompatActivity implements ServerListFragment.SessionLauncher,
        TabLayout.OnTabSelectedListener {
    private final Logger log = LoggerFactory.getLogger("ST-Main");

    private static final String MAIN_FRAGMENT_REMOTE = "MAIN_FRAGMENT_REMOTE";
    private static final String MAIN_FRAGMENT_RECENT = "MAIN_FRAGMENT_RECENT";
    private static final String MAIN_FRAGMENT_SOS = "MAIN_FRAGMENT_SOS";
    private static final String[] TAB_TAGS = {MAIN_FRAGMENT_REMOTE, MAIN_FRAGMENT_RECENT, MAIN_FRAGMENT_SOS};

    private static final String LAST_STAY_TAB_RECENT = "LAST_STAY_TAB_RECENT";
    private static final String LAST_STAY_TAB_SOS = "LAST_STAY_TAB_SOS";
    private static final String[] LAST_STAY_TABS = {UserPrefs.LAST_STAY_TAB_REMOTE, LAST_STAY_TAB_RECENT, LAST_STAY_TAB_SOS};

    private static final String REFRESH_SERVERLIST_BROADCAST = "COM_GALSARIO_REMOTE_REFRESH_SERVERLIST_BROADCAST";

    private UserPrefs preferences;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    private boolean searchExpanded = false;
    private final Handler handler = new Handler();

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            sendBroadcast(new Intent(REFRESH_SERVERLIST_BROADCAST));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.trace("");

        // The fragments need a signed-in account; without one the sign-in screen comes back.
        LoginController2 loginController = ((RemoteApp) getApplication()).getSettings();
        if (loginController.isLoginNeeded() || loginController.getAccount() == null) {
            ((RemoteApp) getApplication()).logoutAndRestart(false, true, false);
            finish();
            return;
        }
        preferences = new UserPrefs(getApplicationContext(), loginController.getAccount());

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The last tab the user stayed on is shown again; an unknown value gives the computer list.
        int tabIndex = 0;
        for (int i = 0; i < LAST_STAY_TABS.length; i++) {
            if (LAST_STAY_TABS[i].equals(preferences.getUserLastStayTab())) {
                tabIndex = i;
            }
        }
        TabLayout tabLayout = findViewById(R.id.main_tabs);
        tabLayout.getTabAt(tabIndex).select();
        tabLayout.addOnTabSelectedListener(this);
        showFragment(tabIndex);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(refreshRunnable);
        super.onDestroy();
    }

    /**
     * The other tabs' fragments are hidden, not removed, so each keeps its state; a tab's fragment
     * is created the first time the tab is shown.
     */
    private void showFragment(int tabIndex) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (String tag : TAB_TAGS) {
            Fragment existing = fragmentManager.findFragmentByTag(tag);
            if (existing != null) {
                transaction.hide(existing);
            }
        }
        String tag = TAB_TAGS[tabIndex];
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.show(fragment);
        } else {
            switch (tabIndex) {
                case 1:
                    fragment = new RecentServerFragment();
                    break;
                case 2:
                    fragment = new SosFragment();
                    break;
                default:
                    fragment = new ServerListFragment();
                    break;
            }
            transaction.add(R.id.main_content, fragment, tag);
        }
        transaction.commit();
        preferences.setUserLastStayTab(LAST_STAY_TABS[tabIndex]);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
        showFragment(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        searchMenuItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        menu.findItem(R.id.menu_notification).setVisible(PortalNotifications.hasNotificationOfKind(true));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_notification:
                showNotifications();
                return true;
            case R.id.menu_feedback:
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.main_content, new FeedbackFragment(), "FeedbackFragment")
                        .commit();
                return true;
            case R.id.menu_setting:
                startActivity(new Intent(this, PreferenceViewActivity.class));
                return true;
            case R.id.menu_account:
                startActivity(new Intent(this, PreferenceViewActivity.class).putExtra("ARG_KEY_PREFS_CODE", 1));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showNotifications() {
        StringBuilder text = new StringBuilder();
        List<FulongNotificationJson> notifications = PortalNotifications.getDisplayNotifications(true);
        if (notifications != null) {
            for (FulongNotificationJson notification : notifications) {
                text.append(notification.getText()).append("\n\n");
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_notification)
                .setMessage(text.toString().trim())
                .setPositiveButton(R.string.ok_button, null)
                .show();
    }

    public SearchView getSearchView() {
        return searchView;
    }

    public MenuItem getSearchMenuItem() {
        return searchMenuItem;
    }

    public void setSearchExpanded(boolean expanded) {
        searchExpanded = expanded;
    }

    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    public String getAccountName() {
        return ((RemoteApp) getApplication()).getSettings().getLoginName();
    }

    /**
     * Asks the computer list to reload after the delay; a new request replaces a pending one.
     */
    public void scheduleRefresh(long delayMillis) {
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, delayMillis);
    }

    /**
     * Opens the remote session screen, or the file transfer screen for a file transfer, with the
     * computer and the session options as extras.
     */
    @Override
    public void onSessionRequested(ServerListItem server, SessionConfig sessionConfig) {
        log.trace("server:{} type:{}", server, sessionConfig.sessionType);
        Intent intent = new Intent(this, sessionConfig.sessionType == Session.SESSION_TYPE.FILE_TRANSFER
                ? FileTransferActivity.class : SessionSingleActivity.class);
        intent.putExtra(ServerBean.class.getCanonicalName(), server.getServer());
        intent.putExtra(SessionConfig.class.getCanonicalName(), sessionConfig);
        startActivity(intent);
    }

    /**
     * Ends a session that runs on this device.
     */
    public void closeSession(Long sessionId) {
        Intent intent = new Intent(this, ClientService.class);
        intent.setAction("com.galsario.remote.action.STOP_SESSION");
        intent.putExtra("SessionId", sessionId.longValue());
        startService(intent);
    }

    /**
     * Asks before ending a session that runs on this device.
     */
    public void quitSession(final long sessionId, String serverName) {
        new AlertDialog.Builder(this)
                .setTitle(serverName)
                .setMessage(R.string.force_disconnect_session_message_pre)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeSession(sessionId);
                        scheduleRefresh(5000);
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, null)
                .show();
    }

    /**
     * The account can no longer sign in as it did; confirming signs out when asked to.
     */
    public void showFirstTimeLoginError(final boolean signOut) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.oobe_logintimeout_diag_title)
                .setMessage(R.string.oobe_logintimeout_firsttime_diag_err_desc)
                .setCancelable(false)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (signOut) {
                            signOut();
                        }
                    }
                })
                .show();
    }

    /**
     * The sign-in has expired; confirming goes back to the sign-in screen.
     */
    public void showLoginTimeoutDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.oobe_logintimeout_diag_title)
                .setMessage(TextUtils.isEmpty(message) ? getString(R.string.oobe_logintimeout_firsttime_diag_err_desc) : message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signOut();
                    }
                })
                .show();
    }

    private void signOut() {
        ((RemoteApp) getApplication()).logoutAndRestart(false, true, false);
        finish();
    }

    /**
     * The proxy asks for credentials; once they are given the computer list reloads.
     */
    public void showProxyDialog() {
        if (getSupportFragmentManager().findFragmentByTag("ProxyAuthorizationDialogFragment") != null) {
            return;
        }
        ProxyAuthDialogFragment dialog = new ProxyAuthDialogFragment();
        dialog.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                scheduleRefresh(0);
            }
        });
        dialog.show(getSupportFragmentManager(), "ProxyAuthorizationDialogFragment");
    }
}
