/*
 * Main settings screen built from an XML preference tree. onCreate checks the login and wires each
 * preference to AppPreferences values and change handlers. It may also open the account or about
 * page at once when the launching intent asks for it through ARG_KEY_PREFS_CODE. Those pages get
 * this fragment as target with that code as request code, and onActivityResult finishes the
 * activity when one of those codes comes back. Between onStart and onStop a login-state observer
 * refreshes the account row on the UI thread, and the proxy switch spreads its settings to several
 * networking singletons.
 */
package com.galsario.remote.preference;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.json.FulongVerifyJson;
import com.galsario.remote.AccountItem;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.crypto.CryptoHelper;
import com.galsario.remote.login2.FulongContext;
import com.galsario.remote.login2.LoginController2;
import com.galsario.remote.login2.RemoteSession;
import com.galsario.remote.preference.widget.WidgetListPreference;
import com.galsario.remote.preference.widget.WidgetPreference;
import com.galsario.remote.session.TrackingHub;
import com.galsario.fulong.tracking.ConfigUpdater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsFragment extends PreferenceFragmentCompat {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Remote");

    /**
     * Session source; its observer is added in onStart and removed in onStop, so those two calls
     * must stay paired.
     */
    private LoginController2 accountSession;
    /**
     * First child of the account category; nulled in onDestroyView so late state updates skip it.
     */
    private WidgetPreference accountPreference;
    /**
     * Account captured once in onCreate; its server URL and email form the account row's summary.
     */
    private AccountItem sessionInfo;

    private AppPreferences prefHelper = null;


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_settings, rootKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.trace("");

        prefHelper = new AppPreferences(getActivity());
        accountSession = ((RemoteApp) getActivity().getApplication()).getSettings();
        // Captured before the login check; when it is null the check below restarts and returns.
        sessionInfo = accountSession.getAccount();
        if (accountSession.isLoginNeeded() || accountSession.getAccount() == null) {
            ((RemoteApp) getActivity().getApplicationContext()).logoutAndRestart(false, true, false);
            getActivity().finish();
            return;
        }

        Preference root = getPreferenceScreen().findPreference(getString(R.string.prefs_category_account));
        // The whole account category is disabled, so its row only displays what LoginStateUpdater
        // fills in.
        setEnabledRecursive(root, false);
        // Relies on the account category being a group with at least one child; the first child is
        // the row updated on state changes.
        accountPreference = (WidgetPreference) ((PreferenceGroup) root).getPreference(0);

        Bundle args = getActivity().getIntent().getExtras();
        if (args != null) {
            // 0 when the extra is absent, which opens nothing; 1 and 2 open the account or about
            // page at once, and those codes come back to onActivityResult.
            int prefCode = args.getInt("ARG_KEY_PREFS_CODE", 0);
            switch (prefCode) {
                case 1:
                    showFragment(GalsarioAccountFragment.class, "GalsarioAccountFragment", prefCode, true);
                    break;
                case 2:
                    showFragment(FragmentAbout.class, "FragmentAbout", prefCode, true);
                    break;
            }
        }

        Preference usertracking = getPreferenceScreen().findPreference(getString(R.string.prefs_key_user_tracking));
        // The tracking switch is shown but cannot be changed from this screen.
        usertracking.setEnabled(false);


        PreferenceScreen prefsScreen = getPreferenceScreen();
        Preference pref = (Preference) prefsScreen.findPreference(getString(R.string.prefs_screen_about));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                FragmentManager manager = getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                FragmentAbout about = new FragmentAbout();
                transaction.replace(R.id.preference_content, about);
                // Back returns from the about page to this list; the send-log page below is opened
                // the same way.
                transaction.addToBackStack(null);
                transaction.commit();

                return true;
            }
        });

        pref = (Preference) prefsScreen.findPreference(getString(R.string.prefs_screen_send_log));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                FragmentManager manager = getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                SendLogFragment log = new SendLogFragment();
                transaction.replace(R.id.preference_content, log);
                transaction.addToBackStack(null);
                transaction.commit();

                return true;
            }
        });

        WidgetListPreference pref_runinbackground = (WidgetListPreference)
                getPreferenceScreen().findPreference(getString(R.string.prefs_key_runin_background));

        if (pref_runinbackground != null) {
            String state = prefHelper.getBackgroundTimeout(getContext());
            pref_runinbackground.setValue(state);
            // The preference does not save itself; onRunInBackgroundChanged writes the chosen
            // value.
            pref_runinbackground.setPersistent(false);
            pref_runinbackground.setOnPreferenceChangeListener((prefs, newValue) -> onRunInBackgroundChanged(prefs, newValue));
        }

        SwitchPreference pref_debugmode = (SwitchPreference)
                getPreferenceScreen().findPreference(getString(R.string.prefs_key_debug_mode));
        pref_debugmode.setChecked(prefHelper.isDebugMode());
        // Accepts every change without further handling.
        pref_debugmode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference prefs, Object newValue) {
                return true;
            }
        });

        SwitchPreference pref_bypassproxy = (SwitchPreference)
                getPreferenceScreen().findPreference(getString(R.string.pref_key_bypass_proxy));
        // The switch shows the inverse of the stored flag: proxy enabled means unchecked.
        pref_bypassproxy.setChecked(!prefHelper.isProxyEnabled());
        pref_bypassproxy.setOnPreferenceChangeListener((prefs, newValue) -> onBypassProxyChanged(prefs, newValue));

        SwitchPreference pref_development_mode = (SwitchPreference)
                getPreferenceScreen().findPreference(getString(R.string.prefs_key_dev_backend));
        pref_development_mode.setChecked(prefHelper.isDevBackendEnabled());
        // Any change logs out and restarts the app, then finishes this activity; the value is
        // accepted whether or not that throws.
        pref_development_mode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference prefs, Object newValue) {
                Boolean isDev = (Boolean) newValue;
                try {
                    ((RemoteApp) getActivity().getApplicationContext()).logoutAndRestart(true, false, false);
                    getActivity().finish();
                } catch (Exception e) {
                    return true;
                }
                return true;

            }
        });

        SwitchPreference pref_allow_ignore_untrusted_certificate = (SwitchPreference)
                prefsScreen.findPreference(getString(R.string.pref_key_allow_ignore_untrusted_certificate));
        // Reflects the stored flag only; no change listener is attached here.
        pref_allow_ignore_untrusted_certificate.setChecked(prefHelper.isAllowIgnoreUntrustedCertificate());
    }

    /**
     * Writes the chosen string under the preference's own key in its SharedPreferences; apply
     * makes the write asynchronous.
     */
    private static boolean onRunInBackgroundChanged(Preference prefs, Object newValue) {
        prefs.getSharedPreferences().edit().putString(prefs.getKey(), (String) newValue).apply();
        return true;
    }

    /**
     * Turning bypass on (newValue true) stores proxy enabled = false and sends null credentials;
     * turning it off stores true and sends the saved user name with the decrypted password.
     */
    private boolean onBypassProxyChanged(Preference prefs, Object newValue) {
        boolean bypassProxy = (Boolean) newValue;
        prefHelper.setProxyEnabled(!bypassProxy);

        String username = bypassProxy ? null : prefHelper.getProxyUserName();
        String password = null;
        try {
            password = bypassProxy ? null : CryptoHelper.getInstance(getContext()).decrypt(prefHelper.getEncryptedProxyPassword());
        } catch (Exception e) {
            LOG.warn("Decrypt proxy failed, error:\n", e);
        }
        // The same flag and credentials go to the Fulong context, ConfigUpdater and the tracking
        // manager, keeping the three in step.
        FulongContext.getInstance(null).setProxyEnabled(!bypassProxy);
        FulongContext.getInstance(null).setProxyCredentials(username, password);
        ConfigUpdater.getInstance().setProxy(!bypassProxy, username, password);
        TrackingHub.CasTrackingManager.getInstance().setProxy(!bypassProxy, username, password);

        return true;
    }

    /**
     * Adds the page only when no fragment with that tag exists, so repeated calls do not stack
     * copies.
     */
    private <T extends Fragment> void showFragment(Class<T> newFragment, String key, int prefsCode, boolean isAllowBack) {
        LOG.trace("");
        setHasOptionsMenu(false);
        Fragment pFragment;
        FragmentManager manager = getFragmentManager();
        if ((pFragment = manager.findFragmentByTag(key)) == null) {
            try {
                // Needs a public no-argument constructor; if instantiation fails pFragment stays
                // null and the next step's failure is caught and logged.
                pFragment = newFragment.newInstance();
            } catch (IllegalAccessException e) {
                LOG.error("FragmentGeneral newInstance exception:\n", e);
            } catch (java.lang.InstantiationException e) {
                LOG.error("FragmentGeneral newInstance exception:\n", e);
            }
            try {
                if (isAllowBack)
                    pFragment.setTargetFragment(this, prefsCode);
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.preference_content, pFragment, key).addToBackStack(null).commit();
            } catch (Exception e) {
                LOG.error("exception:\n", e);
            }
        } else {
            LOG.trace("fragment:{} already in stack", key);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.trace("");
    }

    @Override
    public void onStart() {
        super.onStart();
        LOG.trace("");
        Preference prefs_development = getPreferenceScreen().findPreference(getString(R.string.prefs_category_development));
        // Enables the development category only in development mode, then disables the dev-backend
        // switch again; the order matters because the category call would re-enable it.
        setEnabledRecursive(prefs_development, prefHelper.isDevelopmentMode());
        if (prefHelper.isDevelopmentMode())
            setEnabledRecursive(getPreferenceScreen().findPreference(getString(R.string.prefs_key_dev_backend)), false);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_header_setting);
        }

        // Registered on each start; onStop removes it so no updates arrive while stopped.
        accountSession.addStateListener(accountListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        LOG.trace("");

        accountSession.removeStateObserver(accountListener);
    }

    /**
     * Sets the flag on the preference and then, depth first, on every descendant of a group.
     */
    private static void setEnabledRecursive(Preference pref, boolean enabled) {
        pref.setEnabled(enabled);
        if (pref instanceof PreferenceGroup) {
            final PreferenceGroup group = (PreferenceGroup) pref;
            int count = group.getPreferenceCount();
            for (int i = 0; i < count; i++) {
                Preference preference = group.getPreference(i);
                setEnabledRecursive(preference, enabled);
            }
        }
    }

    private LoginController2.StateObserver accountListener = new LoginController2.StateObserver() {
        @Override
        public void onInfo(String info) {
        }

        @Override
        public void onError(String error) {
        }

        @Override
        public void onStateChanged(RemoteSession.SessionState state, int account, String sessionUID, Integer timeoutMs) {

            // Posts the update to the UI thread because it changes preference views.
            getActivity().runOnUiThread(new LoginStateUpdater(state));
        }
    };

    private class LoginStateUpdater implements Runnable {
        private RemoteSession.SessionState state;

        public LoginStateUpdater(RemoteSession.SessionState state) {
            this.state = state;
        }

        @Override
        public void run() {
            // Any exception, e.g. from getResources after the fragment is detached, is swallowed
            // and the update is dropped.
            try {
                // Defaults to not-logged-in; only ST_LOGGED shows logged-in, and every other state
                // keeps the default.
                String login_state = getResources().getString(R.string.oobe_notloggedin_hit);
                switch (state) {
                    case ST_LOGGING:
                    case ST_STOPPING:
                    case ST_STOPPED:
                        login_state = getResources().getString(R.string.oobe_notloggedin_hit);
                        break;
                    case ST_LOGGED:
                        login_state = getResources().getString(R.string.oobe_loggedin_hit);
                        break;
                    default:
                        break;
                }

                if (accountPreference != null) {
                    accountPreference.setValue(login_state);
                    FulongVerifyJson.FulongUserJson peipUser = accountSession.getUserInfo();
                    if (peipUser != null) {
                        // An empty name shows "--"; with no user info the title is left unchanged.
                        if (TextUtils.isEmpty(peipUser.getName())) {
                            accountPreference.setTitle("--");
                        } else {
                            accountPreference.setTitle(peipUser.getName());
                        }
                    }
                    if (sessionInfo != null) {
                        // An empty server URL clears the summary; otherwise it shows the URL on
                        // one line and the email on the next.
                        accountPreference.setSummary(TextUtils.isEmpty(sessionInfo.serverUrl) ? "" : sessionInfo.serverUrl + "\n" + sessionInfo.email);
                    }
                }
            } catch (Exception exe) {
            }

        }
    }

    @Override
    public void onDestroyView() {
        // Clears the row so a pending LoginStateUpdater skips its update once the view is gone.
        accountPreference = null;
        if (getListView() != null)
            getListView().setAdapter(null);

        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOG.trace("requestCode:{}, resultCode:{}", requestCode, resultCode);
        // Request codes 1 and 2 are the prefsCode values used by showFragment, so a result from
        // those pages closes the settings activity.
        if ((requestCode == 1
                || requestCode == 2)
                && getActivity() != null)
            getActivity().finish();
    }
}
