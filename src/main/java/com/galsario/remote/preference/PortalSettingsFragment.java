/*
 * Top-level settings screen built from an XML preference resource, with its switches set from
 * AppPreferences. About and send-log entries swap in child fragments on the preference_content
 * container. The debug switch changes the logback root level, dev-backend changes restart the app,
 * and the bypass-proxy switch pushes proxy settings to several networking components. onStart
 * enables the development category only in development mode and then disables the dev-backend
 * switch inside it.
 */
package com.galsario.remote.preference;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.tracking.ConfigUpdater;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.crypto.CryptoHelper;
import com.galsario.remote.login2.FulongContext;
import com.galsario.remote.session.TrackingHub;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalSettingsFragment extends PreferenceFragmentCompat {

    private final Logger LOG = LoggerFactory.getLogger("ST-Main");
    private AppPreferences prefHelper;

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        setPreferencesFromResource(R.xml.preference_portal_settings, s);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // PreferenceFragmentCompat.onCreate calls onCreatePreferences, so the screen exists once
        // super.onCreate returns.
        final PreferenceScreen preferenceScreen = getPreferenceScreen();

        preferenceScreen.findPreference(getString(R.string.pref_key_about)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getFragmentManager().beginTransaction().replace(R.id.preference_content, new FragmentAbout()).addToBackStack(null).commit();
                return true;
            }
        });

        // Created after the screen so it can set initial switch states. The listeners and onStart
        // read it later.
        prefHelper = new AppPreferences(getActivity());

        final SwitchPreference developerModePref = (SwitchPreference) getPreferenceScreen().findPreference(getString(R.string.prefs_key_debug_mode));
        // The listener only adjusts the root log level, for example true gives DEBUG and false
        // gives INFO. Returning true lets the switch persist the value itself.
        developerModePref.setChecked(prefHelper.isDebugMode());
        developerModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                LOG.trace("KEY_ENABLE_DEBUG newValue:" + o);
                Boolean newValue = (Boolean) o;
                // update log level
                LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
                ch.qos.logback.classic.Logger root = lc.getLogger(Logger.ROOT_LOGGER_NAME);
                root.setLevel(newValue ? Level.DEBUG : Level.INFO);
                return true;
            }
        });

        final SwitchPreference bypassProxyPref = (SwitchPreference) getPreferenceScreen()
                .findPreference(getString(R.string.pref_key_bypass_proxy));
        // The switch shows "bypass", the inverse of the stored proxy-enabled flag, so an enabled
        // proxy appears unchecked.
        bypassProxyPref.setChecked(!prefHelper.isProxyEnabled());
        bypassProxyPref.setOnPreferenceChangeListener((Preference preference, Object o) -> onBypassProxyChanged(preference, o));

        final Preference sendLogPref = preferenceScreen.findPreference(getString(R.string.prefs_screen_send_log));
        sendLogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                LOG.trace("key:{}", preference.getKey());
                final Fragment fragment = new SendLogFragment();
                final Bundle bundle = new Bundle();
                // Tells SendLogFragment to upload anonymously when opened from this screen.
                bundle.putBoolean("ARGUMENT_KEY_ANONYMOUS_UPLOAD", true);
                fragment.setArguments(bundle);

                getFragmentManager().beginTransaction().replace(R.id.preference_content, fragment).addToBackStack(null).commit();
                return true;
            }
        });

        //Preference Development Mode
        final SwitchPreference developmentModePref = (SwitchPreference) getPreferenceScreen()
                .findPreference(getString(R.string.prefs_key_dev_backend));
        developmentModePref.setChecked(prefHelper.isDevBackendEnabled());
        // Either direction logs out, restarts and finishes the activity. Failures there are
        // ignored, and returning true still lets the switch store the new value.
        developmentModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                LOG.trace("KEY_ENABLE_DEV_BACKEND newValue:" + o);
                Boolean newValue = (Boolean) o;
                try {
                    ((RemoteApp) getActivity().getApplicationContext()).logoutAndRestart(true, false, false);

                    getActivity().finish();
                } catch (Exception e) {
                    // ignored
                }
                return true;
            }
        });

        // Preference allow ignore certificate
        final SwitchPreference preferenceAllowIgnoreCert = (SwitchPreference) preferenceScreen.findPreference(getString(R.string.pref_key_allow_ignore_untrusted_certificate));
        // Only the initial state is set here; no change listener is attached.
        preferenceAllowIgnoreCert.setChecked(prefHelper.isAllowIgnoreUntrustedCertificate());
    }

    /**
     * A true value means bypass, so the proxy flag is stored as false. Credentials are loaded only
     * when the proxy is enabled; otherwise both stay null. If decryption fails, the username is
     * still applied with a null password.
     */
    private boolean onBypassProxyChanged(Preference preference, Object o) {
        Boolean newValue = (Boolean) o;
        prefHelper.setProxyEnabled(!newValue);
        String proxyUsername = null;
        String proxyPassword = null;
        if (!newValue) {
            proxyUsername = prefHelper.getProxyUserName();
            try {
                proxyPassword = CryptoHelper.getInstance(getContext()).decrypt(prefHelper.getEncryptedProxyPassword());
            } catch (Exception e) {
                LOG.warn("Decrypt proxy failed, error:\n", e);
            }
        }

        // The same enabled flag and credentials go to FulongContext, ConfigUpdater and the
        // tracking manager, so all three use one proxy setting.
        FulongContext.getInstance(null).setProxyEnabled(!newValue);
        FulongContext.getInstance(null).setProxyCredentials(proxyUsername, proxyPassword);
        // Update fulong proxy
        ConfigUpdater.getInstance().setProxy(!newValue, proxyUsername, proxyPassword);

        // Update session tracker proxy
        TrackingHub.CasTrackingManager.getInstance().setProxy(!newValue, proxyUsername, proxyPassword);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.menu_setting);
        }

        // The order matters: enabling the category recursively would also enable the dev-backend
        // switch, so it is disabled afterwards.
        final Preference developmentCategoryPref = getPreferenceScreen().findPreference(getString(R.string.pref_key_category_development));
        setPreferenceEnabledRecursive(developmentCategoryPref, prefHelper.isDevelopmentMode());
        if (prefHelper.isDevelopmentMode()) {
            Preference preference = getPreferenceScreen().findPreference(getString(R.string.prefs_key_dev_backend));
            setPreferenceEnabledRecursive(preference, false);
        }
    }

    /**
     * Applies enable to the preference and then depth-first to every child of any nested group.
     */
    private static void setPreferenceEnabledRecursive(final Preference preference, final boolean enable) {
        preference.setEnabled(enable);
        if (preference instanceof PreferenceGroup) {
            final PreferenceGroup group = (PreferenceGroup) preference;
            for (int i = 0, c = group.getPreferenceCount(); i < c; i++) {
                setPreferenceEnabledRecursive(group.getPreference(i), enable);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches the list adapter before the view is destroyed.
        if (getListView() != null)
            getListView().setAdapter(null);
        super.onDestroyView();
    }
}
