package com.galsario.remote.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galsario.fulong.task.FulongTask;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.login.callback.LoginView;
import com.galsario.remote.login2.LoginArgument;
import com.galsario.remote.login2.LoginController;
import com.galsario.remote.login2.LoginController2;
import com.galsario.remote.login2.LoginOption;
import com.galsario.remote.login2.RemoteSession;
import com.galsario.remote.preference.AppPreferences;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Drives sign-in as the sign-in screen does: a LoginForm over real fields, the presenter
 * (login2.LoginController) over the app's LoginController2, and a view that records what the
 * presenter shows.
 */
class SignInHarness implements LoginView {
    final RemoteApp app;
    final LoginController2 session;
    final LoginController presenter;
    final AppPreferences prefs;
    final LoginForm form;
    final List<String> shown = new ArrayList<>();
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    SignInHarness(RemoteApp app) {
        this.app = app;
        this.session = app.getSettings();
        this.prefs = new AppPreferences(app);
        this.presenter = new LoginController(app, session, this);
        this.form = new LoginForm(new EditText(app), new EditText(app), new EditText(app), new CheckBox(app),
                app.getClientManager(), prefs, session);
        form.update(LoginForm.LoginMode.Standard, null, false);
        presenter.startObserving();
    }

    /** Fills the form and presses sign-in, as PortalLoginFragment's button does. */
    void signIn(String email, String password, String gateway, boolean stayLoggedIn) {
        form.userEdit.setText(email);
        form.passwordEdit.setText(password);
        form.domainEdit.setText(gateway);
        presenter.start(request(stayLoggedIn, false));
    }

    LoginArgument request(boolean stayLoggedIn, boolean autoLogin) {
        LoginOption option = new LoginOption.Builder()
                .autoLogin(autoLogin)
                .globalLookUp(false)
                .fqdn(prefs.getFqdn())
                .lookUpVersion("3.4.8.0")
                .sso(stayLoggedIn)
                .defaultAddress(prefs.getDefaultAddress())
                .build();
        return new LoginArgument.Builder().account(form.getHandler().readAccount(form)).option(option).build();
    }

    /** Waits for the session to reach the state, then lets the presenter's posted view updates run. */
    void await(RemoteSession.SessionState state) {
        awaitThat(() -> session.getState() == state);
    }

    void awaitThat(BooleanSupplier condition) {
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
        assertTrue("timed out; session " + session.getState() + ", view " + shown, condition.getAsBoolean());
    }

    boolean showed(String prefix) {
        for (String s : shown) {
            if (s.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override public String getUsername() { return "title"; }
    @Override public void verifyCertificate(FulongTask task, X509Certificate[] cert) { shown.add("cert"); }
    @Override public void showState(RemoteSession.SessionState state) { }
    @Override public void showFailure(RemoteSession.SessionState state, int code, String detail, Integer extra) { shown.add("state " + state + " " + code); }
    @Override public void saveCredentials(String title, String message) { shown.add("failed " + title + ": " + message); }
    @Override public void showMessage(String message) { shown.add("2sv " + message); }
    @Override public void showToast(String url) { shown.add("sso " + url); }
    @Override public void showEmailPrompt(String address) { shown.add("progress"); }
    @Override public void dismiss() { shown.add("signed in"); form.getHandler().save(form); }
    @Override public void showProgress() { shown.add("proxy"); }
    @Override public void hideProgress() { }
    @Override public Activity getHostActivity() { return host; }
}
