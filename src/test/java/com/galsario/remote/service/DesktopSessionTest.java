package com.galsario.remote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.galsario.remote.JNILib2;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.session.builder.DesktopSession;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.builder.SessionBuilder;
import com.galsario.remote.session.video.VideoSink;
import com.galsario.remote.session.video.ViewContainer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A desktop session to a computer of the signed-in account, built through the connector's states
 * on the engine stand-in, and the failures the connect screen turns into its dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class DesktopSessionTest extends EngineTestBase {

    private Session connect(ServerBean server) throws Exception {
        long id = proxy.connectSession(server, desktop());
        idleUntil(() -> phases.contains("FINISH") || phases.contains("PAUSE"));
        return proxy.getSession(id);
    }

    @Test
    public void connectsThroughHandshakeRelayAndAuthThenDisconnects() throws Exception {
        signIn("alice@example.com", "alice-pass", true);
        bindService();

        Session session = connect(computer("c-101"));

        assertTrue(session instanceof DesktopSession);
        assertEquals("c-101", session.sessionUuid);
        idleUntil(() -> phases.containsAll(java.util.Arrays.asList("STARTED", "READY", "FINISH")));
        assertEquals(1, registry().getSessions().size());
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

        List<Session> shown = new CopyOnWriteArrayList<>();
        proxy.registerSessionListener(new NoOpServiceCallback() {
            private final android.os.Binder binder = new android.os.Binder();

            @Override
            public android.os.IBinder asBinder() {
                return binder;
            }

            @Override
            public void onVideoShowUp(Session videoSession) {
                shown.add(videoSession);
            }
        });
        FrameLayout screen = new FrameLayout(app);
        proxy.attachSessionView(session.sessionId, new ViewContainer() {
            @Override
            public Context getContext() {
                return app;
            }

            @Override
            public void attachView(VideoSink sink) {
                screen.addView(sink.getView());
            }

            @Override
            public void detachView(VideoSink sink) {
                screen.removeView(sink.getView());
            }
        });
        proxy.resumeSessionFromUi(session.sessionId);
        idleUntil(() -> shown.contains(session));
        assertEquals(1, screen.getChildCount());

        proxy.disconnectSession(session.sessionId);
        idleUntil(() -> session.status == Session.SessionStatus.STATUS_SESSION_STOP && registry().getSessions().isEmpty()
                && shadowOf(controller.get()).isForegroundStopped());
        assertEquals(Session.DisconnectReason.DISCON_REASON_UI, session.disconnectReason);
    }

    @Test
    public void computerWithAShareTokenConnectsThroughItsServiceToken() throws Exception {
        signIn("alice@example.com", "alice-pass", true);
        bindService();
        ServerBean shared = computer("c-101").setSharedToken("share-101");

        Session session = connect(shared);

        assertTrue(phases + " " + lastResult, session instanceof DesktopSession);
        assertEquals("Office PC", session.serverBean.getMacName());
        assertNotNull("the service token's credential", session.serverBean.getSharedCredential());
    }

    @Test
    public void wrongComputerPasswordPausesWithAuthAck1() throws Exception {
        signIn("alice@example.com", "alice-pass", true);
        bindService();
        JNILib2.HOSTS.put("c-101", new JNILib2.Host("secret", false, 0, null, null));
        ServerBean server = computer("c-101");
        server.setSecurityCode("wrong");

        assertNull(connect(server));

        assertEquals(SessionBuilder.ErrorCode.ERROR_AUTH_FAILED, lastResult.error);
        assertEquals(Integer.valueOf(1), lastResult.authAck);
    }

    @Test
    public void busyComputerPausesWithAuthAck2() throws Exception {
        signIn("alice@example.com", "alice-pass", true);
        bindService();
        JNILib2.HOSTS.put("c-101", new JNILib2.Host(null, true, 0, null, null));

        assertNull(connect(computer("c-101")));

        assertEquals(SessionBuilder.ErrorCode.ERROR_AUTH_FAILED, lastResult.error);
        assertEquals(Integer.valueOf(2), lastResult.authAck);
    }

    @Test
    public void unpaidAccountIsRefusedTheRelay() throws Exception {
        signIn("alice@example.com", "alice-pass", false);
        bindService();

        assertNull(connect(computer("c-101")));

        assertEquals(SessionBuilder.ErrorCode.ERROR_FULONG_NEED_RELAY, lastResult.error);
    }

    @Test
    public void busyComputerIsRetriedUntilItIsFree() throws Exception {
        signIn("alice@example.com", "alice-pass", true);
        bindService();
        JNILib2.HOSTS.put("c-101", new JNILib2.Host(null, true, 0, null, null));
        long id = proxy.connectSession(computer("c-101"), new SessionConfig.SessionConfigBuilder()
                .setSessionType(Session.SESSION_TYPE.DESKTOP).setRetry(true).setRetryPolicyType(2).build());
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return JNILib2.getConnection(id) != null && JNILib2.getConnection(id).authResult == 2;
        });

        JNILib2.HOSTS.remove("c-101");

        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return phases.contains("FINISH");
        });
        assertTrue(proxy.getSession(id) instanceof DesktopSession);
        assertFalse(phases.contains("PAUSE"));
    }

    @Test
    public void connectingAgainRestoresTheRunningSession() throws Exception {
        signIn("alice@example.com", "alice-pass", true);
        bindService();
        ServerBean server = computer("c-101");
        Session session = connect(server);
        List<Session.SessionStatus> statuses = new CopyOnWriteArrayList<>();
        proxy.registerSessionListener(new NoOpServiceCallback() {
            private final android.os.Binder binder = new android.os.Binder();

            @Override
            public android.os.IBinder asBinder() {
                return binder;
            }

            @Override
            public void onStatusChanged(long sessionId, Session.SessionStatus status, Session changed) {
                statuses.add(status);
            }
        });

        proxy.connectSession(server, desktop());

        idleUntil(() -> statuses.contains(Session.SessionStatus.STATUS_SESSION_RESTORED));
        assertEquals(1, registry().getSessions().size());
        assertEquals(session, registry().getSessions().values().iterator().next());
    }

    @Test
    public void computerWithoutAnAddressFailsTheHandshake() throws Exception {
        signIn("alice@example.com", "alice-pass", true);
        bindService();
        ServerBean server = computer("c-101").setMacIP("").setMacAddr("");

        assertNull(connect(server));

        assertEquals(SessionBuilder.ErrorCode.ERROR_HANDSHAKE_FAILED, lastResult.error);
    }

    @Test
    public void invalidSupportTokenEndsTheConnect() throws Exception {
        signIn("alice@example.com", "alice-pass", true);
        bindService();
        ServerBean server = new ServerBean().setMacUid("").setSharedToken("no-such-token").setCategory(8);

        connect(server);

        assertEquals(SessionBuilder.ErrorCode.ERROR_FULONG_INVALID_TOKEN, lastResult.error);
    }
}
