package com.galsario.remote.login3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galsario.fulong.task.FulongTask;
import com.galsario.remote.AccountItem;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.view2.ConnectionView;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reset-password flow as ResetPasswordFragment drives it: the presenter (LoginStateHandler) over
 * the app's SessionStateManager, which looks up the account's region and then asks for the reset.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest implements ConnectionView {
    private final List<String> shown = new ArrayList<>();
    private Activity host;
    private CloudStandIn cloud;
    private LoginStateHandler presenter;

    @Before
    public void start() throws Exception {
        cloud = CloudStandIn.start(0);
        RemoteApp app = (RemoteApp) RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        presenter = new LoginStateHandler(app, SessionStateManager.getInstance(app.getAppConfig()), this);
        presenter.start();
    }

    @After
    public void stop() {
        presenter.stop();
        cloud.stop();
    }

    private void reset(String email) {
        AccountItem account = new AccountItem.AccountItemBuilder().setEmail(email).setReadOnly(true).build();
        LoginOption option = new LoginOption.LoginOptionBuilder()
                .setGlobalLookup(true).setFqdn(cloud.getUrl()).setVersion("3.4.8.0").build();
        presenter.login(new ResetPwArgument.ResetPwBuilder().setAccount(account).setOption(option).build());
    }

    private void await(String prefix) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String s : shown) {
                if (s.startsWith(prefix)) {
                    return;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + prefix + " in " + shown);
    }

    @Test
    public void aKnownAccountGetsItsResetMailAndTheScreenCloses() {
        reset("alice@example.com");
        await("closed");
        assertTrue(shown.toString(), shown.contains("progress"));
    }

    @Test
    public void anUnknownAccountIsRefusedWithTheServersReason() {
        reset("nobody@example.com");
        await("failed ");
        assertTrue(shown.toString(), !shown.contains("closed"));
    }

    @Override public void showProgressDialog(String message) { shown.add("progress"); }
    @Override public void dismissProgressDialog() { }
    @Override public void closeView() { shown.add("closed"); }
    @Override public void showProxyDialog() { shown.add("proxy"); }
    @Override public void showFailedDialog(String title, String msg) { shown.add("failed " + title + ": " + msg); }
    @Override public Activity getHostActivity() { return host; }
    @Override public void updateState(LoginTask.TaskState ts) { }
    @Override public void onCertificateCheck(FulongTask task, X509Certificate[] x509Certs) { shown.add("cert"); }
}
