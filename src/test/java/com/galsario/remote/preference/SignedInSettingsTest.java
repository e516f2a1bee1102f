package com.galsario.remote.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.CachattoExitActivity;
import com.galsario.remote.MainActivity;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.bean.AccountInfo;
import com.galsario.remote.command.CommandQueue;
import com.galsario.remote.login2.RemoteSession;
import com.galsario.remote.server.ServerListItem;
import com.galsario.remote.server.ServerProbe;
import com.galsario.remote.server.ServerStorageImpl;
import com.galsario.remote.service.ClientService;
import com.galsario.remote.service.ClientServiceApi;
import com.galsario.remote.service.SessionConfigurator;
import com.galsario.remote.utils.ActivityHelper;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The signed-in user's settings and account page, opened from the main screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedInSettingsTest {
    private CloudStandIn cloud;
    private RemoteApp app;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start(0);
        System.setProperty("fulong.status.url", cloud.getUrl());
        app = (RemoteApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopCloud() {
        app.getSettings().logout();
        ServerProbe.release();
        cloud.stop();
    }

    private MainActivity signedIn(boolean saveAccount) {
        SettingsTestSupport.signIn(app, cloud, saveAccount);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private PreferenceViewActivity accountPage(MainActivity main) {
        PreferenceViewActivity settings = SettingsTestSupport.open(main, R.id.menu_account, PreferenceViewActivity.class);
        assertTrue(SettingsTestSupport.page(settings) instanceof GalsarioAccountFragment);
        return settings;
    }

    private static String text(PreferenceViewActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void runInBackgroundAndBypassProxyReachTheSessionService() {
        PreferenceViewActivity settings = SettingsTestSupport.open(signedIn(false), R.id.menu_setting, PreferenceViewActivity.class);
        SettingsFragment page = SettingsTestSupport.page(settings);
        // the account row shows who is signed in
        Preference account = ((androidx.preference.PreferenceGroup) page.findPreference(app.getString(R.string.prefs_category_account))).getPreference(0);
        assertTrue(account.getSummary().toString().endsWith("alice@example.com"));

        page.findPreference(app.getString(R.string.prefs_key_runin_background)).performClick();
        SettingsTestSupport.idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(null, 0, 0);
        SettingsTestSupport.idle();
        page.findPreference(app.getString(R.string.pref_key_bypass_proxy)).performClick();

        Map<Object, Object> options = new HashMap<>();
        ClientServiceApi service = (ClientServiceApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {ClientServiceApi.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setServiceOption")) {
                        options.put(args[0], args[1]);
                    } else if (method.getName().equals("setProxy")) {
                        options.put("proxy", args[0] + ":" + args[1]);
                    }
                    return null;
                });
        SessionConfigurator.configureSession(app, service);
        assertEquals(60, options.get(ClientService.ServiceOption.OPT_BACKGROUND_TIMEOUT));
        assertEquals("null:0", options.get("proxy"));
        assertFalse(app.getSettings().getFulongContext().isProxyEnabled());
        // back on: the process-wide cloud settings return to their default
        page.findPreference(app.getString(R.string.pref_key_bypass_proxy)).performClick();
    }

    @Test
    public void settingsWithoutASignInSendTheUserBack() {
        PreferenceViewActivity settings = Robolectric.buildActivity(PreferenceViewActivity.class).setup().get();
        assertTrue(settings.isFinishing());
        Intent exit = shadowOf(app).getNextStartedActivity();
        assertEquals(CachattoExitActivity.class.getName(), exit.getComponent().getClassName());
        // the account pages, as restored without a sign-in, send the user back as well
        for (Fragment page : new Fragment[] {new GalsarioAccountFragment(), new AccountInfoFragment()}) {
            settings.getSupportFragmentManager().beginTransaction().replace(R.id.preference_content, page).commitNow();
            assertEquals(CachattoExitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aRefusedCloudAnswerOnTheAccountPageSignsOut() {
        PreferenceViewActivity settings = accountPage(signedIn(false));
        // as a cloud task reports a refusal (status 3)
        CommandQueue.getInstance().setError("token revoked");
        CommandQueue.getInstance().setStatus(3);
        SettingsTestSupport.idle();
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("token revoked", ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsTestSupport.idle();
        CommandQueue.getInstance().reset();
        assertEquals(RemoteSession.SessionState.ST_STOPPED, app.getSettings().getState());
        Intent exit = shadowOf(app).getNextStartedActivity();
        assertEquals(CachattoExitActivity.class.getName(), exit.getComponent().getClassName());
    }

    @Test
    public void accountPageShowsTheAccountAndUpClosesTheSettings() {
        PreferenceViewActivity settings = accountPage(signedIn(false));
        assertEquals("alice@example.com", text(settings, R.id.email_text));
        assertEquals(cloud.getUrl(), text(settings, R.id.gateway_text));
        // without the business team there is no account information to show
        assertEquals(View.GONE, settings.findViewById(R.id.accountifo_link).getVisibility());

        settings.onSupportNavigateUp();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void accountInformationShowsTheTeamsFromTheCloud() {
        cloud.markPaid("alice@example.com");
        PreferenceViewActivity settings = accountPage(signedIn(false));
        settings.findViewById(R.id.accountifo_link).performClick();
        AccountInfoFragment info = SettingsTestSupport.page(settings);
        ListView teams = info.getView().findViewById(R.id.list_view);
        // the header row, then the business team
        SettingsTestSupport.await(() -> teams.getAdapter().getCount() == 2);
        TeamInfo team = (TeamInfo) teams.getAdapter().getItem(1);
        assertEquals(app.getString(R.string.settings_account_info), team.getName());
        assertTrue(team.getDetail().getName().endsWith("'s team"));
        assertEquals("owner", team.getDetail().getUser().getRole());
    }

    @Test
    public void reconnectSignsInAgain() {
        PreferenceViewActivity settings = accountPage(signedIn(false));
        app.getSettings().logout();
        SettingsTestSupport.await(() -> app.getSettings().getState() == RemoteSession.SessionState.ST_STOPPED);
        // The stopped session leaves the button shown and enabled; its click signs in with the same account.
        SettingsTestSupport.idle();
        View reconnect = settings.findViewById(R.id.reconnect_button);
        assertEquals(View.VISIBLE, reconnect.getVisibility());
        assertTrue(reconnect.isEnabled());
        reconnect.performClick();
        SettingsTestSupport.await(() -> app.getSettings().getState() == RemoteSession.SessionState.ST_LOGGED);
    }

    @Test
    public void signOutForgetsTheSavedAccountAndExits() {
        PreferenceViewActivity settings = accountPage(signedIn(true));
        ActivityHelper accounts = new ActivityHelper(app);
        assertEquals("alice@example.com", accounts.getAccounts(0).get(0).getEmail());

        settings.findViewById(R.id.sign_out_btn).performClick();
        for (AccountInfo saved : accounts.getAccounts(0)) {
            assertFalse(saved.getEmail().equals("alice@example.com"));
        }
        assertEquals(RemoteSession.SessionState.ST_STOPPED, app.getSettings().getState());
        Intent exit = shadowOf(app).getNextStartedActivity();
        assertEquals(CachattoExitActivity.class.getName(), exit.getComponent().getClassName());
    }

    @Test
    public void clearCredentialsWipesTheComputersSavedSignIns() {
        MainActivity main = signedIn(false);
        ServerProbe probe = ServerProbe.getInstance(app);
        SettingsTestSupport.await(() -> !probe.getServerItems().isEmpty());
        ServerListItem computer = probe.getServerItems().iterator().next();
        // saved as the session screen saves an OS sign-in
        computer.setOsAcct("dave").setExtraInfo("dave-pass");
        ServerStorageImpl store = new ServerStorageImpl("alice@example.com");
        store.writeItem(app, computer);

        PreferenceViewActivity settings = accountPage(main);
        settings.findViewById(R.id.clearall_osc_link).performClick();
        SettingsTestSupport.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsTestSupport.idle();

        ServerListItem stored = new ServerListItem(computer.getServer());
        store.readItem(app, stored);
        assertEquals(null, stored.getOsAcct());
    }
}
