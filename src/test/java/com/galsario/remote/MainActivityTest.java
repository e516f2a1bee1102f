package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.CloudTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main screen as the app opens it: the user signs in on the launcher screen against the cloud
 * stand-in, and the screen that sign-in starts shows the computer list.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends CloudTestBase {

    @Test
    public void signingInOpensTheComputerList() throws Exception {
        LoginPortalActivity portal = Robolectric.buildActivity(LoginPortalActivity.class).setup().get();
        ((EditText) portal.findViewById(R.id.portal_email_text)).setText("alice@example.com");
        ((EditText) portal.findViewById(R.id.portal_gateway_text)).setText(cloud.getUrl());
        ((EditText) portal.findViewById(R.id.portal_password_text)).setText("alice-pass");
        portal.findViewById(R.id.portal_login_button).performClick();

        Intent started = awaitStarted(MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();

        RecyclerView list = main.findViewById(R.id.remote_recycler_view);
        assertNotNull(list);
        assertEquals(ServerListFragment.class, main.getSupportFragmentManager()
                .findFragmentById(R.id.main_content).getClass());
    }

    private static Intent awaitStarted(Class<?> activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && activity.getName().equals(next.getComponent().getClassName())) {
                    return next;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(activity.getSimpleName() + " was not started");
    }
}
