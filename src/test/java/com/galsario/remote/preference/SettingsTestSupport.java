package com.galsario.remote.preference;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.AccountItem;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.login2.LoginArgument;
import com.galsario.remote.login2.LoginOption;
import com.galsario.remote.login2.RemoteSession;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import cloud.CloudStandIn;

import org.robolectric.Robolectric;

/**
 * Test support for the settings, account and feedback jobs: a signed-in app, the screen a menu
 * item starts, and waiting with the main looper running.
 */
public final class SettingsTestSupport {

    private SettingsTestSupport() {
    }

    /** Signs in through the app's own session, as the sign-in screen's presenter does. */
    public static void signIn(RemoteApp app, CloudStandIn cloud, boolean saveAccount) {
        AccountItem account = new AccountItem.AccountItemBuilder().setEmail("alice@example.com")
                .setPassword("alice-pass").setServerUrl(cloud.getUrl()).build();
        app.getSettings().login(new LoginArgument.Builder().account(account)
                .option(new LoginOption.Builder().sso(saveAccount).build()).build());
        await(() -> app.getSettings().getState() == RemoteSession.SessionState.ST_LOGGED);
    }

    /** Clicks the menu item and starts the activity it asks for. */
    public static <T extends Activity> T open(Activity from, int menuItem, Class<T> type) {
        shadowOf(from).clickMenuItem(menuItem);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T> T page(FragmentActivity activity) {
        idle();
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.preference_content);
    }

    /**
     * FileProvider keeps the file roots of the first test that used it, while each test has its
     * own folders: forget them so that this test's files are found.
     */
    public static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A real certificate: the first root the JDK trusts. */
    public static X509Certificate certificate() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        return ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers()[0];
    }

    public static void await(BooleanSupplier condition) {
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
        assertTrue("timed out", condition.getAsBoolean());
    }
}
