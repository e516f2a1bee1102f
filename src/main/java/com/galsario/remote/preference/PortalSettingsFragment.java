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
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);

        final PreferenceScreen preferenceScreen = a();

        preferenceScreen.c(a(R.string.pref_key_about)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                z().a().b(R.id.preference_content, new FragmentAbout()).addToBackStack(null).b();
                return true;
            }
        });

        prefHelper = new AppPreferences(v());

        final SwitchPreference developerModePref = (SwitchPreference) a().c(a(R.string.prefs_key_debug_mode));
        developerModePref.f(prefHelper.isDebugMode());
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

        final SwitchPreference bypassProxyPref = (SwitchPreference) a()
                .c(a(R.string.pref_key_bypass_proxy));
        bypassProxyPref.f(!prefHelper.isProxyEnabled());
        bypassProxyPref.setOnPreferenceChangeListener((Preference preference, Object o) -> onBypassProxyChanged(preference, o));

        final Preference sendLogPref = preferenceScreen.c(a(R.string.prefs_screen_send_log));
        sendLogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                LOG.trace("key:{}", preference.B());
                final Fragment fragment = new SendLogFragment();
                final Bundle bundle = new Bundle();
                bundle.putBoolean("ARGUMENT_KEY_ANONYMOUS_UPLOAD", true);
                fragment.g(bundle);

                z().a().b(R.id.preference_content, fragment).addToBackStack(null).b();
                return true;
            }
        });

        //Preference Development Mode
        final SwitchPreference developmentModePref = (SwitchPreference) a()
                .c(a(R.string.prefs_key_dev_backend));
        developmentModePref.f(prefHelper.isDevBackendEnabled());
        developmentModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                LOG.trace("KEY_ENABLE_DEV_BACKEND newValue:" + o);
                Boolean newValue = (Boolean) o;
                try {
                    ((RemoteApp) v().getApplicationContext()).logoutAndRestart(true, false, false);

                    v().finish();
                } catch (Exception e) {
                    // ignored
                }
                return true;
            }
        });

        // Preference allow ignore certificate
        final SwitchPreference preferenceAllowIgnoreCert = (SwitchPreference) preferenceScreen.c(a(R.string.pref_key_allow_ignore_untrusted_certificate));
        preferenceAllowIgnoreCert.f(prefHelper.isAllowIgnoreUntrustedCertificate());
    }

    private boolean onBypassProxyChanged(Preference preference, Object o) {
        Boolean newValue = (Boolean) o;
        prefHelper.setProxyEnabled(!newValue);
        String proxyUsername = null;
        String proxyPassword = null;
        if (!newValue) {
            proxyUsername = prefHelper.getProxyUser();
            proxyPassword = prefHelper.getProxyPassword();
        }

        FulongContext.getInstance(null).setProxyEnabled(!newValue);
        FulongContext.getInstance(null).setProxyCredentials(proxyUsername, proxyPassword);
        // Update fulong proxy
        ConfigUpdater.getInstance().updateProxy(!newValue, proxyUsername, proxyPassword);

        // Update session tracker proxy
        TrackingHub.CasTrackingManager.getInstance().updateProxy(!newValue, proxyUsername, proxyPassword);
        return true;
    }

    @Override
    public void P() {
        super.P();
    }

    @Override
    public void k() {
        super.k();
        final AppCompatActivity activity = (AppCompatActivity) v();
        final ActionBar actionBar = activity.g();
        if (actionBar != null) {
            actionBar.a(R.string.menu_setting);
        }

        final Preference developmentCategoryPref = a().c(a(R.string.pref_key_category_development));
        setPreferenceEnabledRecursive(developmentCategoryPref, prefHelper.isDevelopmentMode());
        if (prefHelper.isDevelopmentMode()) {
            Preference preference = a().c(a(R.string.prefs_key_dev_backend));
            setPreferenceEnabledRecursive(preference, false);
        }
    }

    private static void setPreferenceEnabledRecursive(final Preference preference, final boolean enable) {
        preference.b(enable);
        if (preference instanceof PreferenceGroup) {
            final PreferenceGroup group = (PreferenceGroup) preference;
            for (int i = 0, c = group.c(); i < c; i++) {
                setPreferenceEnabledRecursive(group.i(i), enable);
            }
        }
    }

    @Override
    public void m() {
        if (i() != null)
            i().setAdapter(null);
        super.m();
    }
}
