package com.galsario.remote.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.galsario.remote.AnalyticsTracker;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.bean.AccountInfo;
import com.galsario.remote.flavor.DefaultUriChain;
import com.galsario.remote.link.LinkTarget;
import com.galsario.remote.login2.RemoteSession.SessionState;
import com.galsario.remote.preference.AppPreferences;
import com.galsario.remote.utils.ActivityHelper;
import com.galsario.remote.utils.ServerQueryHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private CloudStandIn cloud;
    private RemoteApp app;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start(0);
        System.setProperty("fulong.status.url", cloud.getUrl());
        app = (RemoteApp) RuntimeEnvironment.getApplication();
        new AppPreferences(app).setRememberMe(true);
    }

    @After
    public void stopCloud() {
        app.getSettings().logout();
        cloud.stop();
    }

    @Test
    public void passwordSignInIsSavedEncryptedAndAutoLoginReusesIt() {
        SignInHarness form = new SignInHarness(app);
        form.signIn("alice@example.com", "alice-pass", cloud.getUrl(), false);
        form.await(SessionState.ST_LOGGED);
        assertTrue(form.showed("signed in"));
        assertEquals("alice@example.com", app.getSettings().getLoginName());

        String stored = new AppPreferences(app).getSharedPreferences().getString("SP_KEY_CLOUD_PWD_ENHANCED", null);
        assertNotEquals("alice-pass", stored);
        assertFalse(stored.isEmpty());
        assertEquals("alice-pass", app.getClientManager().getCloudAccount().password);

        form.presenter.stopObserving();
        app.getSettings().logout();
        SignInHarness again = new SignInHarness(app);
        assertEquals("alice@example.com", again.form.userEdit.getText().toString());
        assertEquals("alice-pass", again.form.passwordEdit.getText().toString());
        again.presenter.start(again.request(false, true));
        again.await(SessionState.ST_LOGGED);
    }

    @Test
    public void anEmptyEmailIsRefusedBeforeAnyRequest() {
        SignInHarness form = new SignInHarness(app);
        form.form.passwordEdit.setText("alice-pass");
        form.form.domainEdit.setText(cloud.getUrl());
        assertThrows(IllegalArgumentException.class, () -> form.request(false, false));
        assertEquals(SessionState.ST_UNINIT, app.getSettings().getState());
    }

    @Test
    public void anUnfinishedSingleSignOnFailsAndIsRevoked() throws Exception {
        new AppPreferences(app).setLoginMode(1);
        SignInHarness form = new SignInHarness(app);
        form.signIn("carol@example.com", "", cloud.getUrl(), false);
        form.awaitThat(() -> form.showed("sso "));
        String page = ssoPage(form);

        form.presenter.resumeLogin(null);
        form.await(SessionState.ST_STOPPED);
        assertTrue(form.showed("state ST_FAILED"));
        form.awaitThat(() -> post(page, "password=carol-pass").contains("name=\"xauth-email\" content=\"\""));
    }

    @Test
    public void aSignInLinkFillsAndLocksTheForm() {
        LinkTarget link = new DefaultUriChain().setUri(Uri.parse("remote://login?user=Bob%40example.com&password=bob-pass&center="
                + Uri.encode(cloud.getUrl()) + "&lock=1")).resolve();
        SignInHarness form = new SignInHarness(app);
        form.form.update(LoginForm.LoginMode.URILaunch, link, false);
        assertEquals("bob@example.com", form.form.userEdit.getText().toString());
        assertEquals(cloud.getUrl(), form.form.domainEdit.getText().toString());
        assertFalse(form.form.rememberCheck.isEnabled());

        form.presenter.start(form.request(false, false));
        form.await(SessionState.ST_LOGGED);
        assertNull("a locked link's account is not kept", app.getClientManager().getCloudAccount().email);
    }

    @Test
    public void savedAccountsAreListedSwitchedToAndDeleted() {
        SignInHarness form = new SignInHarness(app);
        form.signIn("bob@example.com", "bob-pass", cloud.getUrl(), true);
        form.await(SessionState.ST_LOGGED);
        app.getSettings().logout();
        form.signIn("alice@example.com", "alice-pass", cloud.getUrl(), true);
        form.await(SessionState.ST_LOGGED);
        app.getSettings().logout();

        ActivityHelper helper = new ActivityHelper(app);
        List<AccountInfo> saved = new ServerQueryHelper.Builder().sort(helper.getAccounts(0));
        assertEquals(2, saved.size());
        AccountInfo alice = saved.get(0);
        assertEquals("Alice", alice.getName());
        assertEquals(cloud.getUrl(), alice.getGateway());

        AccountInfo bob = saved.get(1);
        form.signIn(bob.getEmail(), bob.getPassword(), bob.getGateway(), false);
        form.await(SessionState.ST_LOGGED);
        assertEquals("bob@example.com", app.getSettings().getLoginName());

        helper.deleteAccount(bob.getEmail(), bob.getGateway());
        assertEquals(1, helper.getAccounts(0).size());
        assertNull(helper.findAccount("bob@example.com", null));
    }

    @Test
    public void featuresAndTeamsStayUnpaidUntilTheAccountPays() {
        SignInHarness form = new SignInHarness(app);
        form.signIn("alice@example.com", "alice-pass", cloud.getUrl(), false);
        form.await(SessionState.ST_LOGGED);
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        assertFalse(tracker.isAnywhereAccessEnabled());
        assertFalse(tracker.isSosAvailable());
        assertEquals(0, tracker.getSosLevel());

        cloud.markPaid("alice@example.com");
        tracker.requestTeams();
        form.awaitThat(tracker::isBusinessTeamActive);
        assertTrue(tracker.isAnywhereAccessEnabled());
        assertTrue(tracker.getFeature("anywhere_access").isUsable());
    }

    private static String ssoPage(SignInHarness form) {
        for (String s : form.shown) {
            if (s.startsWith("sso ")) {
                return s.substring(4);
            }
        }
        throw new AssertionError("no single sign-on page was shown: " + form.shown);
    }

    /** What the page's form sends when the user signs in on it. */
    private static String post(String page, String fields) {
        try {
            Uri uri = Uri.parse(page);
            HttpURLConnection c = (HttpURLConnection) new URL(page.substring(0, page.indexOf('?'))).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(("session=" + uri.getQueryParameter("session") + "&" + fields).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                return body.toString("UTF-8");
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
