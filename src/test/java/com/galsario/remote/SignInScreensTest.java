package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.crypto.CryptoHelper;
import com.galsario.remote.login2.RemoteSession;
import com.galsario.remote.login3.SessionStateManager;
import com.galsario.remote.preference.AppPreferences;
import com.galsario.remote.utils.ActivityHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cloud.CloudStandIn;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest {
    private CloudStandIn cloud;
    private RemoteApp app;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start(0);
        System.setProperty("fulong.status.url", cloud.getUrl());
        app = (RemoteApp) RuntimeEnvironment.getApplication();
        forgetResetManager();
    }

    @After
    public void stopCloud() throws Exception {
        app.getSettings().logout();
        cloud.stop();
        forgetResetManager();
    }

    /** The reset screens' manager is made once a process, with that process's app: each test has its own app. */
    private static void forgetResetManager() throws Exception {
        Field instance = SessionStateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private LoginPortalActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, LoginPortalActivity.class.getName());
        return Robolectric.buildActivity(LoginPortalActivity.class, launch).setup().get();
    }

    private static void type(LoginPortalActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out; session " + app.getSettings().getState(), condition.getAsBoolean());
    }

    private void signIn(LoginPortalActivity activity, String email, String password) {
        type(activity, R.id.portal_email_text, email);
        type(activity, R.id.portal_gateway_text, cloud.getUrl());
        type(activity, R.id.portal_password_text, password);
        click(activity.findViewById(R.id.portal_login_button));
    }

    /** Clicks as a user does: only a shown, enabled view takes the click. */
    private static void click(View view) {
        shadowOf(view).checkedPerformClick();
    }

    /** The dialog of the dialog fragment shown under the tag, once it shows. */
    private static Dialog dialog(FragmentActivity activity, String tag) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            Fragment shown = f.getTag() != null && f.getTag().equals(tag) ? f : f.getChildFragmentManager().findFragmentByTag(tag);
            if (shown instanceof DialogFragment && ((DialogFragment) shown).getDialog() != null
                    && ((DialogFragment) shown).getDialog().isShowing()) {
                return ((DialogFragment) shown).getDialog();
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits until the app starts an activity, and checks that it is the expected one. */
    private Intent awaitStarted(Class<?> expected) {
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void signInWithEmailAndPasswordOpensTheMainScreen() {
        LoginPortalActivity activity = launch();
        signIn(activity, "alice@example.com", "alice-pass");

        Intent next = awaitStarted(MainActivity.class);
        assertTrue(activity.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("alice@example.com", main.getAccountName());

        // The cloud's system notice, read at sign-in, is behind the menu's Notices item.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_notification).isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_notification);
        assertEquals("Planned maintenance on Sunday 02:00-04:00 UTC.", text(ShadowDialog.getLatestDialog(), android.R.id.message));
    }

    @Test
    public void aWrongPasswordShowsTheServersReason() {
        LoginPortalActivity activity = launch();
        signIn(activity, "alice@example.com", "not-her-pass");

        await(() -> dialog(activity, "portal_failed_dialog") != null);
        Dialog failed = dialog(activity, "portal_failed_dialog");
        assertEquals("wrong e-mail or password (40100)", text(failed, android.R.id.message));
        assertTrue(app.getSettings().isLoginNeeded());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void anEmptyEmailKeepsSignInOff() {
        LoginPortalActivity activity = launch();
        type(activity, R.id.portal_gateway_text, cloud.getUrl());
        type(activity, R.id.portal_password_text, "alice-pass");
        View signIn = activity.findViewById(R.id.portal_login_button);
        assertFalse(signIn.isEnabled());

        // Enter in the password field goes to the missing e-mail instead of signing in.
        EditText password = activity.findViewById(R.id.portal_password_text);
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(activity.findViewById(R.id.portal_email_text).hasFocus());
        assertEquals(RemoteSession.SessionState.ST_UNINIT, app.getSettings().getState());
    }

    @Test
    public void twoStepVerificationTakesTheCodeAndTrustsTheDevice() {
        LoginPortalActivity activity = launch();
        signIn(activity, "erin@example.com", "erin-pass");

        await(() -> activity.getSupportFragmentManager().findFragmentByTag("Login2SVFragment") != null);
        View screen = activity.getSupportFragmentManager().findFragmentByTag("Login2SVFragment").getView();
        assertTrue(screen.findViewById(R.id.message_2sv).isShown());
        View send = screen.findViewById(R.id.portal_2sv_login_button);
        assertFalse(send.isEnabled());
        TextInputLayout code = screen.findViewById(R.id.portal_2sv_login_security_code_edit_wrapper);
        code.getEditText().setText(cloud.getTwoStepCode("erin@example.com"));
        click(screen.findViewById(R.id.trust_device_cb));
        click(send);

        awaitStarted(MainActivity.class);
        assertEquals("erin@example.com", app.getSettings().getLoginName());
        assertTrue(new AppPreferences(app).isTrustDevice());

        // The server now trusts this device: the next sign-in asks for no code.
        app.getSettings().logout();
        signIn(launch(), "erin@example.com", "erin-pass");
        awaitStarted(MainActivity.class);
    }

    @Test
    public void singleSignOnRunsThroughTheWebPage() throws Exception {
        new AppPreferences(app).setLoginMode(1);
        LoginPortalActivity activity = launch();
        type(activity, R.id.portal_email_text, "carol@example.com");
        type(activity, R.id.portal_gateway_text, cloud.getUrl());
        click(activity.findViewById(R.id.portal_login_button));

        await(() -> activity.getSupportFragmentManager().findFragmentByTag("WebViewFragment") != null);
        WebView page = activity.findViewById(R.id.ssoWebView);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(cloud.getUrl() + "/sso/login?"));
        // The snackbar's "save" lets the screen close by itself once the page says signed in.
        click(activity.findViewById(R.id.save));

        // The user signs in on the page; the browser loads the answer and runs the app's script.
        String answer = post(url, "session=" + Uri.parse(url).getQueryParameter("session") + "&password=carol-pass");
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:window.local_obj.showResult("));
        Object bridge = shadowOf(page).getJavascriptInterface("local_obj");
        Method showResult = bridge.getClass().getMethod("showResult", String.class, String.class);
        showResult.setAccessible(true);
        showResult.invoke(bridge, meta(answer, "xauth-email"), meta(answer, "xauth-result"));

        awaitStarted(MainActivity.class);
        assertEquals("carol@example.com", app.getSettings().getLoginName());
    }

    private static String meta(String html, String name) {
        Matcher m = Pattern.compile("<meta name=\"" + name + "\" content=\"([^\"]*)\"").matcher(html);
        assertTrue(html, m.find());
        return m.group(1);
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url.substring(0, url.indexOf('?'))).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private Uri link(String user, String password) {
        return Uri.parse("galsario://login?user=" + Uri.encode(user) + "&password=" + password
                + "&center=" + Uri.encode(cloud.getUrl()));
    }

    @Test
    public void aLinkOnTheLauncherFillsTheFormAndGoesOnToTheMainScreen() {
        Intent view = new Intent(Intent.ACTION_VIEW, link("bob@example.com", "bob-pass")).setClass(app, LoginPortalActivity.class);
        LoginPortalActivity activity = Robolectric.buildActivity(LoginPortalActivity.class, view).setup().get();
        assertEquals("bob@example.com", ((EditText) activity.findViewById(R.id.portal_email_text)).getText().toString());
        assertEquals(cloud.getUrl(), ((EditText) activity.findViewById(R.id.portal_gateway_text)).getText().toString());
        click(activity.findViewById(R.id.portal_login_button));

        Intent main = awaitStarted(MainActivity.class);
        assertEquals(view.getData(), main.getData());
        assertEquals("bob@example.com", app.getSettings().getLoginName());
    }

    @Test
    public void aLinkOpenedInThePortalScreenSignsInAtOnce() {
        Intent view = new Intent(Intent.ACTION_VIEW, link("bob@example.com", "bob-pass")).setClass(app, PortalCachattoActivity.class);
        PortalCachattoActivity activity = Robolectric.buildActivity(PortalCachattoActivity.class, view).setup().get();

        Intent main = awaitStarted(MainActivity.class);
        assertEquals(view.getData(), main.getData());
        assertTrue(activity.isFinishing());
        assertEquals("bob@example.com", app.getSettings().getLoginName());
    }

    @Test
    public void forgotPasswordOpensTheResetScreenThatSendsTheReset() {
        LoginPortalActivity activity = launch();
        type(activity, R.id.portal_gateway_text, cloud.getUrl());
        click(activity.findViewById(R.id.portal_login_forgot_password));
        shadowOf(Looper.getMainLooper()).idle();
        click(dialog(activity, "STEResetPasswordFragmentTag").findViewById(android.R.id.button1));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment reset = activity.getSupportFragmentManager().findFragmentByTag("ResetPasswordFragment");
        assertTrue(reset.isVisible());
        View send = reset.getView().findViewById(R.id.portal_forgot_button);
        TextInputLayout email = reset.getView().findViewById(R.id.portal_forgot_email_edit_wrapper);
        email.getEditText().setText("alice@");
        assertFalse(send.isEnabled());
        assertEquals(activity.getString(R.string.portal_forgot_email_error), email.getError().toString());
        email.getEditText().setText("alice@example.com");
        click(send);

        // Once the cloud has sent the mail the screen closes, back to the sign-in form.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("ResetPasswordFragment") == null);
        assertTrue(activity.findViewById(R.id.portal_login_button).isShown());
        assertNull(dialog(activity, "forgot_pwd_failed_dialog"));
    }


    @Test
    public void staySignedInSignsInAtTheNextStart() {
        LoginPortalActivity activity = launch();
        click(activity.findViewById(R.id.portal_login_stay_login));
        signIn(activity, "bob@example.com", "bob-pass");
        awaitStarted(MainActivity.class);
        app.getSettings().logout();

        // The next start fills the form with the saved account and signs in by itself.
        LoginPortalActivity next = launch();
        assertEquals("bob@example.com", ((EditText) next.findViewById(R.id.portal_email_text)).getText().toString());
        awaitStarted(MainActivity.class);
        assertEquals("bob@example.com", app.getSettings().getLoginName());
    }

    @Test
    public void theAccountPopupSwitchesToAndDeletesSavedAccounts() {
        new AppPreferences(app).setRememberMe(true);
        for (String name : new String[] {"bob", "alice"}) {
            signIn(launchWithoutAutoSignIn(), name + "@example.com", name + "-pass");
            awaitStarted(MainActivity.class);
            app.getSettings().logout();
        }
        LoginPortalActivity activity = launchWithoutAutoSignIn();
        EditText email = activity.findViewById(R.id.portal_email_text);
        email.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, email.getWidth() - 2, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.account_switch_recycler_view);
        assertEquals(2, list.getChildCount());
        assertEquals("alice@example.com", ((TextView) list.getChildAt(0).findViewById(R.id.user_account)).getText().toString());

        // Swiping bob's row away deletes his saved account.
        swipe(list, list.getChildAt(1));
        assertEquals(1, list.getAdapter().getItemCount());
        assertNull(new ActivityHelper(app).findAccount("bob@example.com", null));

        // Tapping alice's row fills the form with her account and signs in.
        View alice = list.getChildAt(0);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, alice.getX() + 5, alice.getY() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, alice.getX() + 5, alice.getY() + 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alice@example.com", email.getText().toString());
        awaitStarted(MainActivity.class);
        assertEquals("alice@example.com", app.getSettings().getLoginName());
    }

    /** The sign-in screen as the app restarts it after a sign-out: no automatic sign-in. */
    private LoginPortalActivity launchWithoutAutoSignIn() {
        Intent launch = new Intent(app, LoginPortalActivity.class).putExtra("AUTO_SIGNIN", false);
        return Robolectric.buildActivity(LoginPortalActivity.class, launch).setup().get();
    }

    /** Drags the row sideways across the list and lets the swipe animation end. */
    private static void swipe(RecyclerView list, View row) {
        float y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void signingOutStopsTheSessionAndExitsTheApp() {
        signIn(launch(), "alice@example.com", "alice-pass");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, awaitStarted(MainActivity.class)).setup().get();

        // The prompt the computer list shows once the cloud no longer takes the sign-in.
        main.showLoginTimeoutDialog("signed in elsewhere");
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("signed in elsewhere", text(prompt, android.R.id.message));
        click(prompt.findViewById(android.R.id.button1));

        assertTrue(main.isFinishing());
        assertTrue(app.getSettings().isLoginNeeded());
        Intent exit = awaitStarted(CachattoExitActivity.class);
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        CachattoExitActivity last = Robolectric.buildActivity(CachattoExitActivity.class, exit).setup().get();
        assertTrue(last.isFinishing());
    }

    @Test
    public void helpAndContactOpenFromTheMenu() {
        LoginPortalActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog help = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("AccountHelpDialogFragment")).getDialog();
        assertTrue(help.isShowing());
        click(help.findViewById(R.id.help_alert_ok));
        assertFalse(help.isShowing());

        shadowOf(activity).clickMenuItem(R.id.menu_contact);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(app.getSupportEmail(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Support request "));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android: " + android.os.Build.VERSION.RELEASE));
    }

    @Test
    public void aProxyThatWantsCredentialsAsksForThemAndSignInGoesOn() throws Exception {
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
            exchange.sendResponseHeaders(407, -1);
            exchange.close();
        });
        proxy.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        try {
            LoginPortalActivity activity = launch();
            signIn(activity, "alice@example.com", "alice-pass");
            await(() -> dialog(activity, "ProxyAuthorizationDialogFragment") != null);
            Dialog ask = dialog(activity, "ProxyAuthorizationDialogFragment");
            ((EditText) ask.findViewById(R.id.name_edittext)).setText("proxy-user");
            ((EditText) ask.findViewById(R.id.pwd_edittext)).setText("proxy-pass");
            click(ask.findViewById(android.R.id.button1));

            AppPreferences prefs = new AppPreferences(app);
            assertEquals("proxy-user", prefs.getProxyUserName());
            assertEquals("proxy-pass", CryptoHelper.getInstance(app).decrypt(prefs.getEncryptedProxyPassword()));
            // OK signs in again with the credentials.
            awaitStarted(MainActivity.class);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.stop(0);
        }
    }

    @Test
    public void aGatewayThatIsNoWebAddressIsRefusedBeforeAnyRequest() {
        LoginPortalActivity activity = launch();
        type(activity, R.id.portal_email_text, "alice@example.com");
        type(activity, R.id.portal_gateway_text, "ftp://gateway.example");
        type(activity, R.id.portal_password_text, "alice-pass");
        click(activity.findViewById(R.id.portal_login_button));

        Dialog failed = dialog(activity, "portal_failed_dialog");
        assertEquals(activity.getString(R.string.portal_bad_api_address), text(failed, android.R.id.message));
        assertEquals(RemoteSession.SessionState.ST_UNINIT, app.getSettings().getState());
    }

    @Test
    public void aWrongTwoStepCodeIsRefusedWithTheServersReason() {
        LoginPortalActivity activity = launch();
        signIn(activity, "erin@example.com", "erin-pass");
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("Login2SVFragment") != null);
        View screen = activity.getSupportFragmentManager().findFragmentByTag("Login2SVFragment").getView();
        ((TextInputLayout) screen.findViewById(R.id.portal_2sv_login_security_code_edit_wrapper)).getEditText().setText("wrong");
        click(screen.findViewById(R.id.portal_2sv_login_button));

        await(() -> dialog(activity, "2sv_failed_dialog") != null);
        assertTrue(text(dialog(activity, "2sv_failed_dialog"), android.R.id.message).startsWith("wrong two-step code"));
        assertTrue(app.getSettings().isLoginNeeded());
    }

    @Test
    public void withoutStaySignedInThePasswordIsNotKeptForTheNextStart() {
        signIn(launch(), "bob@example.com", "bob-pass");
        awaitStarted(MainActivity.class);
        app.getSettings().logout();

        LoginPortalActivity next = launch();
        assertEquals("bob@example.com", ((EditText) next.findViewById(R.id.portal_email_text)).getText().toString());
        assertEquals("", ((EditText) next.findViewById(R.id.portal_password_text)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RemoteSession.SessionState.ST_STOPPED, app.getSettings().getState());
    }

    @Test
    public void thePortalScreenWithoutALinkWarnsAndExits() {
        PortalCachattoActivity activity = Robolectric.buildActivity(PortalCachattoActivity.class,
                new Intent(app, PortalCachattoActivity.class)).setup().get();
        Dialog warning = dialog(activity, "portal_failed_dialog");
        assertEquals(activity.getString(R.string.cachatto_standalone_warning_message), text(warning, android.R.id.message));
        click(warning.findViewById(android.R.id.button1));

        assertTrue(activity.isFinishing());
        awaitStarted(CachattoExitActivity.class);
        assertEquals(RemoteSession.SessionState.ST_UNINIT, app.getSettings().getState());
    }

    @Test
    public void closingTheSingleSignOnPageUnsignedGoesBackToTheForm() {
        new AppPreferences(app).setLoginMode(1);
        LoginPortalActivity activity = launch();
        type(activity, R.id.portal_email_text, "carol@example.com");
        type(activity, R.id.portal_gateway_text, cloud.getUrl());
        click(activity.findViewById(R.id.portal_login_button));
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("WebViewFragment") != null);

        click(activity.findViewById(R.id.action_mode_close_button));
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("WebViewFragment") == null
                && app.getSettings().getState() == RemoteSession.SessionState.ST_STOPPED);
        assertTrue(activity.findViewById(R.id.portal_login_button).isShown());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void forgotPasswordWithoutAGatewayAsksForOne() {
        LoginPortalActivity activity = launch();
        click(activity.findViewById(R.id.portal_login_forgot_password));
        shadowOf(Looper.getMainLooper()).idle();
        click(dialog(activity, "STEResetPasswordFragmentTag").findViewById(android.R.id.button1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.portal_bad_api_address),
                text(dialog(activity, "portal_failed_dialog"), android.R.id.message));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ResetPasswordFragment"));
    }
}
