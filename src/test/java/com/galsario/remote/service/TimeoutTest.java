package com.galsario.remote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galsario.remote.JNILib2;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.timeout.BackgroundTimeout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sessions left in the background, sessions without input and an app left in the background all
 * end after their time.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeoutTest extends EngineTestBase {

    private Session connect() throws Exception {
        signIn("alice@example.com", "alice-pass", true);
        bindService();
        long id = proxy.connectSession(computer("c-101"), desktop());
        idleUntil(() -> phases.contains("FINISH"));
        return proxy.getSession(id);
    }

    @Test
    public void pausedSessionEndsAfterTheBackgroundTimeout() throws Exception {
        Session session = connect();
        proxy.setServiceOption(ClientService.ServiceOption.OPT_BACKGROUND_TIMEOUT, 1);

        proxy.pauseSession(session.sessionId);

        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return session.status == Session.SessionStatus.STATUS_SESSION_STOP;
        });
        assertEquals(Session.DisconnectReason.DISCON_REASON_BACKGROUND, session.disconnectReason);
    }

    @Test
    public void sessionWithoutInputEndsWhenTheComputerSaysIdle() throws Exception {
        JNILib2.HOSTS.put("c-101", new JNILib2.Host(null, false, 1, null, null));
        Session session = connect();

        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return session.status == Session.SessionStatus.STATUS_SESSION_STOP;
        });
        assertEquals(Session.DisconnectReason.DISCON_REASON_IDLE, session.disconnectReason);
    }

    @Test
    public void appLeftInTheBackgroundForThirtyMinutesQuits() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BackgroundTimeout timeout = new BackgroundTimeout();

        timeout.onActivityAttached(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        timeout.onEvent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void attachingAgainRestartsTheFullThirtyMinutes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BackgroundTimeout timeout = new BackgroundTimeout();

        timeout.onActivityAttached(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        timeout.onActivityAttached(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertTrue(activity.isFinishing());
    }
}
