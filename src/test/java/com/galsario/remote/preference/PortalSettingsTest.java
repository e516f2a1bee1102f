package com.galsario.remote.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.task.FulongTeamsRequest;
import com.galsario.remote.CachattoExitActivity;
import com.galsario.remote.LoginPortalActivity;
import com.galsario.remote.PortalLoginFragment;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.service.ClientServiceApi;
import com.galsario.remote.service.SessionConfigurator;

import java.io.File;
import java.lang.reflect.Proxy;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;


import cloud.CloudStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.slf4j.LoggerFactory;

/**
 * The settings that the sign-in screen's menu opens (PortalSettingsFragment), each taking its
 * effect where the app reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalSettingsTest {
    private RemoteApp app;
    private LoginPortalActivity portal;
    private PreferencePortalActivity settings;
    private PortalSettingsFragment page;

    @Before
    public void openFromTheSignInMenu() {
        app = (RemoteApp) RuntimeEnvironment.getApplication();
        // The development category is open only in development mode.
        new AppPreferences(app).getSharedPreferences().edit().putBoolean("SP_KEY_DEVELOPMENT_MODE", true).commit();
        portal = Robolectric.buildActivity(LoginPortalActivity.class).setup().get();
        settings = SettingsTestSupport.open(portal, R.id.menu_setting, PreferencePortalActivity.class);
        page = SettingsTestSupport.page(settings);
    }

    private Preference find(int key) {
        return page.findPreference(app.getString(key));
    }

    @Test
    public void debugLogSwitchSetsTheLogLevel() {
        ch.qos.logback.classic.Logger root = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("ROOT");
        find(R.string.prefs_key_debug_mode).performClick();
        assertEquals(Level.DEBUG, root.getLevel());
        assertTrue(new AppPreferences(app).isDebugMode());

        find(R.string.prefs_key_debug_mode).performClick();
        assertEquals(Level.INFO, root.getLevel());
    }

    @Test
    public void bypassProxyTurnsTheProxyOffForTheCloudAndTheSessions() {
        find(R.string.pref_key_bypass_proxy).performClick();
        assertFalse(new AppPreferences(app).isProxyEnabled());
        assertFalse(app.getSettings().getFulongContext().isProxyEnabled());
        List<Object[]> proxies = new ArrayList<>();
        ClientServiceApi service = (ClientServiceApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {ClientServiceApi.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setProxy")) {
                        proxies.add(args);
                    }
                    return null;
                });
        SessionConfigurator.configureSession(app, service);
        assertEquals(null, proxies.get(0)[0]);

        // back on: the process-wide cloud settings return to their default
        find(R.string.pref_key_bypass_proxy).performClick();
        assertTrue(app.getSettings().getFulongContext().isProxyEnabled());
    }

    @Test
    public void allowUntrustedCertificatesLetsTheSignInScreenAcceptOne() throws Exception {
        assertEquals(app.getString(R.string.ok_button), certificateDialogButton());
        find(R.string.pref_key_allow_ignore_untrusted_certificate).performClick();
        assertTrue(new AppPreferences(app).isAllowIgnoreUntrustedCertificate());
        assertEquals(app.getString(R.string.ssl_cert_accept), certificateDialogButton());
    }

    /** The positive button of the dialog the sign-in screen shows for an untrusted server. */
    private String certificateDialogButton() throws Exception {
        PortalLoginFragment login = (PortalLoginFragment) portal.getSupportFragmentManager().findFragmentByTag("LoginFragment");
        login.verifyCertificate(new FulongTeamsRequest(app.getSettings().getFulongContext(), null),
                new X509Certificate[] {SettingsTestSupport.certificate()});
        DialogFragment dialog = (DialogFragment) login.getFragmentManager().findFragmentByTag("DIALOG_SSL_CERT_TAG");
        Button positive = ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        String text = positive.getText().toString();
        dialog.dismiss();
        SettingsTestSupport.idle();
        return text;
    }

    @Test
    public void developmentServerSwitchSignsOutAndRestarts() {
        SwitchPreference backend = (SwitchPreference) find(R.string.prefs_key_dev_backend);
        // The code keeps the switch itself disabled; its change still restarts the app.
        assertFalse(backend.isEnabled());
        backend.callChangeListener(true);
        // In this edition the restart is the exit task.
        Intent exit = shadowOf(app).getNextStartedActivity();
        assertEquals(CachattoExitActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aboutShowsTheVersion() {
        find(R.string.pref_key_about).performClick();
        FragmentAbout about = SettingsTestSupport.page(settings);
        TextView version = about.getView().findViewById(R.id.about_version);
        assertEquals("Version 3.4.4.1", version.getText().toString());
        assertEquals(app.getString(R.string.about_title), settings.getSupportActionBar().getTitle());
    }

    @Test
    public void sendLogsMailsTheLogFilesThroughTheFileProvider() throws Exception {
        // Without a sign-in the page asks the lookup server (a setting) for the upload region.
        CloudStandIn cloud = CloudStandIn.start(0);
        new AppPreferences(app).setFqdn(cloud.getUrl());
        SettingsTestSupport.forgetFileProviderRoots();
        find(R.string.prefs_screen_send_log).performClick();
        SendLogFragment sendLog = SettingsTestSupport.page(settings);
        sendLog.getView().findViewById(R.id.send_debug_log).performClick();

        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(app.getSupportEmail(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> logs = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getLogDirectory().listFiles().length, logs.size());
        Uri log = logs.get(0);
        assertEquals(app.getPackageName() + ".provider", log.getAuthority());
        assertTrue(new File(app.getLogDirectory(), log.getLastPathSegment()).isFile());
        assertNotNull(mail.getStringExtra(Intent.EXTRA_TEXT));

        // the page's link opens the newest log for reading
        sendLog.getView().findViewById(R.id.open_log).performClick();
        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.getPackageName() + ".provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        cloud.stop();
    }

    @Test
    public void webPageLoadsAndProceedsOnlyPastCertificatesTheAppTrusts() throws Exception {
        settings.getSupportFragmentManager().beginTransaction().replace(R.id.preference_content,
                new WebViewFragment.Args().setUrl("https://portal.example.com/help").setTitleRes(R.string.about_title)
                        .setAllowUntrustedCert(true).newFragment()).addToBackStack(null).commit();
        WebViewFragment web = SettingsTestSupport.page(settings);
        WebView view = web.getView().findViewById(R.id.webview);
        assertEquals("https://portal.example.com/help", shadowOf(view).getLastLoadedUrl());
        assertEquals(app.getString(R.string.about_title), settings.getSupportActionBar().getTitle());

        X509Certificate certificate = SettingsTestSupport.certificate();
        SslErrorHandler unknown = Shadow.newInstanceOf(SslErrorHandler.class);
        shadowOf(view).getWebViewClient().onReceivedSslError(view, unknown,
                new SslError(SslError.SSL_UNTRUSTED, certificate, "https://portal.example.com/help"));
        SettingsTestSupport.idle();
        assertFalse(shadowOf(unknown).wasProceedCalled());
        assertTrue(shadowOf(unknown).wasCancelCalled());
        DialogFragment warning = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("DIALOG_SSL_CERT_TAG");
        ((AlertDialog) warning.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsTestSupport.idle();

        // a certificate accepted for another host does not pass for this one
        app.getSessionManager().addCertificate("portal", certificate);
        SslErrorHandler elsewhere = Shadow.newInstanceOf(SslErrorHandler.class);
        shadowOf(view).getWebViewClient().onReceivedSslError(view, elsewhere,
                new SslError(SslError.SSL_UNTRUSTED, certificate, "https://portal.example.com/help"));
        assertFalse(shadowOf(elsewhere).wasProceedCalled());
        SettingsTestSupport.idle();
        ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("DIALOG_SSL_CERT_TAG")).dismiss();
        SettingsTestSupport.idle();

        app.getSessionManager().addCertificate("portal.example.com", certificate);
        SslErrorHandler trusted = Shadow.newInstanceOf(SslErrorHandler.class);
        shadowOf(view).getWebViewClient().onReceivedSslError(view, trusted,
                new SslError(SslError.SSL_UNTRUSTED, certificate, "https://portal.example.com/help"));
        assertTrue(shadowOf(trusted).wasProceedCalled());
    }
}
